/*
 * Tests the admin commands against a real run of the plug-in. Each test starts a PluginRun in a
 * temporary folder, types player or console lines into it, and checks either the output those
 * calls return or the files the plug-in writes. Some tests prepare input before the start: files
 * of another bedwars plug-in with an SQLite stats table, an in-process MongoDB server next to the
 * SQL database, or a version file for the update check. Others compile a small add-on jar with the
 * JDK compiler.
 */
package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.concurrent.ThreadLocalRandom;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bwaldvogel.mongo.MongoServer;

/** The admin commands (/bw reload, backup, addon, tools migrate, checkupdate) and the web setup, from the launcher. */
class AdminCommandsIT {

    /**
     * Runs the first setup and hands back a run that is still open; the caller owns it and must
     * close it, as each test does with try-with-resources.
     */
    private static PluginRun startAfterSetup(Path dir) throws Exception {
        final PluginRun run = new PluginRun(dir);
        run.type("op alice", "alice: /bw auto");
        run.waitFor("[alice] Init setup finish");
        return run;
    }

    @Test
    void reloadReadsTheChangedLanguageFile(@TempDir Path dir) throws Exception {
        try (PluginRun run = startAfterSetup(dir)) {
            final Path english = dir.resolve("plugins/MBedwars/languages/english.yml");
            // The reload message is rewritten so that waiting for the new text proves the language
            // file was read again.
            Files.writeString(english, Files.readString(english).replace("'Configurations reload end: {time}'", "'Reloaded after {time}s'"));
            // an achievements file with a slip in it is left as it was written
            final Path achievements = dir.resolve("plugins/MBedwars/achievements.yml");
            Files.writeString(achievements, "bedwars:win_round:\n  enabled: false\n lose_round: [\n");

            run.type("alice: /bw reload");
            final String out = run.waitFor("[alice] Reloaded after");

            assertTrue(out.contains("[alice] Configurations reload start"), out);
            // After the reload the broken YAML file must still be exactly what was written.
            assertEquals("bedwars:win_round:\n  enabled: false\n lose_round: [\n", Files.readString(achievements));
        }
    }

    @Test
    void aBackupIsMadeListedPutBackAndDeleted(@TempDir Path dir) throws Exception {
        try (PluginRun run = startAfterSetup(dir)) {
            final Path hub = dir.resolve("plugins/MBedwars/data/hub.yml");
            // The hub is set at 5 70 5. The tool axe then marks the corners 100 60 100 and 140 90
            // 140, and arena test1 is created from that region.
            run.type("alice> move 5 70 5", "alice: /bw sethubpos", "alice: /bw tools getposaxe", "alice> hold 0", "alice> leftclick 100 60 100",
                    "alice> rightclick 140 90 140", "alice: /bw arena create test1 region");
            // This snapshot is compared after the restore to show that the backup brought hub.yml
            // back.
            final String before = Files.readString(hub);
            // Polls for up to 10 s (100 × 100 ms) so the arena file is in place before the backup
            // is taken.
            for (int i = 0; i < 100 && !Files.exists(dir.resolve("plugins/MBedwars/data/arenas/test1/data.json")); i++)
                Thread.sleep(100); // the arena is saved in the background

            assertTrue(run.type("alice: /bw backup create b1").contains("[alice] Backup create success: b1"));
            assertTrue(run.type("alice: /bw backup list").contains("[alice]  b1 "));
            // the group's help counts the backups; a command without its argument shows its whole usage
            assertTrue(run.type("alice: /bw backup").contains("[alice] /bw backup list (1)"), run.printed());
            assertTrue(run.type("alice: /bw backup create").contains("[alice] Usage: /bw backup create <name>"), run.printed());

            // Moving the hub changes hub.yml, so the restore has something to undo.
            run.type("alice> move 10 70 10", "alice: /bw sethubpos");
            assertFalse(Files.readString(hub).equals(before));

            // the first call asks, the second puts the backup back (the plug-in restarts on it)
            assertTrue(run.type("alice: /bw backup restore b1").contains("[alice] Backup restore ask: b1"));
            // This second restore in a row is the one that carries out the restore.
            run.type("alice: /bw backup restore b1");
            run.waitFor("[alice] Backup restore success: b1");
            assertEquals(before, Files.readString(hub));

            // the restarted plug-in works on: it loads its arenas, reloads, and loads an add-on that registers itself
            assertTrue(run.until("alice: /bw arena list", "[alice]  test1 |").contains("[alice]  test1 |"), run.printed());
            assertTrue(run.type("alice: /bw reload").contains("[alice] Configurations reload start"), run.printed());
            writeAddonJar(dir, dir.resolve("plugins/MBedwars/add-ons/Demo.jar"));
            assertTrue(run.type("alice: /bw addon load Demo").contains("[CONSOLE] [Demo] registered: true"), run.printed());

            assertTrue(run.type("alice: /bw backup delete b1").contains("[alice] Backup delete success: b1"));
            // Once the backup is deleted, restoring it reports it as unknown.
            assertTrue(run.type("alice: /bw backup restore b1").contains("[alice] Backup unknown: b1"));
        }
    }

    @Test
    void anAddonIsLoadedUnloadedAndLoadedAgain(@TempDir Path dir) throws Exception {
        try (PluginRun run = startAfterSetup(dir)) {
            writeAddonJar(dir, dir.resolve("plugins/MBedwars/add-ons/Demo.jar"));

            assertTrue(run.type("alice: /bw addon load Demo").contains("[alice] Addon load: Demo"));
            assertTrue(run.launcher.getServer().getPluginManager().getPlugin("Demo").isEnabled());
            // A second load of an add-on that is already enabled is refused.
            assertTrue(run.type("alice: /bw addon load Demo").contains("[alice] Addon load already"));

            assertTrue(run.type("alice: /bw addon unload Demo").contains("[alice] Addon unload: Demo"));
            // After unloading, the plug-in is still known to the plug-in manager but is disabled,
            // so getPlugin returns it with isEnabled false.
            assertFalse(run.launcher.getServer().getPluginManager().getPlugin("Demo").isEnabled());

            assertTrue(run.type("alice: /bw addon load Demo").contains("[alice] Addon load: Demo"));
            assertTrue(run.launcher.getServer().getPluginManager().getPlugin("Demo").isEnabled());
            // A name with no jar in the add-ons folder gets the unknown answer.
            assertTrue(run.type("alice: /bw addon load Nope").contains("[alice] Addon load unknown"));
        }
    }

    @Test
    void theBedWars1058MigrationReadsItsArenasAndStats(@TempDir Path dir) throws Exception {
        // In this arena file Red has a spawn, a bed, a shop and one Iron generator, Blue has only
        // spawn and bed, and one Diamond generator stands on its own. That is why the spawner list
        // below expects Iron [1], Gold [0], Diamond [1].
        final Path other = Files.createDirectories(dir.resolve("plugins/BedWars1058/Arenas"));
        Files.writeString(other.resolve("castle.yml"), String.join("\n",
                "display-name: Castle", "minPlayers: 2", "maxInTeam: 1",
                "generator:", "  Diamond:", "  - 10.5,65.0,10.5,0,0",
                "Team:",
                "  Red:", "    Color: RED", "    Spawn: 30.5,65.0,0.5,90,0", "    Bed: 26.0,65.0,0.0,0,0", "    Shop: 30.5,65.0,3.5,0,0",
                "    Iron:", "    - 33.5,65.0,0.5,0,0",
                "  Blue:", "    Color: BLUE", "    Spawn: -30.5,65.0,0.5,-90,0", "    Bed: -26.0,65.0,0.0,0,0",
                "waiting:", "  Loc: 0.5,80.0,0.5,0,0", ""));
        // The SQLite file holds the other plug-in's global_stats table with the one player the
        // stats check later looks up by name.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/BedWars1058/database.db"))) {
            db.createStatement().executeUpdate("CREATE TABLE global_stats (uuid VARCHAR(36), name VARCHAR(16), last_play TIMESTAMP, "
                    + "wins INTEGER, kills INTEGER, final_kills INTEGER, looses INTEGER, deaths INTEGER, beds_destroyed INTEGER, games_played INTEGER)");
            final PreparedStatement insert = db.prepareStatement("INSERT INTO global_stats VALUES (?,?,?,?,?,?,?,?,?,?)");
            insert.setString(1, "6b2fc1f0-5c5e-4a3c-9d52-1f5e2b7a9c01");
            insert.setString(2, "Steve");
            insert.setTimestamp(3, new Timestamp(1_700_000_000_000L));
            for (int column = 4; column <= 10; column++)
                insert.setInt(column, column * 3); // wins 12, kills 15, final kills 18, losses 21, deaths 24, beds 27, rounds 30
            insert.executeUpdate();
        }
        // the other plug-in is installed: its plugin.yml names its main class
        writeJar(dir.resolve("plugins/BedWars1058.jar"), "plugin.yml",
                "name: BedWars1058\nmain: com.andrei1058.bedwars.BedWars\nversion: '1.0'\n".getBytes(StandardCharsets.UTF_8));

        // The migration runs after the first setup, with the other plug-in's folder and jar
        // already in place.
        try (PluginRun run = startAfterSetup(dir)) {
            run.type("alice: /bw tools migrate bedwars1058");
            run.waitFor("[alice] Migration success: bedwars1058");

            run.type("alice: /bw arena info castle");
            // The wait ends at the Issues line, which appears after the display name and teams in
            // the info output.
            final String arena = run.waitFor("[alice]  Issues:");
            assertTrue(arena.contains("Display name: Castle") && arena.contains("Teams: Color red, Color blue"), arena);
            run.type("alice: /bw arena spawner list castle");
            assertTrue(run.waitFor("List spawners: castle").contains("Iron [1], Gold [0], Diamond [1]"), run.printed());
            run.type("alice: /bw stats Steve");
            final String stats = run.waitFor("Stat default beds destroyed");
            // The value 12 is the wins column (4 × 3) and 27 is the beds column (9 × 3); they
            // arrive as "won" and "beds destroyed".
            assertTrue(stats.contains("Stat default won, 12") && stats.contains("Stat default beds destroyed, 27"), stats);
        }
    }

    /**
     * Each storage migration reads its source and writes the configured storage: a player's stats go from the local
     * files to SQL (the MariaDB server of StoragesIT), from there to MongoDB (a server the test starts) and back to
     * the local files, one start each. A wrong origin and the configured storage as origin get the code's answers.
     */
    @Test
    void theStorageMigrationsCarryTheStatsFromStorageToStorage(@TempDir Path dir) throws Exception {
        // The in-process MongoDB server is bound to a port that the storage settings then name,
        // and it is shut down in the finally block.
        final MongoServer mongo = new MongoServer(new WindowRankMongoBackend());
        final String storages = "sql-host: localhost\nsql-port: 3306\nsql-database: mbedwars\nsql-user: mbedwars\nsql-password: mbedwars\n"
                + "mongodb-host: localhost\nmongodb-port: " + mongo.bind().getPort() + "\n";
        final Path config = Files.createDirectories(dir.resolve("plugins/MBedwars")).resolve("config.yml");
        // a player of its own in the shared SQL database
        final String player = "mig" + ThreadLocalRandom.current().nextInt(100_000, 1_000_000);
        try {
            // Four runs follow, one per storage type (LOCAL, MARIADB, MONGODB, LOCAL); the config
            // is rewritten before each start, so each run reads its own storage-type.
            Files.writeString(config, "version: 5.5.5\nstorage-type: LOCAL\n" + storages);
            try (PluginRun run = new PluginRun(dir)) {
                // The player's line brings him online before alice sets his wins to 12 in the
                // local files.
                run.type("op alice", player + ": hi", "alice: /bw tools playerdata stats set bedwars:wins 12 " + player);
                run.waitFor("[alice] Player data stats modify complete: " + player);
            }
            Files.writeString(config, "version: 5.5.5\nstorage-type: MARIADB\n" + storages);
            try (PluginRun run = new PluginRun(dir)) {
                // An unknown origin answers with the command's help, which lists the origins,
                // mongodb among them.
                final String help = run.type("op alice", "alice: /bw tools migrate nope");
                assertTrue(help.contains("[alice] ---- /bw tools migrate (1/1) ----") && help.contains("[alice] /bw tools migrate mongodb"), help);
                run.type("alice: /bw tools migrate sql");
                // With MARIADB configured, migrating from sql is refused with the message about
                // SQL to SQL.
                assertTrue(run.waitFor("[alice] Migration failure: sql").contains("You are trying to migrate from SQL to SQL"), run.printed());
                // This carries the local wins of 12 into SQL.
                run.type("alice: /bw tools migrate local");
                run.waitFor("[alice] Migration success: local");
            }
            Files.writeString(config, "version: 5.5.5\nstorage-type: MONGODB\n" + storages);
            try (PluginRun run = new PluginRun(dir)) {
                // With MONGODB configured, the wins come over from SQL, and then kills of 7 are
                // set in MongoDB itself.
                run.type("op alice", player + ": hi", "alice: /bw tools migrate sql");
                run.waitFor("[alice] Migration success: sql");
                run.type("alice: /bw tools playerdata stats set bedwars:kills 7 " + player);
                run.waitFor("[alice] Player data stats modify complete: " + player);
            }
            Files.writeString(config, "version: 5.5.5\nstorage-type: LOCAL\n" + storages);
            try (PluginRun run = new PluginRun(dir)) {
                // Back on LOCAL, migrating from mongodb brings both values home; the success line
                // names the origin mongo_db.
                run.type("op alice", "alice: /bw tools migrate mongodb");
                run.waitFor("[alice] Migration success: mongo_db");
                run.type("alice: /bw stats " + player);
                final String stats = run.waitFor("Stat default play time");
                // The trailing "\n" pins the exact values, so 120 or 70 would not pass.
                assertTrue(stats.contains("Stats info entry: Stat default won, 12\n") && stats.contains("Stats info entry: Stat default kills, 7\n"), stats);
            }
        } finally {
            // The MongoDB server is stopped even when an assertion fails.
            mongo.shutdownNow();
        }
    }

    @Test
    void theUpdateCheckAndTheWebSetupTalkToTheVendorsService(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("vendor/api/mbedwars"));
        // The version file starts at 9.1.0; it is changed to 9.2.0 further down, after the setup.
        Files.writeString(dir.resolve("vendor/api/mbedwars/version"), "9.1.0\n");

        try (PluginRun run = new PluginRun(dir)) {
            run.type("op alice", "alice: /bw web");
            // The web setup URL is taken from the line that announces it.
            final Matcher url = Pattern.compile("Init setup ready: (http://\\S+)").matcher(run.waitFor("Init setup ready"));
            assertTrue(url.find(), run.printed());

            // The form posts the setup answers and its reply body must be exactly "success"; the
            // ip-display value is then looked for in config.yml.
            assertEquals("success", post(url.group(1), "language=english&performance=HIGH&ip-display=play.test"));
            run.waitFor("[alice] Init setup finish");
            assertTrue(Files.readString(dir.resolve("plugins/MBedwars/config.yml")).contains("ip-display: play.test"));

            // after the setup the update check runs (its connection has ended); only the command can print this version
            Files.writeString(dir.resolve("vendor/api/mbedwars/version"), "9.2.0\n");
            run.type("alice: /bw checkupdate");
            // Only 9.2.0 appears in the expected line, so that line must come from the command's
            // own check.
            assertTrue(run.waitFor("New update [9.2.0]").contains("[alice] [BedWars] New update [9.2.0]"), run.printed());
        }
    }

    /**
     * setDoOutput turns the request into a POST. The output is closed before the reply is read,
     * and the reply body is decoded as UTF-8.
     */
    private static String post(String url, String form) throws IOException {
        final HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** An add-on: a plug-in that registers itself with the add-on API once enabled. */
    private static void writeAddonJar(Path dir, Path jar) throws IOException {
        // The add-on's source is written, compiled against the plug-in jar, and packed with a
        // plugin.yml whose depend on MBedwars makes it load after the plug-in.
        final Path src = Files.createDirectories(dir.resolve("addon-src/demo"));
        Files.writeString(src.resolve("DemoAddon.java"), "package demo;\n"
                + "public class DemoAddon extends org.bukkit.plugin.java.JavaPlugin {\n"
                + "    @Override public void onEnable() {\n"
                + "        getServer().getConsoleSender().sendMessage(\"[Demo] registered: \" + new de.ralvoria.bedwars.api.BedwarsAddon(this).register());\n"
                + "    }\n"
                + "}\n");
        final String classPath = System.getProperty("plugin.jar") + File.pathSeparator + System.getProperty("java.class.path");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, "-d", dir.resolve("addon-classes").toString(),
                src.resolve("DemoAddon.java").toString()));
        writeJar(jar, "plugin.yml", "name: Demo\nmain: demo.DemoAddon\nversion: '1.0'\ndepend: [MBedwars]\n".getBytes(StandardCharsets.UTF_8),
                "demo/DemoAddon.class", Files.readAllBytes(dir.resolve("addon-classes/demo/DemoAddon.class")));
    }

    /**
     * The entries alternate between a String entry name and its byte[] content, in pairs.
     */
    private static void writeJar(Path jar, Object... entries) throws IOException {
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new JarEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
            }
        }
    }
}
