/*
 * Converts legacy per-player stats files into cache and properties files, and serves the
 * player-wide operations of the file backend. Each public operation does its work inside
 * runOnConnector and reports through a callback. Counts and name lookups come from the connector's
 * index database, while enumeration walks the stats directory tree. Purging combines both:
 * deletePlayerFiles removes files per player, and the index is then updated per player or adjusted
 * in bulk afterwards.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CloseableIterator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.function.Consumer;

class LegacyStatsMigrator extends FileStoreBase implements StorageHandlers.GenericHandler {

    LegacyStatsMigrator(final FileStorage storage) {
        super(storage);
    }

    /**
     * Each legacy file is parsed once and split into a stats part, written through the cache
     * store, and a username part, written through the data store. A file is deleted only when no
     * exception occurred, so failed files stay on disk for a later run.
     */
    void convertLegacyStats() {
        if (!DataFiles.legacyStatsDir.exists())
            return;

        this.runOnConnector(() -> {
            final long started = System.currentTimeMillis();
            // uuid (36 chars) followed by ".yml"
            final File[] files = Arrays.stream(DataFiles.legacyStatsDir.listFiles())
                            .filter(file -> file.isFile()
                                        && file.getName().endsWith(".yml")
                                        && file.getName().length() == 40)
                            .toArray(File[]::new);
            // Because this starts at the current time, the first progress line appears after two
            // seconds of work, and then at most once every two seconds.
            long nextLog = System.currentTimeMillis();
            int converted = 0;

            if (files.length == 0)
                return;

            Logger.notice("Converting " + files.length + " stats to the new system..."
                        + "\nDO NOT STOP/RELOAD THE SERVER OR THE PLUGIN DURING THE PROCESS!");

            for (int i = 0; i < files.length; i++) {
                final File file = files[i];

                if (System.currentTimeMillis() - nextLog >= 2 * 1000L) {
                    nextLog = System.currentTimeMillis();

                    // Counts the file about to be converted as well; for example, at i = 49 of 200
                    // it logs 50/200.
                    Logger.info("Converted " + (i + 1) + "/" + files.length + " stats...");
                }

                try {
                    // A name that passed the length filter but is not a valid UUID makes
                    // fromString throw, so it lands in the catch below and the file is kept.
                    final UUID uuid = UUID.fromString(file.getName().replace(".yml", ""));

                    final File cacheFile = getStatsFile(uuid, false);
                    final File dataFile = getPropertiesFile(uuid, false);
                    final Map.Entry<PlayerStats2, LeaderboardEntry> stats =
                            this.connector.getCacheStore().readLegacyXmlStats(file, uuid);

                    // do not override existing entries!
                    if (!cacheFile.exists())
                        this.connector.getCacheStore().writePlayerCache(stats.getKey());

                    if (!dataFile.exists())
                        this.connector.getDataStore().writePlayerFile(stats.getValue());

                    // The legacy file is deleted even when both target files already existed and
                    // nothing was written, so existing data always wins over legacy data.
                    converted++;
                    file.delete();
                } catch (final Exception e) {
                    // A malformed XML file or a non-numeric attribute also ends up here; the file
                    // stays and the loop moves on.
                    Logger.warn("Failed to convert " + file.getAbsolutePath() + ": Try to repair it or to delete it");
                    e.printStackTrace();
                }
            }

            // The directory is removed only if nothing at all is left in it, meaning every file
            // converted and no other files were present.
            if (DataFiles.legacyStatsDir.listFiles().length == 0)
                DataFiles.legacyStatsDir.delete();

            Logger.info("Converted " + converted + " stats with success to the new system. " + (files.length - converted)
                        + " failed and need to be fixed manually. Took " + ((System.currentTimeMillis() - started) / 1000d) + "sec");
        });
    }

    /**
     * Lazily walks the stats directory depth-first, using a stack of per-directory frames. It
     * yields each directory whose name is a UUID without looking inside it, skips plain files and
     * descends into other directories. close only sets a flag; after that, both hasNext and next
     * throw IllegalStateException.
     */
    @Override
    public CloseableIterator<UUID> iterateUuids() {
        return new CloseableIterator<UUID>() {

            final File rootDir = DataFiles.statsDir;
            final Stack<FileFrame> dirStack = new Stack<>();

            UUID nextUuid;
            boolean closed, exhausted;

            @Override
            public void close() {
                this.closed = true;
            }

            @Override
            public boolean hasNext() {
                if (this.closed)
                    throw new IllegalStateException("Iterator has been closed");
                // A UUID found by an earlier hasNext call is kept until next consumes it, so
                // repeated hasNext calls do not advance the walk.
                if (this.nextUuid != null)
                    return true;
                if (this.exhausted)
                    return false;

                if (this.dirStack.isEmpty()) {
                    if (!this.rootDir.exists() || !this.rootDir.isDirectory())
                        return false;

                    final File[] files = this.rootDir.listFiles();
                    if (files == null)
                        return false;

                    this.dirStack.add(new FileFrame(files));
                }

                while (!this.dirStack.isEmpty()) {
                    final FileFrame frame = this.dirStack.peek();
                    // A finished frame is popped, and the parent frame resumes at its saved index.
                    if (frame.index >= frame.files.length) {
                        this.dirStack.pop();
                        continue;
                    }
                    final File file = frame.files[frame.index++];
                    if (!file.isDirectory())
                        continue;

                    if (NumberFormatter.isUuid(file.getName())) {
                        this.nextUuid = UUID.fromString(file.getName());
                        return true;
                    }

                    // listFiles returns null for unreadable directories; such a directory is
                    // skipped instead of failing the walk.
                    final File[] files = file.listFiles();
                    if (files != null)
                        this.dirStack.add(new FileFrame(files));
                }

                this.exhausted = true;
                return false;
            }

            @Override
            public UUID next() {
                if (this.closed)
                    throw new IllegalStateException("Iterator has been closed");
                if (this.exhausted)
                    throw new NoSuchElementException();
                // next may be called without hasNext; in that case it runs the search itself and
                // throws NoSuchElementException when nothing remains.
                if (this.nextUuid == null && !this.hasNext())
                    throw new NoSuchElementException();

                final UUID uuid = this.nextUuid;
                this.nextUuid = null;
                return uuid;
            }

            class FileFrame {

                final File[] files;
                int index;

                FileFrame(final File[] files) {
                    this.files = files;
                }
            }
        };
    }

    /**
     * An index failure is printed and reported as 0, the same value an empty index gives.
     */
    @Override
    public void fetchCount(final Consumer<Integer> callback) {
        this.runOnConnector(() -> {
            int count = 0;

            try {
                count = this.connector.indexDb.countPlayers();
            } catch (final Exception e) {
                e.printStackTrace();
            }

            callback.accept(count);
        });
    }

    @Override
    public void fetchUuidByName(final String username, final Consumer<Optional<UUID>> callback) {
        this.runOnConnector(() -> {
            UUID uuid = null;

            try {
                uuid = this.connector.indexDb.getUuidByUsername(username);
            } catch (final Exception e) {
                e.printStackTrace();
            }

            callback.accept(Optional.ofNullable(uuid));
        });
    }

    @Override
    public void removePlayer(final UUID uuid) {

    }

    @Override
    public void clearAll() {

    }

    @Override
    public void setServerName(final String serverName) {

    }

    /**
     * deletePlayerFiles catches its own exceptions, so the callback receives true unless an Error
     * escapes.
     */
    @Override
    public void purgePlayer(final UUID uuid, final boolean cache, final boolean data, final boolean legacyStats, @Nullable final Consumer<Boolean> callback) {
        this.runOnConnector(() -> {
            boolean success = false;

            try {
                this.deletePlayerFiles(uuid, cache, data, legacyStats, true, null);
                success = true;
            } finally {
                if (callback != null)
                    callback.accept(success);
            }
        });
    }

    /**
     * Deletes files for every UUID folder without touching the index per player, then adjusts the
     * index once. When cache is set it clears all stats or only the named stat sets, and when
     * legacyStats is set it clears the stored infos. Only an IOException reaching this level is
     * caught; any other exception still runs the callback with false before it propagates.
     */
    @Override
    public void purgeAll(final boolean cache, final boolean data, final boolean legacyStats, @Nullable final Set<String> statSets, @Nullable final Consumer<Boolean> callback) {
        this.runOnConnector(() -> {
            boolean success = false;

            try {
                try (final CloseableIterator<UUID> iterator = this.iterateUuids()) {

                    while (iterator.hasNext()) {
                        final UUID uuid = iterator.next();

                        this.deletePlayerFiles(uuid, cache, data, legacyStats, false, statSets);
                    }
                }

                if (cache) {
                    if (statSets == null)
                        this.connector.indexDb.clearAll();
                    else
                        this.connector.indexDb.deleteStatSets(statSets);
                }

                if (legacyStats)
                    this.connector.indexDb.clearInfo();

                success = true;
            } catch (final IOException e) {
                e.printStackTrace();
            } finally {
                if (callback != null)
                    callback.accept(success);
            }
        });
    }

    /**
     * Without filterStatSets the whole cache file is removed. With it, only the named stat sets
     * are dropped, and the file is rewritten, or deleted if nothing remains. Every exception is
     * printed and swallowed here.
     */
    private void deletePlayerFiles(
            final UUID uuid,
            final boolean cache,
            final boolean data,
            final boolean legacyStats,
            final boolean updateDb,
            @Nullable final Set<String> filterStatSets
    ) {
        try {
            if (cache) {
                final File file = getStatsFile(uuid, false);

                if (filterStatSets == null)
                    IOUtil.deleteRecursively(file);
                else if (file.exists()) {
                    final PlayerStats2 stats = this.connector.getCacheStore().readPlayerCache(file, uuid);

                    // For example, with sets {a, b} and stored keys {a, c}, only c remains and the
                    // file is rewritten through writePlayerCache, which also saves to the index.
                    // If only a was stored, the file is deleted.
                    filterStatSets.forEach(key -> stats.getValues().keySet().remove(key));

                    if (stats.getValues().keySet().isEmpty())
                        IOUtil.deleteRecursively(file);  // no keys left
                    else
                        this.connector.getCacheStore().writePlayerCache(stats);
                }
            }

            if (data)
                IOUtil.deleteRecursively(getPropertiesFile(uuid, false));

            if (legacyStats)
                IOUtil.deleteRecursively(getLegacyFile(uuid));

            // remove the player's folder once it is empty
            final File playerFolder = ConfigUtil.getPlayerDataFolder(uuid, false);
            // Runs after all deletions, so a folder this call emptied is removed; a folder that
            // still holds anything is kept.
            if (playerFolder.exists() && playerFolder.list().length == 0)
                playerFolder.delete();


            // Bulk purges pass false here and fix the index afterwards in one step.
            if (!updateDb)
                return;

            if (filterStatSets != null)
                throw new IllegalArgumentException("Unsupported operation");

            if (cache)
                this.connector.indexDb.deleteStats(uuid);

            if (legacyStats)
                this.connector.indexDb.deleteInfo(uuid);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
