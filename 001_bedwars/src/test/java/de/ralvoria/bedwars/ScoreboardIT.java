package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One round of bob and carol on test1, checked through the lobby board, the round's board, the tab
 * list and PlaceholderAPI's placeholders that the console parses.
 */
class ScoreboardIT {

    @Test
    void theBoardsTheTabListAndThePlaceholdersFollowTheRound(@TempDir Path dir) throws Exception {
        // PlaceholderAPI's stand-in plug-in beside the plug-in
        Files.copy(Paths.get(System.getProperty("plugin.jar")).toAbsolutePath().getParent().getParent().getParent()
                .resolve("stubs/target/standin-plugins/PlaceholderAPI.jar"), Files.createDirectories(dir.resolve("plugins")).resolve("PlaceholderAPI.jar"));
        // PlaceholderAPI's jar is copied into plugins before the server starts so that it is there
        // at start. The plugin.jar property's file lies three folders below the folder that holds
        // stubs/.
        try (PluginRun run = new PluginRun(dir)) {
            run.type("op alice", "alice: /bw auto");
            run.waitFor("[alice] Init setup finish");
            // the players of a round see nobody outside it in the tab list
            final Path config = dir.resolve("plugins/MBedwars/config.yml");
            // This edit needs the reload below to take effect. If the line's text differs, the
            // replace changes nothing, alice stays in the tab list, and the tab-list checks fail.
            Files.writeString(config, Files.readString(config, StandardCharsets.UTF_8)
                    .replace("tab-removenonplayers: false", "tab-removenonplayers: true"), StandardCharsets.UTF_8);
            // a board's file without its default layout keeps the built-in board, and the reload goes on
            Files.writeString(dir.resolve("plugins/MBedwars/scoreboard-layouts/end-lobby.yml"), "enabled: true\n", StandardCharsets.UTF_8);
            run.type("alice: /bw reload");
            run.waitFor("Configurations reload end");
            // This is checked on everything printed so far, so an internal error from any earlier
            // command fails the test too.
            assertFalse(run.printed().contains("[alice] An internal error occurred"), run.printed());
            // JoinLeaveIT's arena test1: red bed at 10 64 12, blue bed at 30 64 32
            run.setUpArena("alice> click 8");
            run.type("alice: /bw arena saveblocks test1");
            run.waitFor("[alice] Saved arena: test1");
            run.type("alice> move -10 64 -10", "alice: /bw sethubpos",
                    "alice: /bw arena setenabled test1 true", "bob: /bw join test1", "carol: /bw join test1");

            // the lobby's board (scoreboard-layouts/lobby.yml) with the arena's values and the texts of its messages
            final String lobby = run.type("bob> scoreboard");
            assertTrue(lobby.contains("[bob] sidebar:    Bedwars - Lobby") && lobby.contains("[bob]   » Scoreboard arena\n")
                    && lobby.contains("[bob]    Scoreboard arena name test1\n") && lobby.contains("[bob]    Scoreboard players 2/2\n")
                    && lobby.contains("[bob] tab list: bob, carol\n"), lobby);

            // the round's board replaces it: the time left, a line per team, the own team's bed
            run.waitFor("[carol] [BedWars] Start round");
            final String round = run.type("carol> scoreboard", "papi parse carol %mbedwars_playerarena-current-team% %mbedwars_playerarena-team-red-status%");
            // The title holds the time left as mm:ss and changes every second, so it is matched by
            // pattern, not by text.
            assertTrue(round.matches("(?s).*\\[carol] sidebar: Bedwars - \\d\\d:\\d\\d\n.*") && round.contains("[carol]    Scoreboard your team Color red (Scoreboard bed state alive)\n")
                    && round.contains("[carol]    Color red ❤ (1)\n") && round.contains("[carol]    Color blue ❤ (1)\n")
                    && round.contains("[carol] tab list: bob, carol\n")
                    && round.contains("[CONSOLE] Color red Scoreboard bed state alive\n"), round);

            // bob breaks carol's bed: her team's line shows its players left instead of the heart
            run.type("bob> break 10 64 12");
            final String broken = run.type("carol> scoreboard", "papi parse carol %mbedwars_playerarena-team-red-status%");
            assertTrue(broken.contains("[carol]    Scoreboard your team Color red (Scoreboard bed state destroyed)\n")
                    && broken.contains("[carol]    Color red 1 (1)\n") && broken.contains("[carol]    Color blue ❤ (1)\n")
                    && broken.contains("[CONSOLE] Scoreboard bed state destroyed\n"), broken);

            // the round's stats on the boards: bob's broken bed, then carol's kill of bob (his bed stands)
            for (int i = 0; i < 20; i++)
                run.type("carol> hit bob");
            // The kill may show up on the board later than the last hit, so carol's board is read
            // until it does.
            final String counted = run.until("carol> scoreboard", "[carol]    Stat default kills 1\n") + run.type("bob> scoreboard");
            assertTrue(counted.contains("[carol]    Stat default kills 1\n") && counted.contains("[bob]    Stat default beds destroyed 1\n"), counted);

            // bob's final kill of carol ends the round; all leave, join test1 again, and the next round's boards count from 0
            run.until("bob> inventory", "[bob] own inventory (SURVIVAL");
            for (int i = 0; i < 20; i++)
                run.type("bob> hit carol");
            run.until("alice: /bw arena info test1", "[alice]  Status: END_LOBBY");
            run.type("bob: /bw leave", "carol: /bw leave");
            // The arena has to be back in LOBBY before the joins, or bob and carol would not get
            // into a fresh round.
            run.until("alice: /bw arena info test1", "[alice]  Status: LOBBY");
            run.type("bob: /bw join test1", "carol: /bw join test1");
            final String next = run.until("bob> scoreboard", "[bob]   » Scoreboard game stats");
            // The zeros show that a new round's board does not carry over the last round's kill
            // and broken bed.
            assertTrue(next.contains("[bob]    Stat default kills 0\n") && next.contains("[bob]    Stat default beds destroyed 0\n"), next);
        }
    }
}
