package de.ralvoria.bedwars;

import java.io.File;

/**
 * The folders and files of the plugin below its data folder (plugins/MBedwars). The legacy
 * entries are the files of older versions, which are read once and converted.
 */
public class DataFiles {

	/**
	 * rootFolder and dataFolder are the same folder; pluginsFolder is its parent.
	 */
	public static File pluginsFolder, rootFolder, dataFolder;
	/**
	 * The folder "data" with the plugin's internal data; backups are kept inside it.
	 */
	public static File backupParentFolder, backupsFolder, preRestoreFolder;
	public static File arenasFolder, regenerationDir, worldStorageDir, statsDir, playerDataFolder;
	public static File addonsFolder, librariesFolder, MODULES_FOLDER, layouts, scoreboardsFolder, languagesFolder;

	public static File config, achievementsFile, spawnersFile, shopFile, shopLayoutFile, upgradeShopFile, soundsFile,
			spectatorHotbarFile, lobbyHotbarFile, teamsFile, hubFile, welcomeFile;

	public static File legacyConfig, legacyAchievementsFile, legacySpawnersFile, legacyShopFile, legacyUpgradeShopFile,
			legacySoundsFile, legacySpectatorFile, legacyLobbyItemsFile, legacyRankingStatuesFile, legacyAdvancedScoreboard,
			legacySimpleScoreboard;
	public static File legacyArenasDir, legacyBackupDir, legacyStatsDir, legacyPlayerDataFolder, gameDoneLocationFile,
			lobbyListFile, lobbyListAltFile;

	static {
		// Loading this class before the plugin instance exists leaves every field null until
		// init() is called.
		if(MBedwars.instance != null)
			init();
	}

	private DataFiles(){ }

	/**
	 * Sets every path from the plugin's data folder. Runs when the plugin loads, before anything
	 * reads a file.
	 */
	public static void init(){
		dataFolder = MBedwars.instance.getDataFolder();
		rootFolder = dataFolder;
		// getAbsoluteFile first, because a relative data folder without a parent would make
		// getParentFile return null.
		pluginsFolder = dataFolder.getAbsoluteFile().getParentFile();

		backupParentFolder = new File(dataFolder, "data");
		backupsFolder = new File(backupParentFolder, "backups");
		// outside of the data folder, as the whole data folder is copied into it
		preRestoreFolder = new File(pluginsFolder, dataFolder.getName() + ".copy");

		arenasFolder = new File(backupParentFolder, "arenas");
		regenerationDir = new File(backupParentFolder, "arenablocks");
		worldStorageDir = new File(backupParentFolder, "worlds");
		// the players' folders, with the stats index beside them
		statsDir = new File(backupParentFolder, "players");
		// Stats and player data share one folder, so moving one field moves the other's files too.
		playerDataFolder = statsDir;
		MODULES_FOLDER = new File(backupParentFolder, "modulescache");
		librariesFolder = new File(backupParentFolder, "libraries");
		// The hub file sits with the internal data, not with the user configs.
		hubFile = new File(backupParentFolder, "hub.yml");

		addonsFolder = new File(dataFolder, "add-ons");
		layouts = new File(dataFolder, "arenasgui-layouts");
		scoreboardsFolder = new File(dataFolder, "scoreboard-layouts");
		languagesFolder = new File(dataFolder, "languages");

		config = new File(dataFolder, "config.yml");
		achievementsFile = new File(dataFolder, "achievements.yml");
		spawnersFile = new File(dataFolder, "spawners.yml");
		shopFile = new File(dataFolder, "shop.yml");
		shopLayoutFile = new File(dataFolder, "shop-layout.yml");
		upgradeShopFile = new File(dataFolder, "upgrade-shop.yml");
		soundsFile = new File(dataFolder, "sounds.yml");
		spectatorHotbarFile = new File(dataFolder, "spectator-hotbar.yml");
		lobbyHotbarFile = new File(dataFolder, "lobby-hotbar.yml");
		teamsFile = new File(dataFolder, "teams.yml");
		welcomeFile = new File(dataFolder, "Welcome.txt");

		legacyConfig = new File(dataFolder, "config.cm2");
		legacyAchievementsFile = new File(dataFolder, "achievements.cm2");
		legacySpawnersFile = new File(dataFolder, "itemspawners.cm2");
		legacyShopFile = new File(dataFolder, "shop.cm2");
		legacyUpgradeShopFile = new File(dataFolder, "upgrade-shop.cm2");
		legacySoundsFile = new File(dataFolder, "sounds.cm2");
		legacySpectatorFile = new File(dataFolder, "spectator-inventory.cm2");
		legacyLobbyItemsFile = new File(dataFolder, "lobby.cm2");
		legacyRankingStatuesFile = new File(dataFolder, "ranking-lines.cm2");
		legacyAdvancedScoreboard = new File(dataFolder, "scoreboard-ingame.cm2");
		legacySimpleScoreboard = new File(dataFolder, "scoreboard-lobby.cm2");

		// The legacy folders are all inside "data", and the legacy backups lie inside the legacy
		// arenas folder.
		legacyArenasDir = new File(backupParentFolder, "arenadata");
		legacyBackupDir = new File(legacyArenasDir, "tmp");
		legacyStatsDir = new File(backupParentFolder, "playerstats");
		legacyPlayerDataFolder = new File(backupParentFolder, "playerdata");
		gameDoneLocationFile = new File(backupParentFolder, "data.cfg");
		lobbyListFile = new File(backupParentFolder, "lobbylist.cfg");
		lobbyListAltFile = new File(backupParentFolder, "lobbylist-alt.cfg");
	}

	/**
	 * Creates the folders that the plugin writes into, where they are missing. Runs before every
	 * (re)load of the configs.
	 */
	public static void prepare(){
		// mkdirs also creates missing parents, so the order in this array does not matter.
		for(File folder : new File[]{
				dataFolder, backupParentFolder, backupsFolder, arenasFolder, worldStorageDir, playerDataFolder,
				MODULES_FOLDER, librariesFolder, addonsFolder, layouts, scoreboardsFolder, languagesFolder }){
			// A folder that cannot be created only logs a warning; the load goes on.
			if(!folder.exists() && !folder.mkdirs())
				Logger.warn("Failed to create the folder " + folder.getPath() + " (Possibly permission problems?)", "Main");
		}
	}

	/**
	 * Tells when the data folder still holds the files of an older version; they are converted
	 * while the configs load.
	 */
	public static void checkMigration(){
		// An existing config.yml means the conversion already happened, so the notice only shows
		// while config.cm2 exists alone.
		if(legacyConfig.exists() && !config.exists())
			Logger.notice("Found the files of an older version of the plugin in " + dataFolder.getPath()
					+ ".\nThey will be converted to the new format while the plugin loads. Do NOT stop the server meanwhile!");
		else if(legacyArenasDir.exists() || legacyStatsDir.exists())
			Logger.info("Found arenas or stats of an older version; they will be converted to the new format", "Main");
	}
}
