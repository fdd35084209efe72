/*
 * Loads and saves each player's properties as the "properties" sub-document of the player's
 * document, which is found by "uuid". Loading reads one document through checkOnline and copies
 * every stored string into a PlayerProperties, using the INITIALIZATION cause. Saving replaces the
 * whole sub-document with the values of the stored keys, either per player or in one bulk write.
 * parseProperties is also called from the stats store to read properties out of leaderboard
 * documents. Callbacks always run, with null data when nothing was found or a call failed.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.libraries.com.mongodb.BasicDBObject;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Filters;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.UpdateOneModel;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Updates;
import de.ralvoria.bedwars.libraries.org.bson.Document;
import de.ralvoria.bedwars.libraries.org.bson.conversions.Bson;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

class MongoPropertiesStore extends MongoPlayerStore implements StorageHandler.PropertiesStore {

    MongoPropertiesStore(final MongoStorage connector) {
        super(connector);
    }

    @Override
    public void loadProperties(final UUID playerUUID, final DataLoadCallback<PlayerProperties> callback) {
        // The loaded properties are marked offline exactly when checkOnline reports the player as
        // not online.
        checkOnline(playerUUID, online -> {
            PlayerProperties data = null;

            try {
                final Document doc = getCollection().find(Filters.eq("uuid", playerUUID.toString())).first();

                // The finally block still runs, so a player with no document gets null data.
                if (doc == null)
                    return;

                data = parseProperties(doc, playerUUID, !online);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                callback.onDataLoad(data, online);
            }
        });
    }

    /**
     * Not private, because MongoStatsStore calls it with a null UUID. In that case the UUID is
     * read from the document's "uuid" field.
     */
    PlayerProperties parseProperties(final Document doc, @Nullable UUID playerUUID, boolean isOffline) {
        if (playerUUID == null)
            playerUUID = UUID.fromString(doc.getString("uuid"));

        final Document json = doc.get("properties", Document.class);
        final PlayerProperties data = new PlayerProperties(playerUUID, isOffline);

        if (json == null)
            return data;

        for (String key : json.keySet())
            data.set(key, json.getString(key), AttributeChangeCause.INITIALIZATION);

        return data;
    }

    @Override
    public void saveProperties(final PlayerProperties properties, @Nullable final Runnable callback) {
        runAsync(() -> {
            try {
                // Only keys listed by getStoredKeys are written, and the set replaces the field,
                // so properties not in that list disappear from the document.
                final Bson map = Updates.combine(properties.getStoredKeys().stream()
                        .map(key -> new BasicDBObject(key, properties.get(key).get()))
                        .collect(Collectors.toList()));

                getCollection().updateOne(
                        Filters.eq("uuid", properties.getPlayerUUID().toString()),
                        Updates.set("properties", map),
                        new de.ralvoria.bedwars.libraries.com.mongodb.client.model.UpdateOptions().upsert(true));
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                // Runs even when the write failed.
                if (callback != null)
                    callback.run();
            }
        });
    }

    @Override
    public void saveAllProperties(final Collection<PlayerProperties> properties, @Nullable final Runnable callback) {
        // Empty input completes immediately without a database call, since bulkWrite needs at
        // least one request.
        if (properties.isEmpty()) {
            if (callback != null)
                callback.run();

            return;
        }

        runAsync(() -> {
            try {
                final List<UpdateOneModel<Document>> ops = properties.stream()
                        .map(p -> {
                            // Builds the same per-player field replacement as saveProperties,
                            // collected into one bulkWrite.
                            final Bson map = Updates.combine(p.getStoredKeys().stream()
                                    .map(key -> new BasicDBObject(key, p.get(key).get()))
                                    .collect(Collectors.toList()));

                            return new UpdateOneModel<Document>(
                                    Filters.eq("uuid", p.getPlayerUUID().toString()),
                                    Updates.set("properties", map),
                                    new de.ralvoria.bedwars.libraries.com.mongodb.client.model.UpdateOptions().upsert(true));
                        })
                        .collect(Collectors.toList());

                getCollection().bulkWrite(ops);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (callback != null)
                    callback.run();
            }
        });
    }
}
