/*
 * Base for the MongoDB player-data handlers: it gives them the player-data collection and the lock
 * manager owned by the generic handler. It also decides whether a load takes a lock before its
 * callback runs through runOnConnector.
 */
package de.ralvoria.bedwars.storage.mongodb;

import de.ralvoria.bedwars.StorageHandlers;
import de.ralvoria.bedwars.libraries.com.mongodb.client.MongoCollection;
import de.ralvoria.bedwars.libraries.org.bson.Document;
import de.ralvoria.bedwars.LockManager;

import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

class AbstractMongoDBHandler extends StorageHandlers<MongoDBStorage> {

    AbstractMongoDBHandler(final MongoDBStorage storage) {
        super(storage);
    }

    MongoCollection<Document> getCollection() {
        return connector.playerDataCollection;
    }

    LockManager<UUID> getLockManager() {
        return connector.getGenericHandler().lockManager;
    }

    /**
     * Players absent from this server are not locked, and their flag is isInstantSyncActive().
     * Online players are locked first and then get true.
     */
    void acquireLock(final UUID player, final Consumer<Boolean> callback) {
        // the player is not on this server
        if (Bukkit.getPlayer(player) == null)
            runOnConnector(() -> callback.accept(this.isInstantSyncActive()));
        else
            getLockManager().lock(player, () -> runOnConnector(() -> callback.accept(true)));
    }
}
