/*
 * Builds the paths of a player's stored data: three JSON files in the folder that ConfigUtil
 * returns for the UUID with the checkOldFiles flag passed through, and one "<uuid>.cfg" file in
 * the legacy folder.
 */
package de.ralvoria.bedwars;

import java.io.File;
import java.util.UUID;

class FileStoreBase extends StorageHandlers<FileStorage> {

	FileStoreBase(final FileStorage storage) {
		super(storage);
	}

	// static

	static File getStatsFile(final UUID uuid, final boolean checkOldFiles){
		return new File(
				ConfigUtil.getPlayerDataFolder(uuid, checkOldFiles),
				"stats.json");
	}

	static File getAchievementsFile(final UUID uuid, final boolean checkOldFiles){
		return new File(
				ConfigUtil.getPlayerDataFolder(uuid, checkOldFiles),
				"achievements.json");
	}

	static File getPropertiesFile(final UUID uuid, final boolean checkOldFiles){
		return new File(
				ConfigUtil.getPlayerDataFolder(uuid, checkOldFiles),
				"properties.json");
	}

	/** @deprecated legacy format file **/
	static @Deprecated File getLegacyFile(final UUID uuid){
		// Unlike the JSON files, the legacy file sits in one flat folder and is named after the
		// UUID.
		return new File(
				DataFiles.legacyPlayerDataFolder,
				uuid + ".cfg");
	}

}
