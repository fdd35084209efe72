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

    /**
     * Tests read the players from the launcher.
     */
    final Launcher launcher;
    /**
     * Server threads may print while a test reads. printed() takes the stream's own lock, which
     * its writes also hold.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    PluginRun(Path dir) throws IOException {
        final Path plugins = Files.createDirectories(dir.resolve("plugins"));
        // The "plugin.jar" system property must be set. Without it the File constructor throws.
        final File jar = new File(System.getProperty("plugin.jar"));
        // A second run on the same folder, as in RoundIT's restart, finds the jar already there.
        // Files.copy would otherwise fail on the existing file.
        if (!Files.exists(plugins.resolve(jar.getName())))
            Files.copy(jar.toPath(), plugins.resolve(jar.getName()));
        // Autoflush makes each println visible to printed() at once.
        launcher = Launcher.start(plugins.toFile(), dir.resolve("world").toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /** Handles the lines; returns what they printed. */
    String type(String... lines) {
        // Only the output after this offset is returned. It includes anything other threads print
        // during the call.
        final int from = printed().length();
        for (String line : lines)
            launcher.handle(line);
        return printed().substring(from);
    }

    /** Types the line until what it prints holds the text (at most 20 s); returns that print. */
    String until(String line, String text) throws InterruptedException {
        String printed = type(line);
        // 100 tries of 200 ms gives 20 s. On timeout the last print is returned anyway, so callers
        // must check the text themselves.
        for (int i = 0; i < 100 && !printed.contains(text); i++) {
            Thread.sleep(200);
            printed = type(line);
        }
        return printed;
    }

    /**
     * Sets up arena test1 with alice, an op, after the first start's setup (not enabled yet): the region 0 60 0 to
     * 40 90 40, the teams as the given clicks in its configure GUI make them ("alice> click 8" keeps red and blue of
     * one player), red's spawn at 10 65 10 and bed at 10 64 12, blue's at 30 65 30 and 30 64 32, the lobby and an
     * iron spawner at 20 65 20, where alice stays.
     */
    void setUpArena(String... configure) {
        type("alice: /bw tools getposaxe", "alice> hold 0", "alice> leftclick 0 60 0", "alice> rightclick 40 90 40",
                "alice: /bw arena create test1 region", "alice: /bw arena configure test1");
        type(configure);
        type("alice> close",
                "alice> move 10 65 10", "alice: /bw arena team setspawn red", "alice: /bw arena team getbed red", "alice> hold 1", "alice> place 10 64 12",
                "alice> move 30 65 30", "alice: /bw arena team setspawn blue", "alice: /bw arena team getbed blue", "alice> hold 1", "alice> place 30 64 32",
                "alice> move 20 65 20", "alice: /bw arena setlobby test1", "alice: /bw arena spawner add iron");
    }

    /** Waits (at most 20 s) until the text has been printed; returns all that was printed. */
    String waitFor(String text) throws InterruptedException {
        // 200 tries of 100 ms gives 20 s. It returns even if the text never appears.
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
        // Stopping the launcher makes the world save its blocks, which RoundIT reads afterwards.
        launcher.stop();
    }
}
