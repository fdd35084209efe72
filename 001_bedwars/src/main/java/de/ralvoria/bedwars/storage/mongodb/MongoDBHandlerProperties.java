/*
 * Loads and saves each player's properties as the properties subdocument of their player-data
 * document, wrapped in a LeaderboardEntry. Loading takes the shared lock through acquireLock and
 * marks the entry read-only when that flag is false. Saving rewrites the whole subdocument with
 * upsert, either for one entry or as one bulk write. Database work runs through runOnConnector,
 * errors are printed, and callbacks run whether or not the operation succeeded.
 */
package de.ralvoria.bedwars.storage.mongodb;

import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.LeaderboardEntry;
import de.ralvoria.bedwars.StorageHandlers;
import de.ralvoria.bedwars.DataLoadCallback;
import de.ralvoria.bedwars.libraries.com.mongodb.BasicDBObject;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Filters;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.UpdateOneModel;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.UpdateOptions;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Updates;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.WriteModel;
import de.ralvoria.bedwars.libraries.org.bson.Document;
import de.ralvoria.bedwars.libraries.org.bson.conversions.Bson;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

class MongoDBHandlerProperties extends AbstractMongoDBHandler implements StorageHandlers.DataStoreApi {

    MongoDBHandlerProperties(final MongoDBStorage storage) {
        super(storage);
    }

    @Override
    public void loadProperties(final UUID player, final DataLoadCallback<LeaderboardEntry> callback) {
        // online comes from acquireLock and decides both the entry's read-only flag and the second
        // callback argument.
        acquireLock(player, online -> {
            LeaderboardEntry properties = null;
            boolean failed = false;

            try {
                final Document doc = getCollection()
                        .find(Filters.eq("uuid", player.toString()))
                        .first();

                // With no stored document the finally block still runs, so the callback gets null
                // properties.
                if (doc == null)
                    return;

                properties = parseProperties(doc, player, !online);
            } catch (final Throwable t) {
                t.printStackTrace();
                failed = true;
            } finally {
                // A thrown lookup or parse leaves properties null and passes true. An offline
                // player also gets true, even when the entry loaded.
                callback.onDataLoad(properties, failed || !online);
            }
        });
    }

    /**
     * With a null player, the uuid is read from the document itself.
     */
    LeaderboardEntry parseProperties(final Document doc, @Nullable UUID player, final boolean readOnly) {
        if (player == null)
            player = UUID.fromString(doc.getString("uuid"));

        final Document propsDoc = doc.get("properties", Document.class);
        final LeaderboardEntry entry = new LeaderboardEntry(player, readOnly);

        if (propsDoc == null)
            return entry;

        // Each key is replayed with cause INITIALIZATION. Values are read as strings, so a
        // non-string value throws and loadProperties reports a failure.
        for (final String key : propsDoc.keySet())
            entry.set(key, propsDoc.getString(key), AttributeChangeCause.INITIALIZATION);

        return entry;
    }

    @Override
    public void saveProperties(final LeaderboardEntry entry, @Nullable final Runnable callback) {
        runOnConnector(() -> {
            try {
                // Writes every stored key with the value entry.get(key).get() returns. Updates.set
                // replaces the whole properties field, so keys not in getStoredKeys are removed,
                // and upsert creates a missing player document.
                final Bson update = Updates.combine(entry.getStoredKeys().stream()
                        .map(key -> new BasicDBObject(key, entry.get(key).get()))
                        .collect(Collectors.toList()));

                getCollection().updateOne(
                        Filters.eq("uuid", entry.getPlayerUUID().toString()),
                        Updates.set("properties", update),
                        new UpdateOptions().upsert(true)
                );
            } catch (final Throwable t) {
                t.printStackTrace();
            } finally {
                if (callback != null)
                    callback.run();
            }
        });
    }

    @Override
    public void savePropertiesBatch(final Collection<LeaderboardEntry> entries, @Nullable final Runnable callback) {
        // An empty batch calls back at once on the caller's thread and skips bulkWrite, which the
        // driver rejects for an empty list.
        if (entries.isEmpty()) {
            if (callback != null)
                callback.run();
            return;
        }

        runOnConnector(() -> {
            try {
                final List<WriteModel<Document>> writes = entries.stream()
                        .map(entry -> {
                            final Bson update = Updates.combine(entry.getStoredKeys().stream()
                                    .map(key -> new BasicDBObject(key, entry.get(key).get()))
                                    .collect(Collectors.toList()));

                            // The cast lets the stream collect into a List of WriteModel for
                            // bulkWrite. Each model upserts one player's properties.
                            return (WriteModel<Document>) new UpdateOneModel<Document>(
                                    Filters.eq("uuid", entry.getPlayerUUID().toString()),
                                    Updates.set("properties", update),
                                    new UpdateOptions().upsert(true)
                            );
                        })
                        .collect(Collectors.toList());

                // write everything
                getCollection().bulkWrite(writes);
            } catch (final Throwable t) {
                t.printStackTrace();
            } finally {
                // Runs on failure too, so the callback doesn't signal whether anything was saved.
                if (callback != null)
                    callback.run();
            }
        });
    }
}
