/*
 * Tests the plug-in's hooks into other plug-ins. Before each run, addPlugins copies prepared jars
 * of those plug-ins from the stubs module's build folder into the run's plugins folder. Arena runs
 * come from JoinLeaveIT.arena. Each test checks what the hook causes: parsed PlaceholderAPI text,
 * states reported through the cloud systems' APIs, party and nickname joins, TAB's board, Vault
 * payouts and BungeeCord messages. Some tests first run the plug-in once to get its default
 * config, edit it, and then start again.
 */
package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import cloud.timo.TimoCloud.api.TimoCloudAPI;
import de.devcubehd.cloudsystem.CloudSystemPlugin;
import de.dytanic.cloudnet.bridge.CloudServer;
import de.dytanic.cloudnet.ext.bridge.server.BridgeServerHelper;
import net.cavecloud.spigot.SpigotApi;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import systems.reformcloud.ReformCloudAPISpigot;

/**
 * The hooks into other plug-ins, each with its stand-in plug-in in the plugins folder (stubs/target/standin-plugins).
 */
class HooksIT {

    /** Puts the stand-in plug-ins of these names into the plugins folder of a run in dir. */
    static void addPlugins(Path dir, String... names) throws IOException {
        // Walks three folders up from the plug-in jar; for <root>/001_bedwars/target/x.jar that is
        // <root>, and the jars are taken from <root>/stubs/target/standin-plugins.
        final Path from = Paths.get(System.getProperty("plugin.jar")).toAbsolutePath().getParent().getParent().getParent()
                .resolve("stubs/target/standin-plugins");
        final Path plugins = Files.createDirectories(dir.resolve("plugins"));
        // Files.copy refuses an existing target, so each name may be added only once per folder.
        for (String name : names)
            Files.copy(from.resolve(name + ".jar"), plugins.resolve(name + ".jar"));
    }

    /** The first start: the setup keeps the default configs. */
    private static void setUp(PluginRun run) throws InterruptedException {
        run.type("op alice", "alice: /bw auto");
        run.waitFor("[alice] Init setup finish");
    }

    @Test
    void theProgramsPlaceholdersAnswerThroughPlaceholderApiAsArenasComeAndGo(@TempDir Path dir) throws Exception {
        addPlugins(dir, "PlaceholderAPI");
        // The jar is added before the run starts, so the plug-in sees PlaceholderAPI when it
        // starts.
        try (PluginRun run = JoinLeaveIT.arena(dir)) {
            // Creating castle registers its placeholders, and bob's join makes his activity PLAY.
            run.type("alice: /bw arena create castle voting", "bob: /bw join test1");

            // a stat of the player (once his stats are loaded), an arena's placeholder (registered when it was added),
            // the activity (bob plays, alice doesn't); others stay as they are
            String parsed = "";
            // The first pass always runs (i == 0). It is repeated while the answer still says
            // loading, up to 50 times, and the 100 ms sleep sits in the loop's update part.
            for (int i = 0; i < 50 && (i == 0 || parsed.contains("loading")); i++, Thread.sleep(100))
                parsed = run.type("papi parse alice %mbedwars_stats-kills% %mbedwars_arena-castle-displayname% %mbedwars_activity% %mbedwars_nothing% %other_kills%").trim();
            // Expected: 0 kills, castle's display name castle, alice's activity NONE, and both
            // unknown placeholders left as they are.
            assertEquals("[CONSOLE] 0 castle NONE %mbedwars_nothing% %other_kills%", parsed);
            assertEquals("[CONSOLE] PLAY", run.type("papi parse bob %mbedwars_activity%").trim());

            // a removed arena's placeholders are gone with it
            run.type("alice: /bw arena remove castle");
            // Once castle is removed, its placeholder comes back unparsed.
            assertEquals("[CONSOLE] %mbedwars_arena-castle-displayname%", run.type("papi parse alice %mbedwars_arena-castle-displayname%").trim());

            // the program's messages have their placeholders set through PlaceholderAPI
            final Path language = dir.resolve("plugins/MBedwars/languages/english.yml");
            // The language file is read and written as UTF-8 so its other characters survive, and
            // a PlaceholderAPI placeholder is added to the stats_by message.
            Files.writeString(language, Files.readString(language, StandardCharsets.UTF_8)
                    .replace("stats_by: 'Stats by: {player}'", "stats_by: 'Stats by: {player} (%mbedwars_stats-kills% kills)'"), StandardCharsets.UTF_8);
            run.type("alice: /bw reload");
            run.waitFor("Configurations reload end");
            run.type("alice: /bw stats");
            final String stats = run.waitFor("Stats by: alice");
            // The reload applies the changed message; alice's 0 kills show that the placeholder
            // was filled in.
            assertTrue(stats.contains("Stats by: alice (0 kills)"), stats);
        }
    }

    @Test
    void theCloudSystemsAreToldTheStateOfTheConfiguredArena(@TempDir Path dir) throws Exception {
        // The first run only writes the default config, and it is closed before the config is
        // edited.
        try (PluginRun run = new PluginRun(dir)) {
            setUp(run);
        }
        final Path config = dir.resolve("plugins/MBedwars/config.yml");
        // Enables the cloud system reporting and names castle as the arena to report.
        Files.writeString(config, Files.readString(config, StandardCharsets.UTF_8)
                .replace("cloudsystem-enabled: false", "cloudsystem-enabled: true")
                .replace("cloudsystem-arena: ''", "cloudsystem-arena: castle"), StandardCharsets.UTF_8);
        // Six cloud plug-ins are added only for the second run.
        addPlugins(dir, "CloudNet-Bridge", "CloudNetAPI", "TimoCloud", "ReformCloud", "CloudSystem", "CaveCloud");

        try (PluginRun run = new PluginRun(dir)) {
            // another arena is not reported
            run.type("op alice", "alice: /bw arena create other voting");
            // Another arena leaves the reported state at lobby.
            assertEquals("lobby", BridgeServerHelper.getState());

            run.type("alice: /bw arena create castle voting");

            // the new arena is stopped (not set up yet), its extra is its name (cloudsystem-extra: ARENA)
            assertEquals("offline", BridgeServerHelper.getState());
            assertEquals("castle", BridgeServerHelper.getExtra());
            // Each cloud system receives the stopped arena in its own terms: OFFLINE, stopped,
            // HIDDEN or end.
            assertEquals("OFFLINE", CloudServer.getInstance().getServerState().name());
            assertEquals("castle", CloudServer.getInstance().getMotd());
            assertEquals("stopped", TimoCloudAPI.getBukkitAPI().getThisServer().getState());
            assertEquals("HIDDEN", ReformCloudAPISpigot.getInstance().getServerInfo().getServerState().name());
            assertEquals("end", SpigotApi.getSelfServer().getServerData().getGameState().name);
            final String ping = CloudSystemPlugin.getInstance().answerPing();
            // The ping answer is JSON, checked here for its status and extra fields.
            assertTrue(ping.contains("\"status\":\"STOPPED\"") && ping.contains("\"extra\":\"castle\""), ping);
        }
    }

    @Test
    void aPartyFollowsItsLeaderIntoTheArena(@TempDir Path dir) throws Exception {
        addPlugins(dir, "Parties");
        try (PluginRun run = JoinLeaveIT.arena(dir)) {
            // carol joins bob's party, so when bob joins the arena she follows him, and the join
            // message counts her as 2 of 2.
            run.type("bob: /party create friends", "carol: /party join friends", "bob: /bw join test1");

            final String joined = run.waitFor("[carol] [BedWars] Join message: carol, 2, 2, test1");
            assertTrue(joined.contains("[carol] [BedWars] Join message: carol, 2, 2, test1"), joined);
        }
    }

    @Test
    void aNicknameIsShownInTheArenasMessages(@TempDir Path dir) throws Exception {
        addPlugins(dir, "EazyNick");
        try (PluginRun run = JoinLeaveIT.arena(dir)) {
            // The join message shows bob under his nickname Bobby.
            run.type("bob: /nick Bobby", "bob: /bw join test1");

            final String joined = run.waitFor("[bob] [BedWars] Join message: Bobby, 1, 2, test1");
            assertTrue(joined.contains("[bob] [BedWars] Join message: Bobby, 1, 2, test1"), joined);
        }
    }

    @Test
    void tabsScoreboardMakesWayForTheArenasAndComesBackAfterwards(@TempDir Path dir) throws Exception {
        addPlugins(dir, "TAB");
        try (PluginRun run = JoinLeaveIT.arena(dir)) {
            // in the arena bob sees the program's board, TAB's is hidden
            final String joined = run.type("bob: /bw join test1", "bob> scoreboard");
            // While bob is in the arena, TAB hides its board and the plug-in's lobby sidebar is
            // shown.
            assertTrue(joined.contains("[CONSOLE] [TAB] Scoreboard of bob hidden") && joined.contains("[bob] sidebar:    Bedwars - Lobby"), joined);

            // he leaves: the program's board goes, TAB's is back
            final String left = run.type("bob: /bw leave", "bob> scoreboard");
            // When bob leaves, TAB's board is shown again and no sidebar is left.
            assertTrue(left.contains("[CONSOLE] [TAB] Scoreboard of bob shown") && left.contains("[bob] sidebar: none"), left);
        }
    }

    @Test
    void theWinnerIsPaidHisPrizeAtTheRoundsEnd(@TempDir Path dir) throws Exception {
        addPlugins(dir, "Vault", "Essentials");
        try (PluginRun run = JoinLeaveIT.arena(dir)) {
            final Path config = dir.resolve("plugins/MBedwars/config.yml");
            // Prizes are switched on in the config, and the reload that follows applies it.
            Files.writeString(config, Files.readString(config, StandardCharsets.UTF_8).replace("prize-enabled: false", "prize-enabled: true"), StandardCharsets.UTF_8);
            run.type("alice: /bw reload");
            run.waitFor("Configurations reload end");
            run.type("bob: /bw join test1", "carol: /bw join test1");
            run.waitFor("[carol] [BedWars] Start round");

            // bob leaves: carol's team wins, prize-commands' "eco give {name} 15" pays her through Vault;
            // bob, whose loss the round counts too, gets prize-loser-commands' 5
            run.type("bob: /bw leave");
            // The wait ends at bob's Win money line; by then carol's 15 and bob's 5 must both have
            // been paid.
            final String end = run.waitFor("[bob] [BedWars] Win money");
            assertTrue(end.contains("[CONSOLE] $15.0 added to carol's account. New balance: $15.0")
                    && end.contains("[carol] $15.0 has been added to your account.") && end.contains("[carol] [BedWars] Win money")
                    && end.contains("[CONSOLE] $5.0 added to bob's account. New balance: $5.0"), end);
        }
    }

    @Test
    void behindAProxyThePlayersAreSentToTheHubAtTheRoundsEnd(@TempDir Path dir) throws Exception {
        // The arena is created and the run closed at once, so the config can be edited before the
        // next start.
        JoinLeaveIT.arena(dir).close();
        final Path config = dir.resolve("plugins/MBedwars/config.yml");
        // Autojoin puts players into test1 and sends them by BungeeCord to the server hub. The end
        // lobby countdown goes from 90 to 2 so the sending happens soon after the round ends.
        Files.writeString(config, Files.readString(config, StandardCharsets.UTF_8)
                .replace("autojoin-enabled: false", "autojoin-enabled: true").replace("autojoin-arena: ''", "autojoin-arena: test1")
                .replace("autojoin-way: Kick", "autojoin-way: BungeeCord").replace("autojoin-way-bungeecord-lobby: name_of_lobby", "autojoin-way-bungeecord-lobby: hub")
                .replace("endlobby-countdown-time: 90", "endlobby-countdown-time: 2"), StandardCharsets.UTF_8);

        // The property is set for this run only and is cleared in finally, so later tests in the
        // same JVM start without it.
        System.setProperty("standin.proxy", "bedwars1");
        try (PluginRun run = new PluginRun(dir)) {
            // they come in through the proxy, straight into the arena
            run.type("bob> inventory", "carol> inventory");
            run.waitFor("[carol] [BedWars] Start round");

            run.type("bob: /bw leave");
            final String end = run.waitFor("[CONSOLE] carol left the game");
            // Each player gets a ConnectOther message naming him and hub on the BungeeCord
            // channel.
            assertTrue(end.contains("[bob] plugin message BungeeCord: ConnectOther bob hub")
                    && end.contains("[carol] plugin message BungeeCord: ConnectOther carol hub"), end);
        } finally {
            System.clearProperty("standin.proxy");
        }
    }

    @Test
    void theRegionSelectionToolIsThereWithoutWorldEdit(@TempDir Path dir) throws Exception {
        try (PluginRun run = new PluginRun(dir)) {
            setUp(run);

            // no region marked yet (with the tool's wooden axe, as WorldEdit isn't there)
            final String created = run.type("alice: /bw arena create castle region");

            // Without WorldEdit and with no points marked by the tool, creating a region arena
            // reports the missing points.
            assertTrue(created.contains("[alice] Missing worldedit points"), created);
        }
    }
}
