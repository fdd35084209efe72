/*
 * Keeps player data as files under the players folder and keeps a SQLite index in indices.db for
 * rankings and username lookups. connect checks that the folder can be written by creating and
 * deleting a 16-byte temp file. Unless setup is skipped, it then converts legacy stats and opens
 * the index. isConnected reports whether that index connection is open. The four handlers are
 * created once per instance, share this storage and its index, and are handed out by the getters.
 */
package de.ralvoria.bedwars;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The local storage. Player data is kept in files inside the players folder
 * and indexed in a local SQLite database.
 */
public class LocalDataStorage extends AbstractStorage {

	private final StatsFileStorage cache = new StatsFileStorage(this);
	private final PlayerStatsFileStorage statsFileStorage = new PlayerStatsFileStorage(this);
	private final JsonFileStorage achievementStorage = new JsonFileStorage(this);
	private final PlayerPropertiesFileStorage propertiesStorage = new PlayerPropertiesFileStorage(this);

	/**
	 * Package-private so the handlers can reach the index through their connector field.
	 */
	final SqliteStatsIndex statsIndex = new SqliteStatsIndex(this, new File(BedwarsGlobals.playersFolder, "indices.db"));

	public LocalDataStorage() {
		// Work the handlers pass to runAsync goes to BedwarsGlobals.fileLockExecutor.
		super(BedwarsGlobals.fileLockExecutor::submit);
	}

	@Override
	public StorageCategory getType() {
		return StorageCategory.LOCAL;
	}

	@Override
	public boolean connect(boolean skipSetup) throws Throwable {
		// test by creating tmp file
		final var testFile = new File(BedwarsGlobals.playersFolder, ".test.tmp");

		BedwarsGlobals.playersFolder.mkdirs();

		try (OutputStream stream = Files.newOutputStream(testFile.toPath())) {
			for (int i = 0; i < 16; i++)
				stream.write(i);
		}

		testFile.delete();

		// With skipSetup the index stays closed, so isConnected returns false and every index
		// method returns early.
		if (skipSetup)
			return true;

		// Legacy stats are converted before the index opens.
		this.cache.convertLegacyStats();

		statsIndex.open();

		return true;
	}

	@Override
	public boolean disconnect() {
		statsIndex.close();

		return true;
	}

	@Override
	public boolean isConnected() {
		return statsIndex.isOpen();
	}

	@Override
	public StatsFileStorage getManagement() {
		return this.cache;
	}

	@Override
	public PlayerStatsFileStorage getPlayerStats() {
		return this.statsFileStorage;
	}

	@Override
	public JsonFileStorage getPlayerData() {
		return this.achievementStorage;
	}

	@Override
	public PlayerPropertiesFileStorage getPlayerProperties() {
		return this.propertiesStorage;
	}
}
