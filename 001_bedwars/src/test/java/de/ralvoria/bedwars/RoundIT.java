package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoundIT {

    @Test
    void aRoundIsPlayedToItsEndAndTheArenaIsRegenerated(@TempDir Path dir) throws Exception {
        try (PluginRun run = new PluginRun(dir)) {
            // JoinLeaveIT's arena test1, with a stone of the map at 5 64 5 and its blocks saved
            run.type("op alice", "alice: /bw auto");
            run.waitFor("[alice] Init setup finish");
            run.setUpArena("alice> click 8");
            // The stone is placed before saveblocks, so it belongs to the map. Players cannot
            // break it, and regeneration puts it back.
            run.type("give alice stone", "alice> hold 1", "alice> place 5 64 5", "alice> move -10 64 -10", "alice: /bw sethubpos");
            // Only the "Saved arena" line printed after this offset counts.
            final int saved = run.printed().length();
            run.type("alice: /bw arena saveblocks test1");
            for (int i = 0; i < 100 && !run.printed().substring(saved).contains("[alice] Saved arena: test1"); i++)
                Thread.sleep(100);
            // Two joins fill the arena and start the round.
            run.type("alice: /bw arena setenabled test1 true", "bob: /bw join test1", "carol: /bw join test1");
            run.waitFor("[carol] [BedWars] Start round");
            // alice finds carol in the round; a server without a network shows no server line
            final String found = run.type("alice: /bw locate carol");
            assertTrue(found.contains("[alice] Locate player in arena: carol") && !found.contains("Server: "), found);

            // carol (red) builds and breaks; the map's stone and her own bed stay
            final String blocks = run.type("give carol red_terracotta 5", "carol> hold 0", "carol> place 11 65 11", "carol> break 11 65 11",
                    "carol> place 12 65 12", "carol> break 5 64 5", "carol> break 10 64 12", "carol> inventory");
            assertTrue(blocks.contains("[carol]   0: 3 x RED_TERRACOTTA") && !blocks.contains("break refused: 11 65 11")
                    && blocks.contains("[carol] break refused: 5 64 5")
                    && blocks.contains("[carol] Not allowed bed destroy") && blocks.contains("[carol] break refused: 10 64 12"), blocks);
            // her TNT breaks her terracotta in its reach but not the one behind the map's stone (explosion-raycheck)
            run.type("carol> place 4 66 5", "carol> place 6 64 5", "give carol tnt", "carol> hold 1", "carol> place 4 64 5");
            // The TNT goes off after a delay, so the look is repeated until the block is gone.
            final String blast = run.until("carol> look 4 66 5", "looks at 4 66 5: AIR");
            assertTrue(blast.contains("looks at 4 66 5: AIR") && run.type("carol> look 6 64 5").contains("looks at 6 64 5: RED_TERRACOTTA"), run.printed());

            // bob (blue) is killed while his bed stands: he respawns at his team's spawn
            for (int i = 0; i < 20; i++)
                run.type("carol> hit bob");
            // Bob's respawn countdown runs from 5 down to 1. The test waits for its last step.
            run.waitFor("[bob] title: Death spectate respawn in big title: 1 |");
            final String respawn = run.until("bob> inventory", "[bob] own inventory (SURVIVAL");
            // Blue's spawn is 30 65 30. The death message names both bob and carol.
            assertTrue(respawn.contains("at 30.0 65.0 30.0 world") && run.printed().contains(": bob, carol")
                    && run.printed().contains("[bob] title: Death spectate respawn in big title: 5"), run.printed());

            // his bed broken, the next kill is final: bob spectates, carol's team wins
            assertFalse(run.type("carol> break 30 64 32").contains("break refused"));
            for (int i = 0; i < 20; i++)
                run.type("carol> hit bob");
            run.until("bob> inventory", "[bob] own inventory (SPECTATOR");
            final String end = run.type("carol: /bw stats", "alice: /bw arena info test1");
            // Two kills: one ended in a respawn, the other was final.
            assertTrue(end.contains("Stat default kills, 2") && end.contains("Stat default final kills, 1") && end.contains("Stat default won, 1")
                    && end.contains("Stat default beds destroyed, 1") && end.contains("[alice]  Status: END_LOBBY"), end);

            // carol leaves the end lobby (after her GG there): both are back at the hub and the arena waits for the next round
            run.type("carol: GG", "carol: /bw leave");
            // Carol's leave empties the end lobby. The arena goes back to LOBBY after that, not at
            // once.
            run.until("alice: /bw arena info test1", "[alice]  Status: LOBBY");
            final String home = run.type("carol> inventory", "bob> inventory");
            assertTrue(home.contains("[carol] own inventory (SURVIVAL, level 0, at -10.0 64.0 -10.0 world)")
                    && home.contains("[bob] own inventory (SURVIVAL, level 0, at -10.0 64.0 -10.0 world)"), home);

            // bob, out before the end, has no board of the round left, and they see each other; the round's achievements are earned
            assertTrue(run.type("bob> scoreboard").contains("[bob] sidebar: none\n[bob] tab list: alice, bob, carol"), run.printed());
            run.type("bob: /bw achievements", "carol: /bw achievements");
            final String earned = run.waitFor("LIME_DYE \"Achievements name write GG at end\"");
            assertTrue(earned.contains("[bob]   2: 1 x LIME_DYE \"Achievements name lose round\"") && earned.contains("[bob]   3: 1 x LIME_DYE \"Achievements name own bed destroyed\"")
                    && earned.contains("[carol]   1: 1 x LIME_DYE \"Achievements name win round\"")
                    && earned.contains("LIME_DYE \"Achievements name write GG at end\""), earned);
        }

        // the stats that the round counted load again at the next start
        try (PluginRun run = new PluginRun(dir)) {
            // The stats load only after the start, so the command is repeated until they show.
            run.until("bob: /bw stats", "Stat default lost");
            final String stats = run.waitFor("Stat default beds lost");
            assertTrue(stats.contains("Stat default lost, 1") && stats.contains("Stat default rounds played, 1")
                    && stats.contains("Stat default deaths, 2") && stats.contains("Stat default beds lost, 1"), stats);
        }

        // the regenerated map, as the world saved it: the placed block gone, the beds and the stone there
        final String world = Files.readString(dir.resolve("world/world/blocks.txt"));
        assertTrue(world.contains("30 64 32 minecraft:blue_bed") && world.contains("10 64 12 minecraft:red_bed")
                && world.contains("5 64 5 minecraft:stone") && !world.contains("12 65 12 "), world);
    }

    @Test
    void aWorldArenaKillsBelowTheBottomOfItsWorldNotBelowY0(@TempDir Path dir) throws Exception {
        try (PluginRun run = new PluginRun(dir)) {
            // a world arena on the whole world (its bottom at -64), one player a team, bob blue
            run.type("op alice", "alice: /bw auto");
            run.waitFor("[alice] Init setup finish");
            // A world arena needs no region selection.
            run.type("give alice stone 2", "alice> move 20 65 20", "alice: /bw arena create w1 world", "alice: /bw arena configure w1", "alice> click 8", "alice> close",
                    "alice> move 10 65 10", "alice: /bw arena team setspawn red", "alice: /bw arena team getbed red", "alice> hold 1", "alice> place 10 64 12",
                    "alice> move 30 65 30", "alice: /bw arena team setspawn blue", "alice: /bw arena team getbed blue", "alice> hold 1", "alice> place 30 64 32",
                    "alice> move 20 65 20", "alice: /bw arena setlobby w1", "alice: /bw arena spawner add iron",
                    "alice: /bw arena setenabled w1 true", "bob: /bw join w1", "carol: /bw join w1");
            run.waitFor("[bob] [BedWars] Start round");

            // at y -5 he is still inside the world and lives; below -64 the void kills him
            final String above = run.type("bob> move 30 -5 30", "bob> inventory");
            assertTrue(above.contains("[bob] own inventory (SURVIVAL, level 0, at 30.0 -5.0 30.0 world)") && !above.contains("Death message"), run.printed());
            // Below -64 the void kills him.
            run.type("bob> move 30 -70 30");
            assertTrue(run.waitFor("[bob] Death message void").contains("[bob] Death message void"), run.printed());
        }
    }
}
