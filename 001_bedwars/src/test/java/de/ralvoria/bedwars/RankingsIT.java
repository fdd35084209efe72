/*
 * Runs the built plug-in through PluginRun and checks that ranking signs and a ranking statue show
 * players in the order of their stats and follow changes to them. setSaveAndRecalculate sets
 * stats, waits until each set is confirmed, saves them with invalidatecache and then starts
 * recalcstats. nameTagsSeen looks through the packets sent to alice's client for the statue's name
 * tag. A last part checks that resetting one player's stats warns only for that player.
 */
package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.craftbukkit.v1_21_R5.entity.CraftPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RankingsIT {

    @Test
    void rankingSignsShowThePlayersAtTheirPlacesAndFollowTheStats(@TempDir Path dir) throws Exception {
        try (PluginRun run = new PluginRun(dir)) {
            // alice is made op and runs the automatic setup; the next line blocks until that setup
            // reports it is finished.
            run.type("op alice", "alice: /bw auto");
            run.waitFor("[alice] Init setup finish");
            // alice (at 0 64 0) looks south, at the blocks 2 further
            run.type("bob: hi", "give alice OAK_SIGN 2",
                    "alice> place 0 65 2", "alice: /bw spawn rankingsign 1",
                    "alice> place 1 65 2", "alice> move 1 64 0", "alice: /bw spawn rankingsign 2",
                    "alice> move 3 64 0", "alice: /bw spawn rankingstatue 1");
            // the ranking's order is the W/L stat (ranking-sortation): with no losses the wins
            setSaveAndRecalculate(run, "alice: /bw tools playerdata stats set bedwars:wins 4 alice",
                    "alice: /bw tools playerdata stats set bedwars:wins 9 bob");
            // A sign line reads position, rank, name, wins and stat label; with no losses bob's 9
            // wins outrank alice's 4. Waiting for the second sign first gives the ranking time to
            // be recomputed before the first sign is checked.
            run.waitFor("[world] 1 65 2: -- #2 -- | alice | 4 | W/L");
            assertTrue(run.printed().contains("[world] 0 65 2: -- #1 -- | bob | 9 | W/L"), run.printed());
            // the statue's name tags, as alice's client receives them
            assertTrue(nameTagsSeen(run, "#1 bob"), run.printed());

            // alice's 20 wins now pass bob's 9, so the two signs must swap names.
            setSaveAndRecalculate(run, "alice: /bw tools playerdata stats set bedwars:wins 20 alice");
            run.waitFor("[world] 1 65 2: -- #2 -- | bob | 9 | W/L");
            assertTrue(run.printed().contains("[world] 0 65 2: -- #1 -- | alice | 20 | W/L"), run.printed());
            assertTrue(nameTagsSeen(run, "#1 alice"), run.printed());

            // a reset warns for each player it names: the warning for bob does not confirm the reset of alice
            run.type("alice: /bw tools playerdata stats reset bob");
            run.waitFor("[alice] Player data stats reset player warning: bob");
            run.type("alice: /bw tools playerdata stats reset alice");
            final String reset = run.waitFor("[alice] Player data stats reset player warning: alice");
            // waitFor returns the whole print since the start, so the absence of "reset player
            // complete" covers both reset commands.
            assertTrue(reset.contains("[alice] Player data stats reset player warning: alice") && !reset.contains("reset player complete"), reset);
        }
    }

    /** The stats set, then saved (invalidatecache) and, once they are, the ranking fetched anew. */
    private static void setSaveAndRecalculate(PluginRun run, String... sets) throws InterruptedException {
        // The print length is taken first so that only confirmations printed after these set
        // commands are counted.
        final int from = run.printed().length();
        run.type(sets);
        // Polls up to 200 times at 100 ms (20 s) until one modify-complete message per set command
        // appears; on timeout the loop just ends and the later sign checks fail instead.
        for (int i = 0; i < 200 && count(run.printed().substring(from), "[alice] Player data stats modify complete") < sets.length; i++)
            Thread.sleep(100);
        run.type("alice: /bw tools playerdata invalidatecache");
        // indexOf starting at the recorded offset only finds an invalidate message printed after
        // the sets, so recalcstats normally runs after the stats are saved.
        for (int i = 0; i < 200 && run.printed().indexOf("[alice] Invalidate cache", from) < 0; i++)
            Thread.sleep(100);
        run.type("alice: /bw tools recalcstats");
    }

    /** Whether alice's client has received (within 5 s) a spawned entity's name tag that reads so. */
    private static boolean nameTagsSeen(PluginRun run, String text) throws InterruptedException {
        // 50 passes at 100 ms each give the client about 5 s to receive the name tag.
        for (int i = 0; i < 50; i++) {
            final Set<Integer> spawned = new HashSet<>();
            // Each pass rebuilds the spawned ids from a fresh copy of the sent packets, taken in
            // the order they were sent.
            for (Object packet : List.copyOf(((CraftPlayer) run.launcher.player("alice")).getSentPackets())) {
                // Metadata only counts if its entity's spawn packet came earlier in the list.
                // Colour codes (the section sign and the character after it) are stripped from the
                // value's text before it is compared with "2=Optional[" + text + "]".
                if (packet instanceof PacketPlayOutSpawnEntity spawn)
                    spawned.add(spawn.id);
                else if (packet instanceof PacketPlayOutEntityMetadata metadata && spawned.contains(metadata.entityId)
                        && metadata.values.stream().anyMatch(value -> value.toString().replaceAll("\u00a7.", "").equals("2=Optional[" + text + "]")))
                    return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static int count(String text, String part) {
        // Splitting with limit -1 keeps trailing empty pieces, so a part at the very end still
        // counts: "xAyA" split on "A" gives "x", "y" and "", three pieces, so the count is 2.
        // Pattern.quote makes the brackets in the searched messages match literally.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
