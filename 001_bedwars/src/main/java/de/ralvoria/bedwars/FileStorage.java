/*
 * A file-based storage backend that wires four handler objects to the storage API getters and owns
 * a SQLite index database kept in the stats directory. Each handler is built with this instance
 * and reaches the index and its sibling handlers back through it. configure checks that the stats
 * directory is writable, then, unless migration is skipped, converts legacy stats and opens the
 * index. isConnected only reports whether that index is open, and disconnect closes it.
 */
package de.ralvoria.bedwars;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import lombok.Getter;
import lombok.SneakyThrows;

public class FileStorage extends Storage {

    @Getter
    private final LegacyStatsMigrator migrator = new LegacyStatsMigrator(this);
    @Getter
    private final PlayerCacheStore cacheStore = new PlayerCacheStore(this);
    @Getter
    private final FallbackStore fallbackStore = new FallbackStore(this);
    @Getter
    private final PlayerDataStore dataStore = new PlayerDataStore(this);
    /**
     * Package-private so the handlers can call it directly through their connector; it stays
     * closed until configure opens it.
     */
    final SqliteStatsDatabase indexDb = new SqliteStatsDatabase(this, new File(DataFiles.statsDir, "indices.db"));

    public FileStorage() {
        super(ServiceRegistry.fileLockManager::execute);
    }

    @Override
    public StorageType getBackend() {
        return StorageType.LOCAL;
    }

    @Override
    @SneakyThrows
    public boolean configure(final boolean noMigration) {
        // test data file access
        {
            // A failing create or write escapes through SneakyThrows, so an unwritable stats
            // directory makes configure throw instead of returning false.
            final File testFile = new File(DataFiles.statsDir, ".test.tmp");

            DataFiles.statsDir.mkdirs();

            try (final OutputStream os = Files.newOutputStream(testFile.toPath())) {
                for (byte i = 0; i < 16; ++i)
                    os.write(i);
            }

            testFile.delete();
        }

        // With noMigration the index db is not opened, so isConnected reports false.
        if (noMigration)
            return true;

        // migrate legacy (xml) stats
        this.migrator.convertLegacyStats();

        // open index db
        this.indexDb.open();

        return true;
    }

    @Override
    public boolean isConnected() {
        return this.indexDb.isOpen();
    }

    @Override
    public boolean disconnect() {
        this.indexDb.close();
        return true;
    }

    @Override
    public StorageHandlers.GenericHandler getPlayerDataStorage() {
        return this.migrator;
    }

    @Override
    public StorageHandlers.DataStoreApi getPropertiesStorage() {
        return this.dataStore;
    }

    @Override
    public StorageHandlers.AchievementsHandler getAchievementStorage() {
        return this.fallbackStore;
    }

    @Override
    public StorageHandlers.CacheStoreApi getStatsStorage() {
        return this.cacheStore;
    }
}
