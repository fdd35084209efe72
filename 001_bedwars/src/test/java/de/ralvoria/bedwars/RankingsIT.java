package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RankingsIT {

    @Test
    void rankingSignsShowThePlayersAtTheirPlacesAndFollowTheStats(@TempDir Path dir) throws Exception {
        try (PluginRun run = new PluginRun(dir)) {
            run.type("op alice", "alice: /bw auto");
            run.waitFor("[alice] Init setup finish");
            // the ranking's order is the W/L stat (ranking-sortation): with no losses the wins
            run.type("bob: hi",
                    "alice: /bw tools playerdata stats set bedwars:wins 4 alice",
                    "alice: /bw tools playerdata stats set bedwars:wins 9 bob",
                    "give alice OAK_SIGN 2",
                    // alice (at 0 64 0) looks south, at the blocks 2 further
                    "alice> place 0 65 2", "alice: /bw spawn rankingsign 1",
                    "alice> place 1 65 2", "alice> move 1 64 0", "alice: /bw spawn rankingsign 2",
                    "alice: /bw tools playerdata invalidatecache");
            // the changed stats are saved, then the ranking is fetched anew
            recalculateOnceSaved(run);
            run.waitFor("[world] 1 65 2: -- #2 -- | alice | 4 | W/L");
            assertTrue(run.printed().contains("[world] 0 65 2: -- #1 -- | bob | 9 | W/L"), run.printed());

            run.type("alice: /bw tools playerdata stats set bedwars:wins 20 alice", "alice: /bw tools playerdata invalidatecache");
            recalculateOnceSaved(run);
            run.waitFor("[world] 1 65 2: -- #2 -- | bob | 9 | W/L");
            assertTrue(run.printed().contains("[world] 0 65 2: -- #1 -- | alice | 20 | W/L"), run.printed());
        }
    }

    private static void recalculateOnceSaved(PluginRun run) throws InterruptedException {
        final int from = run.printed().lastIndexOf("[alice] Player data stats modify complete");
        for (int i = 0; i < 200 && run.printed().indexOf("[alice] Invalidate cache", from) < 0; i++)
            Thread.sleep(100);
        run.type("alice: /bw tools recalcstats");
    }
}
