/*
 * Builds the example add-on from the sibling example-addon module's sources and places its jar in
 * the add-ons folder. It then starts the plug-in, loads the add-on with a command and plays a
 * two-player round on arena test1. Each step is checked against the console lines the add-on
 * prints: the item registration, the round start, a command, the use of its item, a bed break, the
 * final kill and the round end.
 */
package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The example add-on (module example-addon) loaded beside the plug-in: its special item, the events of a round and a /bw command. */
class AddonIT {

    @Test
    void theExampleAddonsSpecialItemWorksInARoundAndItSeesTheRoundsEvents(@TempDir Path dir) throws Exception {
        // The jar must be in plugins/MBedwars/add-ons before the run starts, under the name the
        // later "/bw addon load ExampleAddon" uses.
        writeExampleAddonJar(dir, dir.resolve("plugins/MBedwars/add-ons/ExampleAddon.jar"));
        try (PluginRun run = new PluginRun(dir)) {
            // "/bw auto" runs the first setup with its defaults, and waitFor blocks until alice is
            // told it has finished.
            run.type("op alice", "alice: /bw auto");
            run.waitFor("[alice] Init setup finish");
            run.setUpArena("alice> click 8");
            // An arena that is not enabled cannot be joined, so bob and carol could not start the
            // round.
            run.type("alice: /bw arena setenabled test1 true");

            final String load = run.type("alice: /bw addon load ExampleAddon");
            // The command's reply and the add-on's console line must both show up in the output of
            // this single type call, so the item is registered while the add-on loads.
            assertTrue(load.contains("[alice] Addon load: ExampleAddon")
                    && load.contains("[CONSOLE] [ExampleAddon] Registered the special item exampleaddon:team_heal (Team heal), registered: true"), load);

            // the round starts; the add-on gives each player its item, which works as the plug-in's own special items do
            run.type("bob: /bw join test1", "carol: /bw join test1");
            // The round starts only once both players are in, and the add-on's start line follows
            // from that.
            run.waitFor("[CONSOLE] [ExampleAddon] Round start in test1");
            assertTrue(run.printed().contains("[CONSOLE] [ExampleAddon] Command by carol: /bw join test1"), run.printed());
            // The item is handed out after the round starts, so bob's inventory is polled up to 50
            // times with 100 ms pauses (about 5 s) until slot 0 holds it.
            for (int i = 0; i < 50 && !run.type("bob> inventory").contains("[bob]   0: 1 x GLISTERING_MELON_SLICE"); i++)
                Thread.sleep(100);
            // The item is used by holding slot 0 and right-clicking; afterwards it must no longer
            // be in the inventory.
            final String used = run.type("bob> hold 0", "bob> rightclick", "bob> inventory");
            // The team order in the start line is not fixed, so the regex accepts both orders;
            // (?s) lets .* run across line breaks.
            assertTrue(run.printed().matches("(?s).*\\[CONSOLE\\] \\[ExampleAddon\\] Round start in test1: teams \\[(BLUE, RED|RED, BLUE)\\], players 2.*")
                    && used.contains("[CONSOLE] [ExampleAddon] bob used Team heal for team BLUE") && used.contains("[bob] bob healed your team")
                    && !used.contains("GLISTERING_MELON_SLICE"), run.printed());

            // a bed broken, the final kill and the round's end
            final String bed = run.type("bob> move 10 65 11", "bob> break 10 64 12");
            // From the heal line bob is on BLUE, so the block he breaks is RED's bed.
            assertTrue(bed.contains("[CONSOLE] [ExampleAddon] Bed broken in test1: team RED by bob"), bed);
            // Twenty hits are enough to kill carol. With her bed gone the kill is final, which
            // ends the round with BLUE as the winner.
            for (int i = 0; i < 20; i++)
                run.type("bob> hit carol");
            // waitFor returns the output up to the end line, so the kill line has to appear within
            // it.
            final String end = run.waitFor("[CONSOLE] [ExampleAddon] Round end in test1: team BLUE won");
            assertTrue(end.contains("[CONSOLE] [ExampleAddon] Kill in test1: bob killed carol (final)")
                    && end.contains("[CONSOLE] [ExampleAddon] Round end in test1: team BLUE won"), end);
        }
    }

    /** The example add-on's jar, built from its module's sources against the plug-in jar. */
    private static void writeExampleAddonJar(Path dir, Path jar) throws IOException {
        // This path is relative to the working directory, which is expected to be this module's
        // folder so that example-addon is its sibling.
        final Path module = Path.of("..", "example-addon", "src", "main");
        final Path classes = Files.createDirectories(dir.resolve("addon-classes"));
        final String[] sources;
        try (Stream<Path> files = Files.walk(module.resolve("java"))) {
            sources = files.filter(it -> it.toString().endsWith(".java")).map(Path::toString).toArray(String[]::new);
        }
        // The add-on compiles against the plug-in jar named by the plugin.jar property and against
        // the test class path, which holds the server API.
        final String classPath = System.getProperty("plugin.jar") + File.pathSeparator + System.getProperty("java.class.path");
        final String[] args = Stream.concat(Stream.of("-cp", classPath, "-d", classes.toString()), Stream.of(sources)).toArray(String[]::new);
        // The compiler returns 0 only on success; the null arguments make it use the standard
        // input, output and error streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
        assertFalse(sources.length == 0);

        // Copying plugin.yml into the classes folder puts it at the jar's root.
        Files.copy(module.resolve("resources/plugin.yml"), classes.resolve("plugin.yml"));
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            // The cast to Iterable lets a for-each loop walk the stream.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Jar entry names use '/' as their separator on every platform, so the system
                // separator is replaced.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
            }
        }
    }
}
