/*
 * Tests the ways a player enters and leaves arena test1: the join command, the lobby's leave item,
 * a join sign and the arenas GUI statue. They also check the answers to refused joins. The arena
 * helper builds the shared starting state: an enabled two-team arena and a hub at -10 64 -10,
 * which is where players sent home must end up. Each test closes its run with try-with-resources.
 */
package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoinLeaveIT {

    /** ArenaSetupIT's enabled arena test1 (teams red and blue of one player), and the hub outside of it. */
    static PluginRun arena(Path dir) throws Exception {
        // The caller owns the returned run and must close it.
        final PluginRun run = new PluginRun(dir);
        run.type("op alice", "alice: /bw auto");
        run.waitFor("[alice] Init setup finish");
        // Click 8 is the configure GUI's apply, which leaves the teams red and blue of one player
        // each.
        run.setUpArena("alice> click 8");
        run.type("alice: /bw arena setenabled test1 true",
                "alice> move -10 64 -10", "alice: /bw sethubpos");
        return run;
    }

    @Test
    void twoPlayersJoinTheCountdownStartsTheRoundAndALeaverGetsBackWhatHeHad(@TempDir Path dir) throws Exception {
        try (PluginRun run = arena(dir)) {
            // dave holds 3 diamonds before joining. Two joined players (bob and dave) start the
            // countdown, and dave's lobby inventory holds the Leave bed in slot 8.
            final String lobby = run.type("dave> move -10 64 -10", "give dave diamond 3", "bob: /bw join test1", "dave: /bw join test1", "dave> inventory");
            assertTrue(lobby.contains("[dave] own inventory (ADVENTURE") && lobby.contains("[dave]   8: 1 x RED_BED \"Leave\"")
                    && lobby.contains("[bob] [BedWars] Countdown start"), lobby);

            // a team chosen in the lobby dyes the hotbar and puts on its armour
            final String team = run.type("dave> hold 0", "dave> rightclick", "dave> click 2", "dave> close", "dave> inventory");
            assertTrue(team.contains("[dave]   0: 1 x RED_WOOL \"Select team\"") && team.contains("[dave]   38: 1 x LEATHER_CHESTPLATE"), team);

            // the leave item
            final String left = run.type("dave> hold 8", "dave> rightclick", "dave> inventory");
            assertTrue(left.contains("[dave] own inventory (SURVIVAL, level 0, at -10.0 64.0 -10.0 world)")
                    && left.contains("[dave]   0: 3 x DIAMOND") && left.contains("[bob] [BedWars] Countdown stop"), left);

            // the countdown ends, each player is in a team (his action bar shows it)
            run.type("carol: /bw join test1");
            run.waitFor("[carol] [BedWars] Start round");
            run.waitFor("[bob] action bar: Color");
            final String round = run.waitFor("[carol] action bar: Color");
            assertTrue(round.contains("[bob] [BedWars] Start round") && round.contains("action bar: Color red [1/1]")
                    && round.contains("action bar: Color blue [1/1]"), round);
        }
    }

    @Test
    void joinsThatTheArenaRefusesAreAnsweredAndDisablingItSendsItsPlayersHome(@TempDir Path dir) throws Exception {
        try (PluginRun run = arena(dir)) {
            // bob's second join is refused, carol fills the second of two slots so dave gets
            // "Server full", disabling sends carol to the hub, and dave's later join is refused
            // because the arena is stopped.
            final String refused = run.type("bob: /bw join test1", "bob: /bw join test1", "carol: /bw join test1", "dave: /bw join test1",
                    "alice: /bw arena setenabled test1 false", "carol> inventory", "dave: /bw join test1");
            assertTrue(refused.contains("[bob] Already inside arena") && refused.contains("[dave] Server full")
                    && refused.contains("[carol] own inventory (SURVIVAL, level 0, at -10.0 64.0 -10.0 world)")
                    && refused.contains("[dave] Join message stopped: test1"), refused);
        }
    }

    @Test
    void aJoinSignShowsTheArenaAndTheArenasGuiStatueJoinsIt(@TempDir Path dir) throws Exception {
        try (PluginRun run = arena(dir)) {
            final String sign = run.type("give alice oak_sign", "alice> hold 1", "alice> place -10 65 -8", "alice: /bw spawn joinarenasign test1",
                    "alice> move -14 64 -10", "alice: /bw spawn arenasguistatue default_basic Arenas", "alice> move -10 64 -10",
                    "bob> move -10 64 -10", "bob> rightclick -10 65 -8");
            // The sign's player count must move from 0 / 2 to 1 / 2 once bob joins by
            // right-clicking it.
            assertTrue(sign.contains("[world] -10 65 -8: test1 | ------------------ | Sign lobby | 0 / 2")
                    && sign.contains("[world] -10 65 -8: test1 | ------------------ | Sign lobby | 1 / 2")
                    && sign.contains("[bob] [BedWars] Join message: bob, 1, 2, test1"), sign);

            // the statue is shown to carol when the holograms are next tracked
            run.type("carol> move -12 64 -10");
            // The statue appears only when holograms are next tracked, so carol retries the
            // right-click every 100 ms, up to 50 times (about 5 seconds).
            for (int i = 0; i < 50 && !run.printed().contains("[carol] inventory \"All arenas\""); i++) {
                Thread.sleep(100);
                run.type("carol> rightclickentity -14 64 -10");
            }
            final String gui = run.type("carol> click 10");
            // Slot 10 shows 1/2 players because bob is already inside; carol's click then makes it
            // 2 of 2.
            assertTrue(run.printed().contains("[carol]   10: 1 x PAPER \"test1\" / 1/2 players, 2x1")
                    && gui.contains("[carol] [BedWars] Join message: carol, 2, 2, test1"), run.printed());

            // a stats hologram goes again with a remove without coordinates where alice stands
            final String holo = run.type("alice: /bw spawn statsholo add", "alice: /bw spawn statsholo remove");
            assertTrue(holo.contains("[alice] Holo remove: W:world X-10 Y:64 Z:-10"), holo);
        }
    }

    @Test
    void aWorldsBlocksFileWithASlipIsLeftAsWritten(@TempDir Path dir) throws Exception {
        // The blocks file is cut off mid-object, so it is not valid JSON.
        final Path blocks = Files.createDirectories(dir.resolve("plugins/MBedwars/data/worlds/world")).resolve("blocks.json");
        Files.writeString(blocks, "[{\"type\": ");
        try (PluginRun run = arena(dir)) {
            run.type("alice: /bw arena info test1");
        }
        // After a full run the unreadable file must still hold exactly what was written, not be
        // replaced.
        assertEquals("[{\"type\": ", Files.readString(blocks));
    }
}
