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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import systems.reformcloud.ReformCloudAPISpigot;

/**
 * The hooks into other plug-ins, each with its stand-in plug-in in the plugins folder (stubs/target/standin-plugins).
 */
class HooksIT {

    /** Puts the stand-in plug-ins of these names into the plugins folder of a run in dir. */
    private static void addPlugins(Path dir, String... names) throws IOException {
        final Path from = Paths.get(System.getProperty("plugin.jar")).toAbsolutePath().getParent().getParent().getParent()
                .resolve("stubs/target/standin-plugins");
        final Path plugins = Files.createDirectories(dir.resolve("plugins"));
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
        try (PluginRun run = new PluginRun(dir)) {
            setUp(run);
            run.type("alice: /bw arena create castle voting");

            // a stat of the player (once his stats are loaded), an arena's placeholder (registered when it was added);
            // others stay as they are
            String parsed = "";
            for (int i = 0; i < 50 && (i == 0 || parsed.contains("loading")); i++, Thread.sleep(100))
                parsed = run.type("papi parse alice %mbedwars_stats-kills% %mbedwars_arena-castle-displayname% %mbedwars_nothing% %other_kills%").trim();
            assertEquals("[CONSOLE] 0 castle %mbedwars_nothing% %other_kills%", parsed);

            // a removed arena's placeholders are gone with it
            run.type("alice: /bw arena remove castle");
            assertEquals("[CONSOLE] %mbedwars_arena-castle-displayname%", run.type("papi parse alice %mbedwars_arena-castle-displayname%").trim());

            // the program's messages have their placeholders set through PlaceholderAPI
            final Path language = dir.resolve("plugins/MBedwars/languages/english.yml");
            Files.writeString(language, Files.readString(language, StandardCharsets.UTF_8)
                    .replace("stats_by: 'Stats by: {player}'", "stats_by: 'Stats by: {player} (%mbedwars_stats-kills% kills)'"), StandardCharsets.UTF_8);
            run.type("alice: /bw reload");
            run.waitFor("Configurations reload end");
            run.type("alice: /bw stats");
            final String stats = run.waitFor("Stats by: alice");
            assertTrue(stats.contains("Stats by: alice (0 kills)"), stats);
        }
    }

    @Test
    void theCloudSystemsAreToldTheStateOfTheConfiguredArena(@TempDir Path dir) throws Exception {
        try (PluginRun run = new PluginRun(dir)) {
            setUp(run);
        }
        final Path config = dir.resolve("plugins/MBedwars/config.yml");
        Files.writeString(config, Files.readString(config, StandardCharsets.UTF_8)
                .replace("cloudsystem-enabled: false", "cloudsystem-enabled: true")
                .replace("cloudsystem-arena: ''", "cloudsystem-arena: castle"), StandardCharsets.UTF_8);
        addPlugins(dir, "CloudNet-Bridge", "CloudNetAPI", "TimoCloud", "ReformCloud", "CloudSystem");

        try (PluginRun run = new PluginRun(dir)) {
            // another arena is not reported
            run.type("op alice", "alice: /bw arena create other voting");
            assertEquals("lobby", BridgeServerHelper.getState());

            run.type("alice: /bw arena create castle voting");

            // the new arena is stopped (not set up yet), its extra is its name (cloudsystem-extra: ARENA)
            assertEquals("offline", BridgeServerHelper.getState());
            assertEquals("castle", BridgeServerHelper.getExtra());
            assertEquals("OFFLINE", CloudServer.getInstance().getServerState().name());
            assertEquals("castle", CloudServer.getInstance().getMotd());
            assertEquals("stopped", TimoCloudAPI.getBukkitAPI().getThisServer().getState());
            assertEquals("HIDDEN", ReformCloudAPISpigot.getInstance().getServerInfo().getServerState().name());
            final String ping = CloudSystemPlugin.getInstance().answerPing();
            assertTrue(ping.contains("\"status\":\"STOPPED\"") && ping.contains("\"extra\":\"castle\""), ping);
        }
    }

    @Test
    void theRegionSelectionToolIsThereWithoutWorldEdit(@TempDir Path dir) throws Exception {
        try (PluginRun run = new PluginRun(dir)) {
            setUp(run);

            // no region marked yet (with the tool's wooden axe, as WorldEdit isn't there)
            final String created = run.type("alice: /bw arena create castle region");

            assertTrue(created.contains("[alice] Missing worldedit points"), created);
        }
    }
}
