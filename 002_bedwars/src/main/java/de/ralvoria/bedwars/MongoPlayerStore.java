/*
 * Reports through a callback whether a player's stored data should be treated as in use, using the
 * lock cache of the Mongo-backed storage. The consumer always runs through runAsync, never
 * directly on the calling thread.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.mongodb.client.MongoCollection;
import de.ralvoria.bedwars.libraries.org.bson.Document;

import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

class MongoPlayerStore extends StorageHandler<MongoStorage> {

	MongoPlayerStore(MongoStorage storage){
		super(storage);
	}

	MongoCollection<Document> getCollection(){
		return this.connector.collection;
	}
	
	RemoteCache<UUID> getLockCache(){
		return this.connector.getLockStore().lockCache;
	}
	
	/**
	 * A player not online on this server gets isInstantSyncActive(). An online player first waits
	 * for the lock cache request on their UUID to complete, and then gets true.
	 */
	void checkOnline(UUID player, Consumer<Boolean> consumer){
		if(Bukkit.getPlayer(player) == null){
			this.runAsync(() -> consumer.accept(this.isInstantSyncActive()));
			
		}else{
			this.getLockCache().request(player, () -> {
				this.runAsync(() -> consumer.accept(true));
			});
		}
	}
}
