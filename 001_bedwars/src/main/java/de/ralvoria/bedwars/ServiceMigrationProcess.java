/*
 * Copies players' stats, properties and achievements from a source storage of another type into
 * the configured database. It counts the players, then walks the source's UUIDs, loading the three
 * data sets per player in parallel. Each set is saved into the destination and stored in the
 * in-memory registries. A semaphore caps unfinished work: each player takes three permits, each of
 * the three saves gives one back, and at the end all permits are taken to wait for the last saves.
 * Once opened, the source storage and the UUID iterator are shut down and closed however the run
 * ends.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.MigrationProcess;
import de.ralvoria.bedwars.tools.CloseableIterator;
import de.ralvoria.bedwars.tools.Either;
import de.ralvoria.bedwars.tools.Validate;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lombok.SneakyThrows;

public class ServiceMigrationProcess extends PlayerProcess {

    private final MigrationProcess.Origin origin;

    /**
     * Accepts only origins whose isStorage() is true, as checked by Validate.isTrue.
     */
    public ServiceMigrationProcess(MigrationProcess.Origin origin) {
        // safety checks
        Validate.isTrue(origin.isStorage(), "Origin not a service");

        this.origin = origin;
    }

    @Override
    public MigrationProcess.Origin getOrigin() {
        return this.origin;
    }

    @Override
    @SneakyThrows
    public void execute() {

        // check if origin and destination differ
        if (this.origin == Config2.storage_type.getMigrationOrigin()) {

            fail("You are trying to migrate from " + this.origin + " to " + this.origin);
            return;
        }else
            getLogger().info("Opening service " + this.origin + "...");

        final Storage destination = ServiceRegistry.database;
        final int maxParallel = 200;
        // 200 permits at 3 per player allow at most 66 players with saves still in flight.
        final Semaphore semaphore = new Semaphore(maxParallel);
        final AtomicInteger migrated = new AtomicInteger();

        Storage storage = null;
        CloseableIterator<UUID> iterator = null;

        // -1 makes the first progress check log at once.
        long lastLog = -1L;

        try {
            storage = Storage.createForType(StatsUuidIndex.fromMigrationOrigin(this.origin));

            if (storage == null) {
                fail("We failed to open the source service");
                return;
            }

            // open storage
            try {
                if (!storage.configure(false)) {
                    fail("An error occurred while we opened the source service");
                    return;
                }
            }catch (Throwable e) {
                e.printStackTrace();

                fail("An error occurred while we opened the source service");
                return;
            }

            // count all players
            getLogger().info("Counting all known players...");

            // -2 marks that the count has not arrived yet; the loop below polls every millisecond
            // until fetchCount's callback replaces it.
            final AtomicInteger total = new AtomicInteger(-2);
            storage.getPlayerDataStorage().fetchCount(total::set);

            while (total.get() == -2)
                Thread.sleep(1L);

            // iterate through them
            iterator = storage.getPlayerDataStorage().iterateUuids();

            while (iterator.hasNext()) {
                final UUID uuid = iterator.next();

                if (!isRunning())
                    return;

                // log process while awaiting ready state of storage
                do {
                    // Tries for three permits in one-second waits and logs progress at most once
                    // per second while blocked, so a slow destination never stalls without output.
                    if (System.currentTimeMillis() - lastLog > 1000L) {
                        // Example: 51 migrated of 101 gives (50 / 100) * 100 = 50%. The max with 0
                        // keeps the first value, where migrated is 0, from going negative.
                        final int percentage = (int) Math.max((migrated.get() - 1) / (double) (total.get() - 1) * 100D, 0);

                        lastLog = System.currentTimeMillis();
                        getLogger().info("Processing player " + migrated.get() + " of " + total.get() + " (" + percentage + "%)");
                    }
                } while (!semaphore.tryAcquire(3, 1L, TimeUnit.SECONDS));

                // load and save data
                migratePlayer(uuid, storage, data -> {

                    // stopped: start no save and give back the 3 permits of this player
                    if (!isRunning()) {
                        semaphore.release(3);
                        return;
                    }

                    // set stats
                    Registries.playerStatsCache.store(uuid, data.stats);
                    // Each save releases one permit when it finishes, so the player's three
                    // permits come back only after all three saves.
                    destination.getStatsStorage().savePlayer(data.stats, semaphore::release);

                    // set properties
                    Registries.playerPropertyCache.store(uuid, data.properties);
                    destination.getPropertiesStorage().saveProperties(data.properties, semaphore::release);

                    // set achievements
                    Registries.playerAchievementCache.store(uuid, data.achievements);
                    destination.getAchievementStorage().saveProfile(data.achievements, semaphore::release);

                    // Counted once the saves have been started, not when they finish.
                    migrated.incrementAndGet();
                });
            }

            // wait for the remaining saves
            getLogger().info("Almost done! We are just waiting until the service has processed everything...");
            // Taking all 200 permits succeeds only after every started save has released its
            // permit.
            semaphore.acquire(maxParallel);  // acquire all

            getLogger().info("Successfully migrated " + migrated.get() + " players!");
        }finally {
            if (storage != null)
                storage.shutdown();

            if (iterator != null)
                iterator.close();
        }
    }

    /**
     * Loads the three data sets for one UUID from the source at the same time. A set the source
     * lacks becomes an empty new object for the UUID with the reported affected UUIDs, so each
     * bundle field holds an object.
     */
    private void migratePlayer(UUID uuid, Storage storage, Consumer<PlayerDataBundle> whenDone) {
        final AtomicReference<PlayerStats2> statsReference = new AtomicReference<>();
        final AtomicReference<PlayerAchievements> achievementsReference = new AtomicReference<>();
        final AtomicReference<LeaderboardEntry> propertiesReference = new AtomicReference<>();

        final AtomicInteger count = new AtomicInteger();
        final Runnable incCount = () -> {
            // Only the third callback delivers the bundle. The receiver decides what to do if the
            // process has stopped by then.
            if (count.incrementAndGet() != 3)
                return;

            whenDone.accept(new PlayerDataBundle(
                statsReference.get(),
                achievementsReference.get(),
                propertiesReference.get()
            ));
        };

        // load data from this storage
        storage.getStatsStorage().loadPlayer(Either.left(uuid), (stats, affectedUuids) -> {

            if (stats == null)
                stats = new PlayerStats2(uuid, affectedUuids);

            statsReference.set(stats);
            incCount.run();
        });

        storage.getAchievementStorage().loadProfile(uuid, (achievements, affectedUuids) -> {

            if (achievements == null)
                achievements = new PlayerAchievements(uuid, affectedUuids);

            achievementsReference.set(achievements);
            incCount.run();
        });

        storage.getPropertiesStorage().loadProperties(uuid, (properties, affectedUuids) -> {

            if (properties == null)
                properties = new LeaderboardEntry(uuid, affectedUuids);

            propertiesReference.set(properties);
            incCount.run();
        });
    }

    /**
     * Carries one player's three loaded data sets from migratePlayer to the saving callback.
     */
    static class PlayerDataBundle {

        final PlayerStats2 stats;
        final PlayerAchievements achievements;
        final LeaderboardEntry properties;

        public PlayerDataBundle(PlayerStats2 stats, PlayerAchievements achievements, LeaderboardEntry properties) {
            this.stats = stats;
            this.achievements = achievements;
            this.properties = properties;
        }
    }
}
