/*
 * Handles per-player locking, uuid iteration, counting, name lookup, lock cleanup and purges on
 * the player-data collection. A lock lives in each player document as a lockedByServer field
 * holding the owning server's name. The LockManager built here reads and writes that field, and
 * the other handlers reach it through the lockManager field. Most methods queue their work with
 * runOnConnector and report through a callback, printing errors instead of throwing. iterateUuids
 * and setServerName run on the calling thread.
 */
package de.ralvoria.bedwars.storage.mongodb;

import de.ralvoria.bedwars.StorageHandlers;
import de.ralvoria.bedwars.libraries.com.mongodb.client.MongoCursor;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Filters;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Projections;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.UpdateOptions;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Updates;
import de.ralvoria.bedwars.libraries.org.bson.Document;
import de.ralvoria.bedwars.libraries.org.bson.conversions.Bson;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.LockManager;
import de.ralvoria.bedwars.tools.CloseableIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

class MongoDBHandlerGeneric extends AbstractMongoDBHandler implements StorageHandlers.GenericHandler {

    /**
     * Built once in the constructor. AbstractMongoDBHandler.getLockManager reads it through the
     * storage, so loads in the other handlers share these locks.
     */
    final LockManager<UUID> lockManager;

    MongoDBHandlerGeneric(final MongoDBStorage storage,
                          @Nullable final String serverName) {
        super(storage);

        this.lockManager = createLockManager(serverName);
    }

    private LockManager<UUID> createLockManager(@Nullable String serverName) {
        if (serverName == null)
            serverName = LockManager.getDefaultServerName();

        // A null server name falls back to LockManager.getDefaultServerName(). The anonymous
        // subclass backs each lock check and change with the player document.
        return new LockManager<UUID>(this::runOnConnector, serverName) {

            @Override
            protected boolean isLockedByOtherServer(final UUID player) {
                try {
                    final Document doc = MongoDBHandlerGeneric.this.getCollection()
                            .find(Filters.eq("uuid", player.toString()))
                            .first();

                    if (doc == null) // the player doesn't exist
                        return false;

                    final String lockServer = doc.getString("lockedByServer");

                    // A missing field means unlocked, and a lock held under this server's own name
                    // does not count. For example, lockedByServer "lobby-1" read by a server named
                    // "lobby-2" returns true.
                    return lockServer != null
                            && !lockServer.equals(getServerName());
                } catch (final Throwable t) {
                    t.printStackTrace();
                    // A failed lookup reports the player as locked by another server.
                    return true;
                }
            }

            // locked true writes this server's name into lockedByServer, and false removes the
            // field. Upsert lets a lock create a document for a player with no data yet. Errors
            // are only printed.
            @Override
            protected void setLocked(final UUID player, final boolean locked) {
                try {
                    MongoDBHandlerGeneric.this.getCollection()
                            .updateOne(
                                    Filters.eq("uuid", player.toString()),
                                    locked ?
                                            Updates.set("lockedByServer", getServerName())
                                            : Updates.unset("lockedByServer"),
                                    new UpdateOptions().upsert(true)
                            );
                } catch (final Throwable t) {
                    t.printStackTrace();
                }
            }

            @Override
            protected boolean isOnline(final UUID player) {
                // Online means present on this Bukkit server, the same test acquireLock uses.
                return Bukkit.getPlayer(player) != null;
            }
        };
    }

    @Override
    public CloseableIterator<UUID> iterateUuids() {
        // The query runs at once on the calling thread and fetches only the uuid field. The
        // returned iterator owns the cursor, so callers must close it.
        final MongoCursor<Document> cursor = getCollection().find()
                .projection(Projections.include("uuid"))
                .iterator();

        return new CloseableIterator<UUID>() {
            // nextUuid buffers one parsed value between hasNext and next, so repeated hasNext
            // calls don't advance the cursor.
            UUID nextUuid = null;
            boolean closed = false;

            @Override
            public void close() {
                cursor.close();
                closed = true;
            }

            @Override
            public boolean hasNext() {
                if (closed)
                    throw new IllegalStateException("Iterator has been closed");

                if (nextUuid != null)
                    return true;

                // Documents whose uuid is absent or unparsable are printed and skipped, so one bad
                // record doesn't end the iteration. For example, cursor values "x" and then a
                // valid uuid yield only the valid one.
                while (cursor.hasNext()) {
                    try {
                        nextUuid = UUID.fromString(cursor.next().getString("uuid"));
                        return true;
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                }

                return false;
            }

            public UUID takeNext() {
                if (closed)
                    throw new IllegalStateException("Iterator has been closed");

                // With no buffered value, hasNext is asked to fill one. NoSuchElementException is
                // thrown once the cursor is exhausted.
                if (nextUuid == null && !hasNext())
                    throw new NoSuchElementException();

                final UUID next = nextUuid;
                // Clearing the buffer makes the following hasNext read a fresh document.
                nextUuid = null;
                return next;
            }

            @Override
            public UUID next() {
                return takeNext();
            }
        };
    }

    @Override
    public void fetchCount(final Consumer<Integer> callback) {
        runOnConnector(() -> {
            int count = 0;

            try {
                // The estimate is cast to int. On error the callback still gets 0, which looks the
                // same as an empty collection.
                count = (int) getCollection().estimatedDocumentCount();
            } catch (final Throwable t) {
                t.printStackTrace();
            } finally {
                if (callback != null)
                    callback.accept(count);
            }
        });
    }

    @Override
    public void fetchUuidByName(final String name, final Consumer<Optional<UUID>> callback) {
        runOnConnector(() -> {
            UUID uuid = null;

            try {
                // Looks the name up under the bedwars:username key of the properties subdocument.
                // If several documents match, the first one returned wins.
                final Document doc = getCollection()
                        .find(Filters.eq("properties.bedwars:username", name))
                        .projection(Projections.fields(Projections.include("uuid")))
                        .first();

                if (doc == null)
                    return;

                uuid = UUID.fromString(doc.getString("uuid"));
            } catch (final Throwable t) {
                t.printStackTrace();
            } finally {
                // No match, a bad uuid and a query error all give Optional.empty().
                callback.accept(Optional.ofNullable(uuid));
            }
        });
    }

    @Override
    public void removePlayer(final UUID player) {
        // Only releases the lock, and the player's stored data is left as is.
        runOnConnector(() -> lockManager.release(player));
    }

    @Override
    public void clearAll() {
        runOnConnector(() -> {
            try {
                // Unlocks only documents carrying this server's current name, so other servers'
                // locks stay in place.
                getCollection()
                        .updateMany(
                                Filters.eq("lockedByServer", lockManager.getServerName()),
                                Updates.unset("lockedByServer")
                        );
            } catch (final Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Override
    public void setServerName(final String name) {
        // Later lock writes, lock checks and clearAll use the new name.
        lockManager.setServerName(name);
    }

    @Override
    public void purgePlayer(final UUID player, final boolean resetStats, final boolean resetAchievements, final boolean resetProperties, @Nullable final Consumer<Boolean> callback) {
        runOnConnector(() -> {
            boolean success = false;

            try {
                // Each flag adds one unset, and combining them clears several subdocuments in a
                // single update.
                final List<Bson> updates = new ArrayList<>(3);

                if (resetStats)
                    updates.add(Updates.unset("stats"));
                if (resetAchievements)
                    updates.add(Updates.unset("earned-achievements"));
                if (resetProperties)
                    updates.add(Updates.unset("properties"));

                // There is no upsert here, so a player without a document stays absent. success is
                // still true in that case, and also when no flag is set.
                if (!updates.isEmpty()) {
                    getCollection()
                            .updateOne(
                                    Filters.eq("uuid", player.toString()),
                                    Updates.combine(updates)
                            );
                }

                success = true;
            } catch (final Throwable t) {
                t.printStackTrace();
            } finally {
                if (callback != null)
                    callback.accept(success);
            }
        });
    }

    @Override
    public void purgeAll(final boolean resetStats, final boolean resetAchievements, final boolean resetProperties, @Nullable final Set<String> statTypes, @Nullable final Consumer<Boolean> callback) {
        runOnConnector(() -> {
            boolean success = false;

            try {
                final List<Bson> updates = new ArrayList<>(3);

                // statTypes narrows the stat reset to the listed stats subfields. For example,
                // {"a","b"} unsets stats.a and stats.b, and an empty set resets no stats.
                if (resetStats) {
                    if (statTypes != null) {
                        for (final String statType : statTypes)
                            updates.add(Updates.unset("stats." + statType));
                    } else
                        updates.add(Updates.unset("stats"));
                }
                if (resetAchievements)
                    updates.add(Updates.unset("earned-achievements"));
                if (resetProperties)
                    updates.add(Updates.unset("properties"));

                if (!updates.isEmpty()) {
                    // Filters.empty() matches every document, so one call clears the chosen fields
                    // for all players.
                    getCollection()
                            .updateMany(
                                    Filters.empty(),
                                    Updates.combine(updates)
                            );
                }

                success = true;
            } catch (final Throwable t) {
                t.printStackTrace();
            } finally {
                if (callback != null)
                    callback.accept(success);
            }
        });
    }
}
