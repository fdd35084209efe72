/*
 * Wraps one MongoDB client and one database and hands out four player stores that all share this
 * instance. The static create builds the client from a connection config, with optional SSL and
 * credentials and 10-second connect, read and server-selection timeouts. connect(true) only pings
 * the database, while connect(false) opens the "playerData" collection and ensures its indexes.
 * After disconnect() closes the client, every later connect call returns false and isConnected
 * stays false. The StorageHandler accessors return the concrete stores.
 */
package de.ralvoria.bedwars;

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
import de.ralvoria.bedwars.libraries.com.mongodb.connection.ClusterSettings;
import de.ralvoria.bedwars.libraries.com.mongodb.connection.SocketSettings;
import de.ralvoria.bedwars.libraries.com.mongodb.connection.SslSettings;
import de.ralvoria.bedwars.libraries.org.bson.Document;

import java.util.concurrent.TimeUnit;

public class MongoStorage extends AbstractStorage {

	private final MongoClient client;
	private final MongoDatabase database;
	/**
	 * Set only by disconnect() and never reset, so a closed instance cannot be connected again.
	 */
	private boolean closed = false;

	/**
	 * Stays null until connect(false) succeeds, so isConnected() reports false before then and
	 * after a test-only initialization.
	 */
	MongoCollection<Document> collection;

	private final MongoLockStore lockStore;
	private final MongoStatsStore statsStore;
	private final MongoAchievementStore achievementsStore;
	private final MongoPropertiesStore propertiesStore;

	/**
	 * Each store is handed this instance before client and database are assigned, so anything a
	 * store reads from it during its own construction would still be null.
	 */
	public MongoStorage(MongoClient client, String databaseName) {
		this.lockStore = new MongoLockStore(this);
		this.statsStore = new MongoStatsStore(this);
		this.achievementsStore = new MongoAchievementStore(this);
		this.propertiesStore = new MongoPropertiesStore(this);

		this.client = client;
		this.database = client.getDatabase(databaseName);
	}

	@Override
	public StorageCategory getType() {
		return StorageCategory.MONGO_DB;
	}

	@Override
	public boolean connect(boolean test) throws Throwable {
		// A closed client cannot be reused, so initialization after disconnect() closed
		// it is refused rather than attempted.
		if (this.closed)
			return false;

		if (test) {
			// The ping only proves the server answers. collection stays unset, so isConnected()
			// still reports false afterwards.
			this.database.runCommand(new BasicDBObject("ping", "1"));
			return true;
		}

		this.collection = this.database.getCollection("playerData");

		// The unique index allows at most one document per uuid. The "$**" wildcard indexes cover
		// every field path under the stats, earned-achievements and properties subdocuments, so
		// queries on any single key can use an index.
		this.collection.createIndex(Indexes.ascending("uuid"), new IndexOptions().unique(true));
		this.collection.createIndex(Indexes.ascending("stats.$**"));
		this.collection.createIndex(Indexes.ascending("earned-achievements.$**"));
		this.collection.createIndex(Indexes.ascending("properties.$**"));
		return true;
	}

	@Override
	public boolean disconnect() {
		// A second call does nothing and returns false, so the client is closed exactly once.
		if (this.closed)
			return false;

		this.client.close();
		this.closed = true;
		return true;
	}

	@Override
	public boolean isConnected() {
		return !this.closed && this.collection != null;
	}

	/**
	 * The connection string carries only host and port. The credential uses the configured
	 * database as its authentication source, and the same database is the one opened for data.
	 */
	static MongoStorage create(ConnectionConfig cconf) throws Exception {
		final MongoClientSettings.Builder builder = MongoClientSettings.builder()
			.applyToSslSettings(settings -> settings.enabled(cconf.isUseSsl()))
			.applyConnectionString(new ConnectionString("mongodb://" + cconf.getHost() + ":" + cconf.getPort()))
			.applyToSocketSettings(settings -> settings
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(10, TimeUnit.SECONDS))
			.applyToClusterSettings(settings -> settings.serverSelectionTimeout(10, TimeUnit.SECONDS))
			.applicationName("MBedwars v" + MBedwars.getVersion());

		// getPassword() must be non-null whenever authentication is enabled, because toCharArray
		// is called on it directly.
		if (cconf.isAuthenticate())
			builder.credential(MongoCredential.createCredential(cconf.getUsername(), cconf.getDatabase(), cconf.getPassword().toCharArray()));

		return new MongoStorage(MongoClients.create(builder.build()), cconf.getDatabase());
	}

	public MongoLockStore getLockStore() {
		return this.lockStore;
	}

	public MongoStatsStore getStatsStore() {
		return this.statsStore;
	}

	public MongoAchievementStore getAchievementsStore() {
		return this.achievementsStore;
	}

	public MongoPropertiesStore getPropertiesStore() {
		return this.propertiesStore;
	}
	
	/**
	 * Maps the generic StorageHandler roles onto the concrete stores: management goes to the lock
	 * store and player data to the achievements store.
	 */
	@Override
	public StorageHandler.LockStore getManagement() {
		return this.getLockStore();
	}
	
	@Override
	public StorageHandler.PropertiesStore getPlayerProperties() {
		return this.getPropertiesStore();
	}
	
	@Override
	public StorageHandler.AchievementStore getPlayerData() {
		return this.getAchievementsStore();
	}
	
	@Override
	public StorageHandler.StatsStore getPlayerStats() {
		return this.getStatsStore();
	}
}
