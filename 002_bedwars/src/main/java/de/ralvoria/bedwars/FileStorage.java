package de.ralvoria.bedwars;

import java.io.File;
import java.util.UUID;

/**
 * The handler base for file based local storage.
 */
class FileStorage extends StorageHandler<LocalDataStorage> {

	FileStorage(final LocalDataStorage connector) {
		super(connector);
	}

	/**
	 * Player files sit in the folder from BedwarsGlobals.getPlayerFolder. mkdir is passed straight
	 * through: readers and deleters pass false, and writers pass true.
	 */
	static File statsFile(final UUID uuid, final boolean mkdir) {
		return new File(BedwarsGlobals.getPlayerFolder(uuid, mkdir), "stats.json");
	}

	static File achievementsFile(final UUID uuid, final boolean mkdir) {
		return new File(BedwarsGlobals.getPlayerFolder(uuid, mkdir), "achievements.json");
	}

	static File propertiesFile(final UUID uuid, final boolean mkdir) {
		return new File(BedwarsGlobals.getPlayerFolder(uuid, mkdir), "properties.json");
	}

	/**
	 * One .cfg file per player in achievementsFolder. It is read only by the legacy loader.
	 */
	@Deprecated
	static File legacyConfigFile(final UUID uuid) {
		return new File(BedwarsGlobals.achievementsFolder, uuid.toString() + ".cfg");
	}
}
