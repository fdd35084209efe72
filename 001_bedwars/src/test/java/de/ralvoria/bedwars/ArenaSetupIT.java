/*
 * Drives the plugin end to end through PluginRun. A line such as "alice: /bw …" runs a player
 * command, "alice> …" is a player action, and type returns the output printed meanwhile. Each test
 * uses its own temporary folder. Opening a second PluginRun on the same folder acts as a server
 * restart that reads back what the first run saved.
 */
package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArenaSetupIT {

    @Test
    void anArenaSetUpAndEnabledThroughTheCommandsIsReadyAfterARestart(@TempDir Path dir) throws Exception {
        // Try-with-resources closes this run before the restart below opens the same folder.
        try (PluginRun run = new PluginRun(dir)) {
            run.type("op alice", "alice: /bw auto");
            // /bw auto finishes asynchronously, so the test waits for its message before typing
            // setup commands.
            run.waitFor("[alice] Init setup finish");

            // the corners from the position axe's two blocks; the configure GUI's apply keeps two teams, red and blue
            run.type("alice: /bw tools getposaxe", "alice> hold 0", "alice> leftclick 0 60 0", "alice> rightclick 40 90 40",
                    "alice: /bw arena create test1 region", "alice: /bw arena configure test1", "alice> click 8", "alice> close");
            // each team's spawn, and its bed placed
            run.type("alice> move 10 65 10", "alice: /bw arena team setspawn red", "alice: /bw arena team getbed red",
                    "alice> hold 1", "alice> place 10 64 12",
                    "alice> move 30 65 30", "alice: /bw arena team setspawn blue", "alice: /bw arena team getbed blue",
                    "alice> hold 1", "alice> place 30 64 32");
            // This first enable is expected to fail. The check requires that spawners are reported
            // missing while neither bed is reported missing, so both placed beds were registered.
            final String notReady = run.type("alice> move 20 65 20", "alice: /bw arena setlobby test1", "alice: /bw arena setenabled test1 true");
            assertTrue(notReady.contains("- There are no spawners") && !notReady.contains("has no bed"), notReady);

            // The spawner is added where alice stands (20 65 20), which removes the last issue.
            final String enabled = run.type("alice: /bw arena spawner add iron", "alice: /bw arena setenabled test1 true");
            assertTrue(enabled.contains("[alice] Enabled arena: test1"), enabled);
        }

        // A fresh run on the same folder can only see the arena through what was saved to disk.
        try (PluginRun run = new PluginRun(dir)) {
            final String info = run.type("op alice", "alice: /bw arena info test1", "alice: /bw arena teleport test1", "alice> inventory");
            // The teleport must land on the lobby point 20 65 20 set before the restart, so the
            // lobby was persisted.
            assertTrue(info.contains("Status: LOBBY") && info.contains("Color blue") && info.contains("Color red") && info.contains("Issues: None")
                    && info.contains("[alice] own inventory (SURVIVAL, level 0, at 20.0 65.0 20.0 world)"), run.printed());
        }
    }

    @Test
    void wrongArgumentsAndABedOfATeamNotAddedAreAnswered(@TempDir Path dir) throws Exception {
        try (PluginRun run = new PluginRun(dir)) {
            run.type("op alice", "alice: /bw auto");
            run.waitFor("[alice] Init setup finish");

            // Each command is meant to trigger its own answer: an unknown arena, a non-number, an
            // unknown type argument, a bed for a team the world-type arena never added, and
            // teleporting into a voting arena.
            final String answers = run.type("alice: /bw arena create test1 world", "alice: /bw arena setminplayers nope 2",
                    "alice: /bw arena setminplayers test1 abc", "alice: /bw arena create test2 nonsense",
                    "alice: /bw arena setworld test1", "alice: /bw arena team getbed red", "alice> hold 0", "alice> place 3 64 3",
                    "alice: /bw arena create v1 voting", "alice: /bw arena teleport v1");
            assertTrue(answers.contains("[alice] Not found arena: nope") && answers.contains("[alice] Number not one: abc")
                    && answers.contains("[alice] Unknown argument: nonsense")
                    && answers.contains("[alice] Team not added yet: Color red, , test1")
                    && answers.contains("[alice] Arena type not supported: VOTING, v1"), answers);
        }
    }

    @Test
    void anOldVersionsArenaFileIsTakenOverAndThenRemoved(@TempDir Path dir) throws Exception {
        try (PluginRun run = new PluginRun(dir)) {
            run.type("op alice", "alice: /bw auto");
            run.waitFor("[alice] Init setup finish");
            run.type("alice: /bw arena create new1 world");
        }
        // an old version's arena file, with no folder of old regeneration files beside it, and one with a slip in its status
        final Path old = Files.createDirectories(dir.resolve("plugins/MBedwars/data/arenadata")).resolve("old1.cfg");
        Files.writeString(old, String.join("\n", "rt: region", "status: 4", "world: world", "minX: 0", "minY: 60", "minZ: 0", "maxX: 40", "maxY: 90", "maxZ: 40"));
        // The second old file holds only a status line. The check below only asks that old1 and
        // new1 still load beside it.
        Files.writeString(old.resolveSibling("old2.cfg"), "status: 0");
        try (PluginRun run = new PluginRun(dir)) {
            final String info = run.type("op alice", "alice: /bw arena info old1", "alice: /bw arena info new1");

            // The old status value 4 must come out as STOPPED.
            assertTrue(info.contains("Name: old1") && info.contains("Status: STOPPED") && info.contains("Name: new1"), info);
        }
        // The old file must be gone once the run has taken it over.
        assertFalse(Files.exists(old), "the old file is converted at every start");
    }
}
