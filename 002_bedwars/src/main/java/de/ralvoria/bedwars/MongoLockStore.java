/*
 * Keeps per-player lock flags and runs bulk maintenance on the shared player collection. The lock
 * state lives in an "isLocked" field of each player's document and is reached through a
 * RemoteCache. The anonymous subclass of that cache reads the flag, sets or removes it, and treats
 * a lock as valid while the player is online on this server. Besides locks, the class streams
 * every stored UUID through a closeable iterator, counts documents, clears all locks once a tag is
 * set, and unsets the stats, achievements or properties fields for one player or for all. Work is
 * handed to runAsync, and failures are printed instead of thrown.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.mongodb.client.MongoCursor;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Filters;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Projections;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Updates;
import de.ralvoria.bedwars.libraries.org.bson.Document;
import de.ralvoria.bedwars.libraries.org.bson.conversions.Bson;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CloseableIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

class MongoLockStore extends MongoPlayerStore implements StorageHandler.LockStore {

    /**
     * Shared lock cache for this store. setServerName gives it the tag that flushAll checks.
     */
    final RemoteCache<UUID> lockCache;

    MongoLockStore(final MongoStorage connector) {
        super(connector);

        this.lockCache = createLockCache();
    }


    private RemoteCache<UUID> createLockCache() {
        // The cache receives runAsync to schedule its work.
        return new RemoteCache<UUID>(this::runAsync) {
            @Override
            protected boolean isStillValid(final UUID owner) {
                // A lock stays valid only while Bukkit still finds the owner as an online player
                // on this server.
                return Bukkit.getPlayer(owner) != null;
            }

            @Override
            protected boolean isLocked(final UUID owner) {
                try {
                    final Document doc = getCollection().find(Filters.eq("uuid", owner.toString())).first();

                    // A missing document or a missing field counts as unlocked.
                    return doc != null ? doc.getBoolean("isLocked", false) : false;
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // Reached only when the lookup threw, so an unreadable state is reported as
                // locked.
                return true;
            }

            @Override
            protected void setActive(final UUID key, final boolean isLocked) {
                try {
                    getCollection().updateOne(
                            Filters.eq("uuid", key.toString()),
                            (isLocked ? Updates.set("isLocked", true) : Updates.unset("isLocked")),
                            new de.ralvoria.bedwars.libraries.com.mongodb.client.model.UpdateOptions().upsert(true));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
    }

    @Override
    public CloseableIterator<UUID> iterateUuids() {
        // Projects only "uuid", so the cursor carries no other fields. The caller must close the
        // iterator to release the cursor.
        final MongoCursor<Document> cursor = getCollection()
                .find()
                .projection(Projections.include("uuid"))
                .iterator();

        return new CloseableIterator<UUID>() {
            // pending holds one UUID that hasNext has already parsed but not yet returned, so
            // repeated hasNext calls don't advance the cursor.
            UUID pending = null;
            boolean closed = false;

            @Override
            public void close() throws IOException {
                cursor.close();

                closed = true;
            }

            @Override
            public boolean hasNext() {
                if (closed)
                    throw new IllegalStateException("Iterator has been closed");

                if (pending != null)
                    return true;

                while (cursor.hasNext()) {
                    try {
                        // A document whose uuid is missing or malformed makes fromString throw.
                        // That document is logged and skipped, and the loop moves on to the next
                        // one.
                        pending = UUID.fromString(cursor.next().getString("uuid"));

                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return false;
            }

            public UUID nextUuid() {
                if (closed)
                    throw new IllegalStateException("Iterator has been closed");

                // Calling next without calling hasNext first still works, because hasNext either
                // fills pending or reports the end.
                if (pending == null) {
                    if (!hasNext())
                        throw new NoSuchElementException();
                }

                final UUID next = pending;
                pending = null;

                return next;
            }

            @Override
            public UUID next() {
                return nextUuid();
            }
        };
    }

    @Override
    public void countPlayers(final Consumer<Integer> consumer) {
        runAsync(() -> {
            int count = 0;

            try {
                // The estimate is cast to int. On failure the consumer still receives 0.
                count = (int) getCollection().estimatedDocumentCount();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (consumer != null)
                    consumer.accept(count);
            }
        });
    }

    @Override
    public void deletePlayer(final UUID playerUUID) {
        runAsync(() -> {
            // Only cancels the player's entry in the lock cache; the stored document is not
            // removed here.
            lockCache.cancel(playerUUID);
        });
    }

    @Override
    public void flushAll() {
        // Nothing is cleared until a tag has been set through setServerName.
        final String tag = this.lockCache.getTag();

        if (tag == null)
            return;

        runAsync(() -> {
            try {
                // An empty filter matches every document, so each stored lock flag is removed.
                getCollection().updateMany(
                        new Document(),
                        Updates.unset("isLocked"));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Override
    public void setServerName(String tag) {
        lockCache.setTag(tag);
    }

    @Override
    public void purgePlayer(UUID uuid, boolean wipeStats, boolean wipeAchievements, boolean wipeProperties, @Nullable Consumer<Boolean> callback) {
        runAsync(() -> {
            boolean result = false;

            try {
                final List<Bson> updates = new ArrayList<>(3);

                if (wipeStats)
                    updates.add(Updates.unset("stats"));
                if (wipeAchievements)
                    updates.add(Updates.unset("earned-achievements"));
                if (wipeProperties)
                    updates.add(Updates.unset("properties"));

                // When no wipe flag is set, no write is made but the result is still true. A
                // missing document is not an error either, since there is no upsert. So false
                // means only that an exception occurred.
                if (!updates.isEmpty()) {
                    getCollection().updateOne(
                            Filters.eq("uuid", uuid.toString()),
                            Updates.combine(updates));
                }

                result = true;
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (callback != null)
                    callback.accept(result);
            }
        });
    }

    @Override
    public void purgeAll(boolean wipeStats, boolean wipeAchievements, boolean wipeProperties, @Nullable Consumer<Boolean> callback) {
        runAsync(() -> {
            boolean result = false;

            try {
                final List<Bson> updates = new ArrayList<>(3);

                if (wipeStats)
                    updates.add(Updates.unset("stats"));
                if (wipeAchievements)
                    updates.add(Updates.unset("earned-achievements"));
                if (wipeProperties)
                    updates.add(Updates.unset("properties"));

                // Applies the same unset list as purgePlayer to all documents, through an empty
                // filter.
                if (!updates.isEmpty()) {
                    getCollection().updateMany(
                            Filters.empty(),
                            Updates.combine(updates));
                }

                result = true;
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (callback != null)
                    callback.accept(result);
            }
        });
    }
}
