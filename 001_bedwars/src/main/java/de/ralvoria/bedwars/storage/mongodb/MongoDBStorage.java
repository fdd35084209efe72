/*
 * Wraps one MongoDB client and database for the storage layer and hands out four handlers that
 * share the playerDataCollection field. construct builds the client from StorageInfo settings.
 * configure(false) then opens the "playerData" collection and sets up its indexes, while
 * configure(true) only pings the server. disconnect closes the client once, and the closed flag
 * then blocks reconfiguration and makes isConnected false. The handlers need configure(false) to
 * have run first, because until then playerDataCollection is null.
 */
package de.ralvoria.bedwars.storage.mongodb;

import de.ralvoria.bedwars.MBedwars;
import de.ralvoria.bedwars.Storage;
import de.ralvoria.bedwars.StorageHandlers;
import de.ralvoria.bedwars.StorageInfo;
import de.ralvoria.bedwars.libraries.com.mongodb.BasicDBObject;
import de.ralvoria.bedwars.libraries.com.mongodb.ConnectionString;
import de.ralvoria.bedwars.libraries.com.mongodb.MongoClientSettings;
import de.ralvoria.bedwars.libraries.com.mongodb.MongoCredential;
import de.ralvoria.bedwars.libraries.com.mongodb.client.MongoClient;
import de.ralvoria.bedwars.libraries.com.mongodb.client.MongoClients;
import de.ralvoria.bedwars.libraries.com.mongodb.client.MongoCollection;
import de.ralvoria.bedwars.libraries.com.mongodb.client.MongoDatabase;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.IndexOptions;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Indexes;
import de.ralvoria.bedwars.libraries.org.bson.Document;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.libraries.org.slf4j.LoggerFactory;
import de.ralvoria.bedwars.ReflectionUtil;

import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.SneakyThrows;

public class MongoDBStorage extends Storage {

	private final MongoClient client;
	private final MongoDatabase database;

	private boolean closed = false;

	// variables for this storage type
	MongoCollection<Document> playerDataCollection;

	// storage API handlers
	@Getter private final MongoDBHandlerGeneric genericHandler;
	/**
	 * Field initializers run before the constructor body, so these three handlers are built before
	 * client and database are assigned. The generic handler is built afterwards.
	 */
	@Getter private final MongoDBHandlerStats statsHandler = new MongoDBHandlerStats(this);
	@Getter private final MongoDBHandlerAchievements achievementsHandler = new MongoDBHandlerAchievements(this);
	@Getter private final MongoDBHandlerProperties propertiesHandler = new MongoDBHandlerProperties(this);

	/**
	 * keyPrefix is passed only to the generic handler.
	 */
	public MongoDBStorage(MongoClient client, String databaseName, @Nullable String keyPrefix){
		this.client = client;
		this.database = client.getDatabase(databaseName);

		this.genericHandler = new MongoDBHandlerGeneric(this, keyPrefix);
	}

	@Override
	public StorageType getBackend(){
		return StorageType.MONGO_DB;
	}

	@Override
	public boolean configure(boolean testConnection){
		// A closed client cannot be reused, so initialization is refused after disconnect() closed it.
		if(this.closed)
			return false;

		// The ping round trip confirms that the server can be reached and the database accessed,
		// without touching any collection.
		if(testConnection){
			this.database.runCommand(new BasicDBObject("ping", "1"));
		}else{
			// initialize
			this.playerDataCollection = this.database.getCollection("playerData");

			// create indexes
			this.playerDataCollection.createIndex(
					Indexes.ascending("uuid"),
					new IndexOptions().unique(true));
			// The unique uuid index ensures that the stats handler's upserts by uuid can never
			// create two documents for one player.
			this.playerDataCollection.createIndex(
					Indexes.ascending("lockedByServer"));
			// Serves the stats handler's username lookups, which filter on this property.
			this.playerDataCollection.createIndex(
					Indexes.ascending("properties.bedwars:username"));

			// remove old indexes
			try{
				// Drops wildcard indexes over the stats, achievements and properties subdocuments.
				// Any exception, such as an index that is already absent, is swallowed.
				playerDataCollection.dropIndex(Indexes.ascending("stats.$**"));
				playerDataCollection.dropIndex(Indexes.ascending("earned-achievements.$**"));
				playerDataCollection.dropIndex(Indexes.ascending("properties.$**"));
			}catch(Exception e){}
		}

		return true;
	}

	@Override
	public boolean disconnect(){
		// The client is closed at most once. A second call returns false.
		if(this.closed)
			return false;

		this.client.close();
		this.closed = true;
		return true;
	}

	@Override
	public boolean isConnected(){
		// Connected only after a non-test configure and before disconnect() closed it.
		return ! this.closed && this.playerDataCollection != null;
	}

	// just set up variables and such, and then in the initialize() method it'll be initialized properly
	@SneakyThrows
	static MongoDBStorage construct(final StorageInfo settings, final @Nullable String keyPrefix){
		// try to disable the warning about no suitable logger found
		ReflectionUtil.findField(LoggerFactory.class, "INITIALIZATION_STATE")
				.set(null, ReflectionUtil.getFieldValue(LoggerFactory.class, "NOP_FALLBACK_INITIALIZATION", null));

		// Host and port are joined into a plain connection string. Connecting, reading and server
		// selection each give up after 10 seconds, and SSL follows the settings.
		MongoClientSettings.Builder builder = MongoClientSettings.builder()
				.applyToSslSettings(b -> b.enabled(settings.isUseSSL()))
				.applyConnectionString(new ConnectionString("mongodb://" + settings.getHost() + ":" + settings.getPort()))
				.applyToSocketSettings(b -> b
						.connectTimeout(10, TimeUnit.SECONDS)
						.readTimeout(10, TimeUnit.SECONDS))
				.applyToClusterSettings(b -> b
						.serverSelectionTimeout(10, TimeUnit.SECONDS))
				.applicationName("MBedwars v" + MBedwars.getVersion());

		// Credentials are attached only when authentication is enabled, with the auth database as
		// the credential source.
		if(settings.isAuthenticate())
			builder.credential(MongoCredential.createCredential(settings.getUsername(), settings.getAuthDatabase(), settings.getPassword().toCharArray()));

		// construct the class
		return new MongoDBStorage(
				MongoClients.create(builder.build()),
				settings.getDatabase(),
				keyPrefix);
	}

	/**
	 * The storage API accessors simply return the matching handler fields.
	 */
	@Override
	public StorageHandlers.GenericHandler getPlayerDataStorage(){
		return getGenericHandler();
	}

	@Override
	public StorageHandlers.DataStoreApi getPropertiesStorage(){
		return getPropertiesHandler();
	}

	@Override
	public StorageHandlers.AchievementsHandler getAchievementStorage(){
		return getAchievementsHandler();
	}

	@Override
	public StorageHandlers.CacheStoreApi getStatsStorage(){
		return getStatsHandler();
	}
}
