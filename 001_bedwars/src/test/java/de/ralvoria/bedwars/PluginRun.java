package de.ralvoria.bedwars;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.server.Launcher;

/**
 * The built plug-in jar started on the stand-in server as the launcher starts it (a plugins folder and a world
 * folder), driven by the launcher's input lines; what it prints is kept.
 */
final class PluginRun implements AutoCloseable {

    final Launcher launcher;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    PluginRun(Path dir) throws IOException {
        final Path plugins = Files.createDirectories(dir.resolve("plugins"));
        final File jar = new File(System.getProperty("plugin.jar"));
        if (!Files.exists(plugins.resolve(jar.getName())))
            Files.copy(jar.toPath(), plugins.resolve(jar.getName()));
        launcher = Launcher.start(plugins.toFile(), dir.resolve("world").toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /** Handles the lines; returns what they printed. */
    String type(String... lines) {
        final int from = printed().length();
        for (String line : lines)
            launcher.handle(line);
        return printed().substring(from);
    }

    /** Waits (at most 20 s) until the text has been printed; returns all that was printed. */
    String waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 200 && !printed().contains(text); i++)
            Thread.sleep(100);
        return printed();
    }

    /** All that was printed so far. */
    String printed() {
        synchronized (out) {
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() {
        launcher.stop();
    }
}
