package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import de.bwaldvogel.mongo.MongoServer;

/**
 * Each storage that the config offers keeps a player's stats from one start to the next. SQL runs on the MariaDB
 * server that .ci/run starts (database and user "mbedwars", password "mbedwars", on localhost); MongoDB on an
 * in-memory server that the test starts.
 */
class StoragesIT {

    @Test
    void localFilesKeepTheStats(@TempDir Path dir) throws Exception {
        statsSetInOneStartAreShownInTheNext(dir, "storage-type: LOCAL\n", "Local");
    }

    @ParameterizedTest
    @ValueSource(strings = { "MARIADB", "MYSQL" })
    void sqlKeepsTheStatsThroughEitherDriver(String type, @TempDir Path dir) throws Exception {
        statsSetInOneStartAreShownInTheNext(dir, "storage-type: " + type + "\nsql-host: localhost\nsql-port: 3306\n"
                + "sql-database: mbedwars\nsql-user: mbedwars\nsql-password: mbedwars\n", "SQL");
    }

    @Test
    void mongoDbKeepsTheStats(@TempDir Path dir) throws Exception {
        // The server binds a free port, and shutdownNow in finally stops it even when the checks
        // fail.
        final MongoServer server = new MongoServer(new WindowRankMongoBackend());
        try {
            final InetSocketAddress address = server.bind();
            statsSetInOneStartAreShownInTheNext(dir, "storage-type: MONGODB\nmongodb-host: localhost\nmongodb-port: " + address.getPort() + "\n", "MongoDB");
        } finally {
            server.shutdownNow();
        }
    }

    /**
     * Sets alice's wins (a new number each time) and kills in one start, shows them in the next, both starts on the
     * storage that the server's log names. A player who never joined gets the code's answers. The stats of another
     * player changed while he is offline show in a third start.
     */
    private static void statsSetInOneStartAreShownInTheNext(Path dir, String storageConfig, String storage) throws Exception {
        // Log records may come from other threads while the list is read, hence a copy-on-write
        // list.
        final List<String> log = new CopyOnWriteArrayList<>();
        final Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getLoggerName() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // A handler on the root logger gets the records of every logger, the plug-in's storage
        // logger among them.
        Logger.getLogger("").addHandler(handler);
        // the config a user writes before the start: the plug-in's version and the storage
        Files.writeString(Files.createDirectories(dir.resolve("plugins/MBedwars")).resolve("config.yml"), "version: 5.5.5\n" + storageConfig);
        // A new number each time means that stats left in the shared SQL database by an earlier
        // run cannot pass the check.
        final int wins = ThreadLocalRandom.current().nextInt(1, 1000);
        // a player of his own in the shared SQL database, offline after the first start
        final String finn = "finn" + ThreadLocalRandom.current().nextInt(100_000, 1_000_000);
        // This is the name-based UUID that an offline-mode server gives a player of that name, so
        // it names the same player as finn.
        final String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + finn).getBytes(StandardCharsets.UTF_8)).toString();

        try (PluginRun run = new PluginRun(dir)) {
            run.type("op alice",
                    "alice: /bw tools playerdata stats set bedwars:wins " + wins + " alice",
                    "alice: /bw tools playerdata stats set bedwars:kills 3 alice",
                    "alice: /bw tools playerdata info nobody",
                    "alice: /bw tools playerdata stats set bedwars:wins 1 nobody",
                    finn + ": hi", "alice: /bw tools playerdata stats set bedwars:kills 1 " + finn);
            run.waitFor("[alice] Player data stats modify complete: " + finn);
            run.waitFor("[alice] Not found player: nobody");
            run.waitFor("[alice] Player data not found: nobody");
            final String first = run.waitFor("[alice] Player data stats modify complete: alice, bedwars:kills, 3");

            assertTrue(first.contains("[alice] Player data stats modify complete: alice, bedwars:wins, " + wins), first);
            assertTrue(first.contains("[alice] Player data not found: nobody"), first);
            assertTrue(first.contains("[alice] Not found player: nobody"), first);
        }
        try (PluginRun run = new PluginRun(dir)) {
            run.type("op bob", "bob: /bw stats alice");
            // Waiting for the play time entry means the entries that come before it have been
            // printed.
            final String shown = run.waitFor("[bob] [BedWars] Stats info entry: Stat default play time");

            assertTrue(shown.contains("[bob] [BedWars] Stats info entry: Stat default won, " + wins + "\n"), shown);
            assertTrue(shown.contains("[bob] [BedWars] Stats info entry: Stat default kills, 3\n"), shown);
            // finn is offline: his stats changed by his name and by his UUID are kept too
            run.type("bob: /bw tools playerdata stats set bedwars:kills 9 " + finn, "bob: /bw tools playerdata stats add bedwars:deaths 1 " + uuid);
            run.waitFor("[bob] Player data stats modify complete: " + uuid);
            run.waitFor("[bob] Player data stats modify complete: " + finn);
        }
        try (PluginRun run = new PluginRun(dir)) {
            run.type("op bob", "bob: /bw stats " + finn);
            final String shown = run.waitFor("[bob] [BedWars] Stats info entry: Stat default play time");

            assertTrue(shown.contains("Stat default kills, 9\n") && shown.contains("Stat default deaths, 1\n"), shown);
        } finally {
            Logger.getLogger("").removeHandler(handler);
        }
        // Each of the three starts has to connect once to the storage named in the config, so the
        // count must be exactly 3.
        final long connected = log.stream().filter(line -> line.contains("Storage-" + storage) && line.contains("Successfully established a connection")).count();
        assertTrue(connected == 3, String.join("\n", log));
    }
}
