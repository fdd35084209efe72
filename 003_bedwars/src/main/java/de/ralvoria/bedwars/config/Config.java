/*
 * Loads the main configuration file into the static fields of ConfigValue, writes those fields
 * back out as a commented file, and drives a full plugin reload. loadValues reads every key into a
 * local variable first. It then copies each non-null value into ConfigValue, parsing items, block
 * data, colors and enums and logging the values it cannot parse, and finally restarts the storage
 * service. reloadWith runs loadValues, then reloads the language and the other config classes
 * while a lock counter is held; finishReload releases that counter step by step. save is the
 * inverse of loadValues and writes every field back under the same key.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.MBedwars;
import de.ralvoria.bedwars.ModuleLoader;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.FileStorage;
import de.ralvoria.bedwars.SqlStorage;
import de.ralvoria.bedwars.UsageType;
import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.ItemKind;
import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.FolderBackup;
import de.ralvoria.bedwars.GameRegistry;
import de.ralvoria.bedwars.game.playerdata.PlayerDataCache;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.game.spectator.item.ChangeSpeedItemHandler;
import de.ralvoria.bedwars.game.stats.RankingStatue;
import de.ralvoria.bedwars.game.stats.StatsCache;
import de.ralvoria.bedwars.game.stats.StatsCollection;
import de.ralvoria.bedwars.game.stats.StatsSign;
import de.ralvoria.bedwars.holographic.NPCType;
import de.ralvoria.bedwars.libraries.com.zaxxer.hikari.HikariConfig;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.util.ItemUtil;
import de.ralvoria.bedwars.util.Materials;
import de.ralvoria.bedwars.util.SQLType;
import de.ralvoria.bedwars.util.Synchronizer;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.versions.blockdata.BlockData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Every member is static. The reload fields below are shared by reloadWith and finishReload, so
 * only one reload's sender and start time can be tracked at a time.
 */
public class Config {

	/**
	 * The ways a player can be sent back after an auto-joined round, chosen by the autojoin-way
	 * key. save writes the constant's name() back, so the spelling of these constants is the value
	 * accepted in the file.
	 */
	public static enum AutoJoin_SendBackWay {

		Kick,
		BungeeCord,
		Nothing;

		/**
		 * Looks up a constant by name without regard to case, so 'bungeecord' yields BungeeCord.
		 * It returns null for any string that matches no constant, including a null argument,
		 * because equalsIgnoreCase(null) is false. When it returns null, the caller in loadValues
		 * keeps the previous autojoin_way.
		 */
		public static AutoJoin_SendBackWay fromString(String s) {
			for (AutoJoin_SendBackWay way:values()) {
				if (way.name().equalsIgnoreCase(s))
					return way;
			}

			return null;
		}
	}

	/**
	 * Shared reader and writer for the file at BedwarsUtil.configFile. Both loadValues and save
	 * clear it, so it holds entries only while a load or a save is running.
	 */
	public static ConfigManager configManager = new ConfigManager(BedwarsUtil.configFile, false);
	/**
	 * reloadWith adds this amount to reloadLocks for each reload, and finishReload removes one per
	 * call. With a step of 2, a reload stays locked until finishReload has run twice: 0 → 2 → 1 →
	 * 0.
	 */
	private static final int RELOAD_LOCK_STEP = 2;
	/**
	 * Non-zero while a reload is in progress. While it is at least 1, reloadWith refuses to start
	 * another reload.
	 */
	private static int reloadLocks = 0;
	/**
	 * Who started the current reload. finishReload sends the completion message to it and then
	 * resets it to null. It stays null for reloads started without a sender, and then no message
	 * is sent.
	 */
	private static CommandSender reloadSender;
	/**
	 * The System.currentTimeMillis timestamp taken when the current reload began, used to compute
	 * the duration that finishReload reports. It holds -1 while no reload is being timed.
	 */
	private static long reloadStartTime = -1;
	/**
	 * True until the first loadValues run reaches its end. This way the arena loader is
	 * initialized once, even though loadValues runs again on every reload.
	 */
	private static boolean firstLoad = true;

	/**
	 * Entry point for the initial load. It reads the file without creating an update backup and
	 * without a sender. It returns true when the stored version is missing or differs from the
	 * running version, but no backup is made on this path.
	 */
	public static boolean load() {
		return loadValues(false, false, null);
	}

	/**
	 * Reads the config file into ConfigValue and restarts the storage service. It returns whether
	 * the file's version description is missing or differs from MBedwars.getVersion(). When that
	 * is true and createBackup is set, a background thread backs up the plugin folder, rewrites
	 * the file and then reloads with the given resetStats and sender. reloadWith treats a true
	 * result as a reload handed to that thread and stops its own run.
	 */
	@SuppressWarnings("deprecation")
	private static boolean loadValues(boolean createBackup, boolean resetStats, @Nullable CommandSender sender) {
		// A missing file is first created from the current ConfigValue defaults, so the load below
		// always has a file to read.
		if (!configManager.exists()) save();

		configManager.load();
		// get values
		String version = configManager.getDescription("version");

		// Every key is read into a local before anything is applied. A null result leaves the
		// matching ConfigValue field unchanged in the apply phase, so a key missing from the file
		// keeps its built-in default or the value from the previous load.
		String languageFile = configManager.getConfigString("language-file");
		Boolean beta = configManager.getConfigBoolean("beta");
		Boolean alwaysDay = configManager.getConfigBoolean("always-day");
		Boolean ownbedDestroyable = configManager.getConfigBoolean("ownbed-destroyable");
		Boolean spectating = configManager.getConfigBoolean("spectating");
		Boolean noDrops = configManager.getConfigBoolean("no-drops");
		Boolean inventoryBackup = configManager.getConfigBoolean("inventory-backup");
		Boolean scoreboardEnabled = configManager.getConfigBoolean("scoreboard-enabled");
		Boolean particlesOndeath = configManager.getConfigBoolean("particles-ondeath");
		Boolean prizeEnabled = configManager.getConfigBoolean("prize-enabled");
		// List keys are read with getListItems. The apply phase treats lists in three ways: some
		// fall back to fixed defaults when empty, some keep their old value when empty, and some
		// are replaced even when empty.
		List<String> prizeCommands = configManager.getListItems("prize-commands");
		Boolean bungeecordEnabled = configManager.getConfigBoolean("bungeecord-enabled");
		String bungeecordHubAddress = configManager.getConfigString("bungeecord-hub-address");
		String lobbyvillagerPrefix = configManager.getConfigString("lobbyvillager-prefix");
		String dealerTitle = configManager.getConfigString("dealer-title");
		Boolean itemspawnerEffect = configManager.getConfigBoolean("itemspawner-effect");
		Boolean itemspawnerSound = configManager.getConfigBoolean("itemspawner-sound");
		Boolean anticheatEnabled = configManager.getConfigBoolean("anticheat-enabled");
		// Numeric keys are read as boxed Integer, Double or Float, so an absent value arrives as
		// null and can be told apart from a real zero.
		Integer bedDropsAmount = configManager.getConfigInt("bed-drops-amount");
		String signLine1 = configManager.getConfigString("sign-line1");
		String signLine2 = configManager.getConfigString("sign-line2");
		String signLine3 = configManager.getConfigString("sign-line3");
		String signLine4 = configManager.getConfigString("sign-line4");
		Boolean signAntispamEnabled = configManager.getConfigBoolean("sign-antispam-enabled");
		// Read as a Double and later stored unchanged into ConfigValue.sign_antispam_delay.
		Double signAntispamDelay = configManager.getConfigDouble("sign-antispam-delay");
		Boolean motdEnabled = configManager.getConfigBoolean("motd-enabled");
		String motdLine1 = configManager.getConfigString("motd-line1");
		String motdLine2 = configManager.getConfigString("motd-line2");
		Boolean autojoinEnabled = configManager.getConfigBoolean("autojoin-enabled");
		String autojoinArena = configManager.getConfigString("autojoin-arena");
		Boolean deathmessageRemove = configManager.getConfigBoolean("deathmessage-remove");
		Boolean customchatmessageEnabled = configManager.getConfigBoolean("customchatmessage-enabled");
		String customchatmessageMessage = configManager.getConfigString("customchatmessage-message");
		Boolean customchatmessageOnlyforPlayers = configManager.getConfigBoolean("customchatmessage-onlyfor-players");
		Boolean spectatorAutojoin = configManager.getConfigBoolean("spectator-autojoin");
		Boolean spectatorJoinmessage = configManager.getConfigBoolean("spectator-joinmessage");
		// Stored as read. The comment that save writes for this key describes 1 as the slowest
		// speed.
		Integer regenerationSpeedMs = configManager.getConfigInt("regeneration-speed-ms");
		Boolean permissionBasicAlloweveryone = configManager.getConfigBoolean("permission-basic-alloweveryone");
		Boolean leavemessageAtEnd = configManager.getConfigBoolean("leavemessage-at-end");
		String bungeecordSubchannel = configManager.getConfigString("bungeecord-subchannel");
		Boolean destroyableFarmland = configManager.getConfigBoolean("destroyable-farmland");
		Boolean deathmessagePrivate = configManager.getConfigBoolean("deathmessage-private");
		Boolean deathmessageCustomEnabled = configManager.getConfigBoolean("deathmessage-custom-enabled");
		List<String> deathmessageCustomKilled = configManager.getListItems("deathmessage-custom-killed");
		Boolean customchatmessageSpectatorEnabled = configManager.getConfigBoolean("customchatmessage-spectator-enabled");
		String customchatmessageSpectatorMessage = configManager.getConfigString("customchatmessage-spectator-message");
		Boolean customchatmessageSpectatorPublic = configManager.getConfigBoolean("customchatmessage-spectator-public");
		Boolean noRain = configManager.getConfigBoolean("no-rain");
        List<String> deathmessageCustomVoid = configManager.getListItems("deathmessage-custom-void");
		Boolean teamchatEnabled = configManager.getConfigBoolean("teamchat-enabled");
		String teamchatPublicPrefix = configManager.getConfigString("teamchat-public-prefix");
		Boolean dyeBlock = configManager.getConfigBoolean("dye-block");
		Boolean dieinWater = configManager.getConfigBoolean("diein-water");
		Boolean dieinVoid = configManager.getConfigBoolean("diein-void");
		// Passed through parseMaterials straight away. That method returns null only when the key
		// itself is absent. An unrecognized name adds no material and logs no warning.
		List<Material> placeableblockWhitelist = parseMaterials(configManager.getConfigString("placeableblock-whitelist"));
		String scoreboardHeartAlive = configManager.getConfigString("scoreboard-heart-alive");
		String scoreboardHeartDead = configManager.getConfigString("scoreboard-heart-dead");
		Boolean chatOthersUnvisible = configManager.getConfigBoolean("chat-others-unvisible");
		Boolean playerColor = configManager.getConfigBoolean("player-color");
		List<String> hubcommands = configManager.getListItems("hubcommands");
		Boolean border = configManager.getConfigBoolean("border");
		String teleporterItem = configManager.getConfigString("teleporter-item");
		String minishopItem = configManager.getConfigString("minishop-item");
		String rescueplatformItem = configManager.getConfigString("rescueplatform-item");
		String tntsheepItem = configManager.getConfigString("tntsheep-item");
		String magneticshoesItem = configManager.getConfigString("magneticshoes-item");
		String trapItem = configManager.getConfigString("trap-item");
		String bridgeItem = configManager.getConfigString("bridge-item");
		String guarddogItem = configManager.getConfigString("guarddog-item");
		Integer rescueplatformWidth = configManager.getConfigInt("rescueplatform-width");
		String rescueplatformMaterial = configManager.getConfigString("rescueplatform-material");
		Double tntsheepSpeed = configManager.getConfigDouble("tntsheep-speed");
		Integer bridgeMaxlength = configManager.getConfigInt("bridge-maxlength");
		String bridgeMaterial = configManager.getConfigString("bridge-material");
		String bedBlock = configManager.getConfigString("bed-block");
		Boolean specialitemRequiredpermission = configManager.getConfigBoolean("specialitem-requiredpermission");
		Boolean lobbyPrintmapinfoEnabled = configManager.getConfigBoolean("lobby-printmapinfo-enabled");
		List<String> lobbyPrintmapinfoLines = configManager.getListItems("lobby-printmapinfo-lines");
		Boolean titleInchat = configManager.getConfigBoolean("title-inchat");
		Boolean teleporterCountdownEnabled = configManager.getConfigBoolean("teleporter-countdown-enabled");
		Integer teleporterCountdown = configManager.getConfigInt("teleporter-countdown");
		Boolean timerEnabled = configManager.getConfigBoolean("timer-enabled");
		Integer timer = configManager.getConfigInt("timer");
		Double trackerDelay = configManager.getConfigDouble("tracker-delay");
		Boolean allowcommandStats = configManager.getConfigBoolean("allowcommand-stats");
		String teamchatPublicPrefixMsg = configManager.getConfigString("teamchat-public-prefix-msg");
		String autojoinWay = configManager.getConfigString("autojoin-way");
		String autojoinWayBungeecordLobby = configManager.getConfigString("autojoin-way-bungeecord-lobby");
		Boolean arenavotingEnabled = configManager.getConfigBoolean("arenavoting-enabled");
		Boolean bedOnlydestroyablewithTnt = configManager.getConfigBoolean("bed-onlydestroyablewith-tnt");
		String motdArena = configManager.getConfigString("motd-arena");
		// Entity-type keys stay raw strings here. The apply phase turns them into NPCType values
		// with NPCType.fromString.
		String entitytypeDealer = configManager.getConfigString("entitytype-dealer");
		String entitytypeHub = configManager.getConfigString("entitytype-hub");
		String entitytypeTeamselect = configManager.getConfigString("entitytype-teamselect");
		Boolean restartOncearenaend = configManager.getConfigBoolean("restart-oncearenaend");
		Boolean allowcommandStatsGlobal = configManager.getConfigBoolean("allowcommand-stats-global");
		String lobbyCountdowntitleArena = configManager.getConfigString("lobby-countdowntitle-arena");
		String lobbyCountdowntitle5 = configManager.getConfigString("lobby-countdowntitle-5");
		String lobbyCountdowntitle4 = configManager.getConfigString("lobby-countdowntitle-4");
		String lobbyCountdowntitle3 = configManager.getConfigString("lobby-countdowntitle-3");
		String lobbyCountdowntitle2 = configManager.getConfigString("lobby-countdowntitle-2");
		String lobbyCountdowntitle1 = configManager.getConfigString("lobby-countdowntitle-1");
		Boolean cloudsystemEnabled = configManager.getConfigBoolean("cloudsystem-enabled");
		String cloudsystemArena = configManager.getConfigString("cloudsystem-arena");
		String performance = configManager.getConfigString("performance");
		Boolean kickOutofarena = configManager.getConfigBoolean("kick-outofarena");
		// Stored unchanged. No range check is made for the maximum number of arenas offered in
		// voting.
		Integer arenavotingMaxarenas = configManager.getConfigInt("arenavoting-maxarenas");
		Integer forcestartTime = configManager.getConfigInt("forcestart-time");
		// Kept as a raw string and stored without parsing. The placeholders that save documents
		// for it are left for its users to resolve.
		String lobbyCountdownstartCalculation = configManager.getConfigString("lobby-countdownstart-calculation");
		Boolean bedBlockDye = configManager.getConfigBoolean("bed-block-dye");
		Integer notbuildableradiusItemspawner = configManager.getConfigInt("notbuildableradius-itemspawner");
		Integer notbuildableradiusTeamspawn = configManager.getConfigInt("notbuildableradius-teamspawn");
		Boolean notbuildableradiusEnabled = configManager.getConfigBoolean("notbuildableradius-enabled");
		Boolean inventoryClear = configManager.getConfigBoolean("inventory-clear");
		Double minishopSpeed = configManager.getConfigDouble("minishop-speed");
		String rankingSortation = configManager.getConfigString("ranking-sortation");
		Boolean placeholderapiEnabled = configManager.getConfigBoolean("placeholderapi-enabled");
		Boolean serverJoinquitmessageEnabled = configManager.getConfigBoolean("server-joinquitmessage-enabled");
		Boolean actionbarEnabled = configManager.getConfigBoolean("actionbar-enabled");
		String lobbyCountdowntitle0 = configManager.getConfigString("lobby-countdowntitle-0");
		// The sql-* keys only describe the connection. initDatabase builds the pool from the
		// ConfigValue fields after they have been applied below.
		Boolean sqlEnabled = configManager.getConfigBoolean("sql-enabled");
		String sqlHost = configManager.getConfigString("sql-host");
        Integer sqlPort = configManager.getConfigInt("sql-port");
		String sqlDatabase = configManager.getConfigString("sql-database");
		String sqlUser = configManager.getConfigString("sql-user");
		String sqlPassword = configManager.getConfigString("sql-password");
		String sqlType = configManager.getConfigString("sql-type");
		Boolean statsCountDeathsBeforebedbroken = configManager.getConfigBoolean("stats-count-deaths-beforebedbroken");
		Boolean bedHologramEnabled = configManager.getConfigBoolean("bed-hologram-enabled");
		String bedHologramMessageAlive = configManager.getConfigString("bed-hologram-message-alive");
		Boolean dropOnlyItemspawner = configManager.getConfigBoolean("drop-only-itemspawner");
		Boolean tabRemovenonplayers = configManager.getConfigBoolean("tab-removenonplayers");
		Boolean destroyblockBuiltbyplayers = configManager.getConfigBoolean("destroyblock-builtbyplayers");
		String dateformat = configManager.getConfigString("dateformat");
		String ipDisplay = configManager.getConfigString("ip-display");
		String guarddogType = configManager.getConfigString("guarddog-type");
		Boolean pvplevelsEnabled = configManager.getConfigBoolean("pvplevels-enabled");
		Integer pvplevelsExpWin = configManager.getConfigInt("pvplevels-exp-win");
		Integer pvplevelsExpLose = configManager.getConfigInt("pvplevels-exp-lose");
		Integer pvplevelsExpBeddestroy = configManager.getConfigInt("pvplevels-exp-beddestroy");
		Integer pvplevelsExpKillplayer = configManager.getConfigInt("pvplevels-exp-killplayer");
		Integer pvplevelsExpKillplayerLastinteam = configManager.getConfigInt("pvplevels-exp-killplayer-lastinteam");
		Boolean signblockEnabled = configManager.getConfigBoolean("signblock-enabled");
		String signblockMaterial = configManager.getConfigString("signblock-material");
		String signblockColorStopped = configManager.getConfigString("signblock-color-stopped");
		String signblockColorLobby = configManager.getConfigString("signblock-color-lobby");
		String signblockColorRunning = configManager.getConfigString("signblock-color-running");
		String signblockColorReseting = configManager.getConfigString("signblock-color-reseting");
        Boolean lobbyTeamOnchangeWearclothEnabled = configManager.getConfigBoolean("lobby-team-onchange-wearcloth-enabled");
        List<String> lobbyTeamOnchangeWearclothMaterials = configManager.getListItems("lobby-team-onchange-wearcloth-materials");
		Boolean tntAutoignite = configManager.getConfigBoolean("tnt-autoignite");
		// Stored as a raw string. It names the item spawner whose material is dropped, but it is
		// not checked against the spawner list here.
		String bedDropsType = configManager.getConfigString("bed-drops-type");
		Boolean forcestartIgnoreminplayers = configManager.getConfigBoolean("forcestart-ignoreminplayers");
		Boolean monsterspawningEnabled = configManager.getConfigBoolean("monsterspawning-enabled");
		String entitytypeUpgradedealer = configManager.getConfigString("entitytype-upgradedealer");
		String upgradedealerTitle = configManager.getConfigString("upgradedealer-title");
		Integer upgradeSpawnsize = configManager.getConfigInt("upgrade-spawnsize");
		String guiSelectteamTeammaterial = configManager.getConfigString("gui-selectteam-teammaterial");
		String guiSelectteamBackgroundmaterial = configManager.getConfigString("gui-selectteam-backgroundmaterial");
		// This key uses underscores where its neighbours use hyphens. save writes the same
		// spelling, so a rename must change both places together.
		Boolean guiSelectteamCentered = configManager.getConfigBoolean("gui_selectteam_centered");
		String guiAchievementsMaterialUnearned = configManager.getConfigString("gui-achievements-material-unearned");
		String guiAchievementsMaterialEarned = configManager.getConfigString("gui-achievements-material-earned");
		String guiAchievementsBackgroundmaterial = configManager.getConfigString("gui-achievements-backgroundmaterial");
		Boolean guiAchievementsCentered = configManager.getConfigBoolean("gui-achievements-centered");
		String guiSpectatortpBackgroundmaterial = configManager.getConfigString("gui-spectatortp-backgroundmaterial");
		Boolean guiSpectatortpCentered = configManager.getConfigBoolean("gui-spectatortp-centered");
        Boolean guiHubvillagerCentered = configManager.getConfigBoolean("gui-hubvillager-centered");
		Boolean hunger = configManager.getConfigBoolean("hunger");
		Boolean interacting = configManager.getConfigBoolean("interacting");
		List<String> earnachievementMessage = configManager.getListItems("earnachievement-message");
		List<String> explosionBlocksBlacklist = configManager.getListItems("explosion-blocks-blacklist");
		Boolean lobbyEndstatsEnabled = configManager.getConfigBoolean("lobby-endstats-enabled");
		List<String> guiSelectteamTeammaterialLore = configManager.getListItems("gui-selectteam-teammaterial-lore");
		String guiSelectteamTeammaterialLoreEachplayer = configManager.getConfigString("gui-selectteam-teammaterial-lore-eachplayer");
		Boolean deathSkipscreen = configManager.getConfigBoolean("death-skipscreen");
		Boolean beddestroyMessageEnabled = configManager.getConfigBoolean("beddestroy-message-enabled");
		String beddestroyMessage = configManager.getConfigString("beddestroy-message");
		String guiArenasguiJoinableItem = configManager.getConfigString("gui-arenasgui-joinable-item");
		String guiArenasguiNot_joinableItem = configManager.getConfigString("gui-arenasgui-not-joinable-item");
		Boolean rescueplatformNodamage = configManager.getConfigBoolean("rescueplatform-nodamage");
		String scoreboardIngameTeamsleft = configManager.getConfigString("scoreboard-ingame-teamsleft");
		String scoreboardIngameTeamsleftDead = configManager.getConfigString("scoreboard-ingame-teamsleft-dead");
		Boolean teambalance = configManager.getConfigBoolean("teambalance");
		Boolean deathSpectateEnabled = configManager.getConfigBoolean("death-spectate-enabled");
		Integer deathSpectateTime = configManager.getConfigInt("death-spectate-time");
		// Each entry is expected as name:speed. They are split and checked in the apply phase, not
		// here.
		List<String> spectatorChangespeedTypes = configManager.getListItems("spectator-changespeed-types");
		Boolean spectatorNightvision = configManager.getConfigBoolean("spectator-nightvision");
		Boolean dieinBorderBottom = configManager.getConfigBoolean("diein-border-bottom");
		Boolean rescueplatformAutobreakEnabled = configManager.getConfigBoolean("rescueplatform-autobreak-enabled");
		Integer rescueplatformAutobreakTime = configManager.getConfigInt("rescueplatform-autobreak-time");
		Boolean tntCanbreakblocks = configManager.getConfigBoolean("tnt-canbreakblocks");
		Double spawnerhologramHeight = configManager.getConfigDouble("spawnerhologram-height");
		Integer spawnerhologramSpeed = configManager.getConfigInt("spawnerhologram-speed");
		Boolean tntCanbreakblocksBreakbyPlayer = configManager.getConfigBoolean("tnt-canbreakblocks-breakby-player");
        Boolean placeableblockWhitelistEnabled = configManager.getConfigBoolean("placeableblock-whitelist-enabled");
        String cloudsystemExtra = configManager.getConfigString("cloudsystem-extra");
        Boolean regenerationThreaded = configManager.getConfigBoolean("regeneration-threaded");
        Boolean lobbybreakEnabled = configManager.getConfigBoolean("lobbybreak-enabled");
        Integer lobbybreakRadius = configManager.getConfigInt("lobbybreak-radius");
        Boolean coinsEnabled = configManager.getConfigBoolean("coins-enabled");
        Integer coinsGiveWin = configManager.getConfigInt("coins-give-win");
        Integer coinsGiveLose = configManager.getConfigInt("coins-give-lose");
        Integer coinsGiveBeddestroy = configManager.getConfigInt("coins-give-beddestroy");
        Integer coinsGiveKillplayer = configManager.getConfigInt("coins-give-killplayer");
        Integer coinsGiveKillplayerFinal = configManager.getConfigInt("coins-give-killplayer-final");
        Integer coinsGiveKillplayerLastinteam = configManager.getConfigInt("coins-give-killplayer-lastinteam");
        String statssignLine1 = configManager.getConfigString("statssign-line1");
        String statssignLine2 = configManager.getConfigString("statssign-line2");
        String statssignLine3 = configManager.getConfigString("statssign-line3");
        String statssignLine4 = configManager.getConfigString("statssign-line4");
        Boolean giveitemsOnEnabled = configManager.getConfigBoolean("giveitems-on-enabled");
		// The four give-items lists are item key strings that ItemUtil.fromString converts when
		// they are applied.
		List<String> giveitemsOnRoundstart = configManager.getListItems("giveitems-on-roundstart");
		List<String> giveitemsOnRoundstartArmor = configManager.getListItems("giveitems-on-roundstart-armor");
		List<String> giveitemsOnRespawn = configManager.getListItems("giveitems-on-respawn");
		List<String> giveitemsOnRespawnArmor = configManager.getListItems("giveitems-on-respawn-armor");
        Boolean languagePerUser = configManager.getConfigBoolean("language-per-user");
        Boolean endlobbyShowKickTime = configManager.getConfigBoolean("endlobby-show-kick-time");
        Integer endlobbyCountdownTime = configManager.getConfigInt("endlobby-countdown-time");
        List<String> deathmessageCustomExplosion = configManager.getListItems("deathmessage-custom-explosion");
		List<String> deathmessageCustomFall = configManager.getListItems("deathmessage-custom-fall");
		List<String> deathmessageCustomFire = configManager.getListItems("deathmessage-custom-fire");
		List<String> deathmessageCustomDefault = configManager.getListItems("deathmessage-custom-default");
		// The raw JDBC parameter string. initDatabase may extend it before the connection URL is
		// built.
		String sqlParameters = configManager.getConfigString("sql-parameters");
		Boolean scoreboardIngameDisplayEmptyteams = configManager.getConfigBoolean("scoreboard-ingame-display-emptyteams");
		String dealerTitleGui = configManager.getConfigString("dealer-title-gui");
		String upgradedealerTitleGui = configManager.getConfigString("upgradedealer-title-gui");
		Boolean armorInteractable = configManager.getConfigBoolean("armor-interactable");
		Boolean bedInteractable = configManager.getConfigBoolean("bed-interactable");
		Boolean chatPlayingPrivate = configManager.getConfigBoolean("chat-playing-private");
		String executeonRoundstart = configManager.getConfigString("executeon-roundstart");
		// Float keys are read with getConfigFloat and stored directly into float fields.
		Float explosiveMultiplierKnockback = configManager.getConfigFloat("explosive-multiplier-knockback");
		Float explosiveMultiplierDamage = configManager.getConfigFloat("explosive-multiplier-damage");
		String fireballItem = configManager.getConfigString("fireball-item");
		String customchatmessageMessagePlaceholderTeamNone = configManager.getConfigString("customchatmessage-message-placeholder-team-none");
		String customchatmessageMessagePlaceholderTeamcolorNone = configManager.getConfigString("customchatmessage-message-placeholder-teamcolor-none");
		Boolean villagerInteractOpenshop = configManager.getConfigBoolean("villager-interact-openshop");
		String villagerInteractRuncommand = configManager.getConfigString("villager-interact-runcommand");
		Boolean villagerInteractRuncommandAsop = configManager.getConfigBoolean("villager-interact-runcommand-asop");
		Boolean deathSkipscreenAdvanced = configManager.getConfigBoolean("death-skipscreen-advanced");
		Boolean deathSpectateRespawnmsgAstitle = configManager.getConfigBoolean("death-spectate-respawnmsg-astitle");
		Boolean kickOutofarenaLobby = configManager.getConfigBoolean("kick-outofarena-lobby");
		// Both ranking timer values are plain integers. save documents -1 as the value that turns
		// automatic recalculation off.
		Integer recalculateRankingAutoDelay = configManager.getConfigInt("recalculate-ranking-auto-delay");
		Integer recalculateRankingAutoPeriod = configManager.getConfigInt("recalculate-ranking-auto-period");
        Float fireballYield = configManager.getConfigFloat("fireball-yield");
		Boolean bedDestroyablebyTnt = configManager.getConfigBoolean("bed-destroyableby-tnt");
		Boolean bridgeNeedsmaterials = configManager.getConfigBoolean("bridge-needsmaterials");
		String displayCountingTime = configManager.getConfigString("display-counting-time");
		Boolean displayCountingTimeEntryOnlyNonnull = configManager.getConfigBoolean("display-counting-time-entry-only-nonnull");
		String displayCountingTimeEntryDays = configManager.getConfigString("display-counting-time-entry-days");
		String displayCountingTimeEntryHours = configManager.getConfigString("display-counting-time-entry-hours");
		String displayCountingTimeEntryMinutes = configManager.getConfigString("display-counting-time-entry-minutes");
		String displayCountingTimeEntrySeconds = configManager.getConfigString("display-counting-time-entry-seconds");
		String unusualBlockdropsHandling = configManager.getConfigString("unusual-blockdrops-handling");
		Boolean tabRemoveplayers = configManager.getConfigBoolean("tab-removeplayers");
		Integer regenerationAmountAtTheSameTime = configManager.getConfigInt("regeneration-amount-at-the-same-time");
		// Each entry is expected as effect:duration:level. The apply phase splits it, validates it
		// and builds PotionEffect objects.
		List<String> giveeffectsOnRespawn = configManager.getListItems("giveeffects-on-respawn");
		Boolean endlobbyFlying = configManager.getConfigBoolean("endlobby-flying");
		Boolean smartItemSharingEnabled = configManager.getConfigBoolean("smart-item-sharing-enabled");
		List<String> prizeLoserCommands = configManager.getListItems("prize-loser-commands");
        Float fireballMultiplierKnockback = configManager.getConfigFloat("fireball-multiplier-knockback");
        Float fireballMultiplierDamage = configManager.getConfigFloat("fireball-multiplier-damage");
        Boolean languagePerUserRequiresPermission = configManager.getConfigBoolean("language-per-user-requires-permission");
        Integer guarddogHealth = configManager.getConfigInt("guarddog-health");
        Boolean fireballFlyStraight = configManager.getConfigBoolean("fireball-fly-straight");
        Double fireballFlySpeed = configManager.getConfigDouble("fireball-fly-speed");
        Boolean explosionRaycheck = configManager.getConfigBoolean("explosion-raycheck");
        Boolean blockSpreadingEnabled = configManager.getConfigBoolean("block-spreading-enabled");
        Integer rescueplatformYDifference = configManager.getConfigInt("rescueplatform-y-difference");
        Float tntsheepFuseTime = configManager.getConfigFloat("tntsheep-fuse-time");
        Boolean dropsKillerAutoPickup = configManager.getConfigBoolean("drops-killer-auto-pickup");
        String placeholderapiNotInsideArena = configManager.getConfigString("placeholderapi-not-inside-arena");
        // The last key read. The apply phase lowercases its entries into a set.
        List<String> blockedCommands = configManager.getListItems("blocked-commands");

		// convert, correct and define values
        if(languageFile != null)
            ConfigValue.language_file = languageFile;
		// Apply phase: each field is assigned only when its read value is non-null, so a null read
		// never overwrites a value already in ConfigValue. Booleans, numbers and plain strings are
		// stored directly. Colored text, items, block data, enums and lists are converted first.
		if(beta != null)
			ConfigValue.beta = beta;
		if(alwaysDay != null)
			ConfigValue.always_day = alwaysDay;
		if(ownbedDestroyable != null)
			ConfigValue.ownbed_destroyable = ownbedDestroyable;
		if(spectating != null)
			ConfigValue.spectating = spectating;
		if(noDrops != null)
			ConfigValue.no_drops = noDrops;
        if(inventoryBackup != null)
			ConfigValue.inventory_backup = inventoryBackup;
		if(scoreboardEnabled != null)
			ConfigValue.scoreboard_enabled = scoreboardEnabled;
		if(particlesOndeath != null)
			ConfigValue.particles_ondeath = particlesOndeath;
		if(prizeEnabled != null)
			ConfigValue.prize_enabled = prizeEnabled;
		// A missing or empty prize command list is replaced by one default command, so a load
		// never leaves ConfigValue.prize_commands empty. Arrays.asList gives a fixed-size list, so
		// later code cannot add to that default.
		if(prizeCommands != null && prizeCommands.size() >= 1)
			ConfigValue.prize_commands = prizeCommands;
        else
            ConfigValue.prize_commands = Arrays.asList(
            	        "eco give {name} 15"
            	);
		if(bungeecordEnabled != null)
			ConfigValue.bungeecord_enabled = bungeecordEnabled;
		if(bungeecordHubAddress != null)
			ConfigValue.bungeecord_hub_address = bungeecordHubAddress;
		// Display strings go through translateColors so that the &-codes in the file become chat
		// color codes before use. save calls untranslateColors to write them back. For example,
		// '&6Dealer' is kept in memory as the gold color code followed by 'Dealer'.
		if(lobbyvillagerPrefix != null)
			ConfigValue.lobbyvillager_prefix = translateColors(lobbyvillagerPrefix);
		if(dealerTitle != null)
			ConfigValue.dealer_title = translateColors(dealerTitle);
		if(itemspawnerEffect != null)
			ConfigValue.itemspawner_effect = itemspawnerEffect;
		if(itemspawnerSound != null)
			ConfigValue.itemspawner_sound = itemspawnerSound;
		if(anticheatEnabled != null)
			ConfigValue.anticheat_enabled = anticheatEnabled;
		if(bedDropsAmount != null)
			ConfigValue.bed_drops_amount = bedDropsAmount;
		// The four sign lines are translated one at a time. A missing line keeps its previous text
		// while the other lines still update.
		if(signLine1 != null)
			ConfigValue.sign_line1 = translateColors(signLine1);
		if(signLine2 != null)
			ConfigValue.sign_line2 = translateColors(signLine2);
		if(signLine3 != null)
			ConfigValue.sign_line3 = translateColors(signLine3);
		if(signLine4 != null)
			ConfigValue.sign_line4 = translateColors(signLine4);
        // These SQL fields are read later in this same method by initDatabase, which builds the
        // storage from them. Changing them outside a load has no effect until the next loadValues
        // call.
        if(sqlEnabled != null)
        	ConfigValue.sql_enabled = sqlEnabled;
        if(sqlHost != null)
            ConfigValue.sql_host = sqlHost;
		if(sqlPort != null)
		    ConfigValue.sql_port = sqlPort;
        if(sqlDatabase != null)
            ConfigValue.sql_database = sqlDatabase;
        if(sqlUser != null)
            ConfigValue.sql_user = sqlUser;
        if(sqlPassword != null)
            ConfigValue.sql_password = sqlPassword;
		if(signAntispamEnabled != null)
			ConfigValue.sign_antispam_enabled = signAntispamEnabled;
		if(signAntispamDelay != null)
			ConfigValue.sign_antispam_delay = signAntispamDelay;
		if(motdEnabled != null)
			ConfigValue.motd_enabled = motdEnabled;
		if(motdLine1 != null)
			ConfigValue.motd_line1 = translateColors(motdLine1);
		if(motdLine2 != null)
			ConfigValue.motd_line2 = translateColors(motdLine2);
		if(autojoinEnabled != null)
			ConfigValue.autojoin_enabled = autojoinEnabled;
		if(autojoinArena != null)
			ConfigValue.autojoin_arena = autojoinArena;
		if(deathmessageRemove != null)
			ConfigValue.deathmessage_remove = deathmessageRemove;
		if(customchatmessageEnabled != null)
			ConfigValue.customchatmessage_enabled = customchatmessageEnabled;
		if(customchatmessageMessage != null)
			ConfigValue.customchatmessage_message = translateColors(customchatmessageMessage);
		if(customchatmessageOnlyforPlayers != null)
			ConfigValue.customchatmessage_onlyfor_players = customchatmessageOnlyforPlayers;
		if(spectatorAutojoin != null)
			ConfigValue.spectator_autojoin = spectatorAutojoin;
		if(spectatorJoinmessage != null)
			ConfigValue.spectator_joinmessage = spectatorJoinmessage;
		// Stored without a lower bound, unlike regeneration-amount-at-the-same-time further down,
		// which rejects values at or below zero.
		if(regenerationSpeedMs != null)
			ConfigValue.regeneration_speed_ms = regenerationSpeedMs;
		if(permissionBasicAlloweveryone != null)
			ConfigValue.permission_basic_alloweveryone = permissionBasicAlloweveryone;
		if(leavemessageAtEnd != null)
			ConfigValue.leavemessage_at_end = leavemessageAtEnd;
		if(bungeecordSubchannel != null)
			ConfigValue.bungeecord_subchannel = bungeecordSubchannel;
		if(destroyableFarmland != null)
			ConfigValue.destroyable_farmland = destroyableFarmland;
		if(deathmessagePrivate != null)
			ConfigValue.deathmessage_private = deathmessagePrivate;
		if(deathmessageCustomEnabled != null)
			ConfigValue.deathmessage_custom_enabled = deathmessageCustomEnabled;
		// Unlike the fallback lists, a present custom death message list replaces the old entries
		// even when it is empty. The list is cleared and each line is color-translated in file
		// order. Because it is cleared in place, ConfigValue keeps the same list object.
		if(deathmessageCustomKilled != null) {
			ConfigValue.deathmessage_custom_killed.clear();

			for(String s:deathmessageCustomKilled)
				ConfigValue.deathmessage_custom_killed.add(translateColors(s));
		}
		if(customchatmessageSpectatorEnabled != null)
			ConfigValue.customchatmessage_spectator_enabled = customchatmessageSpectatorEnabled;
		if(customchatmessageSpectatorMessage != null)
			ConfigValue.customchatmessage_spectator_message = translateColors(customchatmessageSpectatorMessage);
		if(customchatmessageSpectatorPublic != null)
			ConfigValue.customchatmessage_spectator_public = customchatmessageSpectatorPublic;
		if(noRain != null)
			ConfigValue.no_rain = noRain;
        // Uses the same clear-and-refill rule as the killed death messages, applied to the void
        // death messages.
        if(deathmessageCustomVoid != null) {
            ConfigValue.deathmessage_custom_void.clear();

            for(String s : deathmessageCustomVoid)
                ConfigValue.deathmessage_custom_void.add(translateColors(s));
        }
		if(teamchatEnabled != null)
			ConfigValue.teamchat_enabled = teamchatEnabled;
		if(teamchatPublicPrefix != null)
			ConfigValue.teamchat_public_prefix = translateColors(teamchatPublicPrefix);
		if(dyeBlock != null)
			ConfigValue.dye_block = dyeBlock;
		if(dieinWater != null)
			ConfigValue.diein_water = dieinWater;
		if(dieinVoid != null)
			ConfigValue.diein_void = dieinVoid;
        // Replaces the whitelist whenever the key exists. parseMaterials may return an empty list
        // when no entry matched any Material.
        if(placeableblockWhitelist != null)
			ConfigValue.placeableblock_whitelist = placeableblockWhitelist;
		if(scoreboardHeartAlive != null)
			ConfigValue.scoreboard_heart_alive = translateColors(scoreboardHeartAlive);
		if(scoreboardHeartDead != null)
			ConfigValue.scoreboard_heart_dead = translateColors(scoreboardHeartDead);
		if(chatOthersUnvisible != null)
			ConfigValue.chat_others_unvisible = chatOthersUnvisible;
		if(playerColor != null)
			ConfigValue.player_color = playerColor;
		// A missing or empty hubcommands list falls back to four default leave commands. Leaving a
		// round by command therefore always has at least those entries.
		if(hubcommands != null && hubcommands.size() >= 1)
			ConfigValue.hubcommands = hubcommands;
        else
			ConfigValue.hubcommands = Arrays.asList(
					"/hub",
					"/leave",
					"/l",
					"/spawn"
			);
		if(border != null)
			ConfigValue.border = border;
		// An item is taken only when ItemUtil.fromString can parse it. The string is parsed once
		// for the check and again for the stored value. An item that cannot be parsed leaves the
		// previous item in place without a warning.
		if(teleporterItem != null && ItemUtil.fromString(teleporterItem) != null)
			ConfigValue.teleporter_item = ItemUtil.fromString(teleporterItem);
		if(minishopItem != null && ItemUtil.fromString(minishopItem) != null)
			ConfigValue.minishop_item = ItemUtil.fromString(minishopItem);
        if(rescueplatformItem != null && ItemUtil.fromString(rescueplatformItem) != null)
			ConfigValue.rescueplatform_item = ItemUtil.fromString(rescueplatformItem);
        if(tntsheepItem != null && ItemUtil.fromString(tntsheepItem) != null)
			ConfigValue.tntsheep_item = ItemUtil.fromString(tntsheepItem);
        if(magneticshoesItem != null && ItemUtil.fromString(magneticshoesItem) != null)
			ConfigValue.magneticshoes_item = ItemUtil.fromString(magneticshoesItem);
        if(trapItem != null && ItemUtil.fromString(trapItem) != null)
			ConfigValue.trap_item = ItemUtil.fromString(trapItem);
        if(bridgeItem != null && ItemUtil.fromString(bridgeItem) != null)
			ConfigValue.bridge_item = ItemUtil.fromString(bridgeItem);
		if(guarddogItem != null && ItemUtil.fromString(guarddogItem) != null)
			ConfigValue.guarddog_item = ItemUtil.fromString(guarddogItem);
        if(rescueplatformWidth != null)
			ConfigValue.rescueplatform_width = rescueplatformWidth;
        // Block data is parsed with BlockData.fromString. A null result keeps the previous
        // material and logs the unknown string under the Main category.
        if(rescueplatformMaterial != null) {
			BlockData data = BlockData.fromString(rescueplatformMaterial);

			if(data != null)
				ConfigValue.rescueplatform_material = data;
			else
				Logger.warn("Unknown block data '" + rescueplatformMaterial + "'", "Main");
		}
        if(tntsheepSpeed != null)
			ConfigValue.tntsheep_speed = tntsheepSpeed;
        if(bridgeMaxlength != null)
			ConfigValue.bridge_maxlength = bridgeMaxlength;
        if(bridgeMaterial != null) {
			BlockData data = BlockData.fromString(bridgeMaterial);

			if(data != null)
				ConfigValue.bridge_material = data;
			else
				Logger.warn("Unknown block data '" + bridgeMaterial + "'", "Main");
		}
		// Besides storing the bed block, this sets cache_bedblock_isbed. It is true only when
		// BedwarsMaterial finds a block-kind entry for the material whose data is present and has
		// type UsageType.BED_BLOCK. Any other material, or a lookup that finds nothing, sets it to
		// false. When the block data cannot be parsed, neither field changes.
		if(bedBlock != null) {
            BlockData data = BlockData.fromString(bedBlock);

            if(data != null) {
                ConfigValue.bed_block = data;

				final BedwarsMaterial bedBlockMaterial = BedwarsMaterial.findByMaterial(data.getMaterial(), ItemKind.BLOCK);

				ConfigValue.cache_bedblock_isbed = bedBlockMaterial != null
						&& bedBlockMaterial.getData() != null
						&& bedBlockMaterial.getData().getType() == UsageType.BED_BLOCK;
			} else
                Logger.warn("Unknown block data '" + bedBlock + "'", "Main");
        }
        if(specialitemRequiredpermission != null)
			ConfigValue.specialitem_requiredpermission = specialitemRequiredpermission;
        if(lobbyPrintmapinfoEnabled != null)
			ConfigValue.lobby_printmapinfo_enabled = lobbyPrintmapinfoEnabled;
        // A missing or empty map-info list falls back to four default lines. The %...% and {...}
        // tokens in them are kept as written and resolved later.
        if(lobbyPrintmapinfoLines != null && lobbyPrintmapinfoLines.size() >= 1)
			ConfigValue.lobby_printmapinfo_lines = lobbyPrintmapinfoLines;
        else
            ConfigValue.lobby_printmapinfo_lines = Arrays.asList(
            		"&7&m=================",
            		"&3%Lobby_PrintMapInfo_ArenaName%: &b{arena}",
            		"&3%Lobby_PrintMapInfo_BuildBy%: &b{madeby}",
            		"&7&m================="
            );
        if(titleInchat != null)
			ConfigValue.title_inchat = titleInchat;
        if(teleporterCountdownEnabled != null)
			ConfigValue.teleporter_countdown_enabled = teleporterCountdownEnabled;
        // Stored as read. Whether it is used depends on teleporter_countdown_enabled, which is set
        // just above.
        if(teleporterCountdown != null)
			ConfigValue.teleporter_countdown = teleporterCountdown;
        if(timerEnabled != null)
			ConfigValue.timer_enabled = timerEnabled;
        if(timer != null)
			ConfigValue.timer = timer;
        if(trackerDelay != null)
			ConfigValue.tracker_delay = trackerDelay;
        if(allowcommandStats != null)
			ConfigValue.allowcommand_stats = allowcommandStats;
        // This and several lobby titles use EntityUtil.translate instead of translateColors. The
        // result is stored exactly as returned.
        if(teamchatPublicPrefixMsg != null)
			ConfigValue.teamchat_public_prefix_msg = EntityUtil.translate(teamchatPublicPrefixMsg);
        // An unknown send-back way is ignored without a warning, and the previous value stays in
        // effect.
        if(autojoinWay != null) {
			AutoJoin_SendBackWay value = AutoJoin_SendBackWay.fromString(autojoinWay);

			if(value != null)
				ConfigValue.autojoin_way = value;
		}
        if(autojoinWayBungeecordLobby != null)
			ConfigValue.autojoin_way_bungeecord_lobby = autojoinWayBungeecordLobby;
        if(arenavotingEnabled != null)
			ConfigValue.arenavoting_enabled = arenavotingEnabled;
        if(bedOnlydestroyablewithTnt != null)
			ConfigValue.bed_onlydestroyablewith_tnt = bedOnlydestroyablewithTnt;
        if(motdArena != null)
			ConfigValue.motd_arena = motdArena;
        // When NPCType.fromString returns null, the current entity type is kept. No warning is
        // logged for these keys, unlike the block-data keys.
        if(entitytypeDealer != null) {
			NPCType type = NPCType.fromString(entitytypeDealer);

			if(type != null)
				ConfigValue.entitytype_dealer = type;
		}
        if(entitytypeHub != null) {
			NPCType type = NPCType.fromString(entitytypeHub);

			if(type != null)
				ConfigValue.entitytype_hub = type;
		}
        if(entitytypeTeamselect != null) {
			NPCType type = NPCType.fromString(entitytypeTeamselect);

			if(type != null)
				ConfigValue.entitytype_teamselect = type;
		}
        if(restartOncearenaend != null)
			ConfigValue.restart_oncearenaend = restartOncearenaend;
        if(allowcommandStatsGlobal != null)
			ConfigValue.allowcommand_stats_global = allowcommandStatsGlobal;
        // The countdown titles for 5 down to 1 seconds are each translated with
        // EntityUtil.translate. save writes each one back through EntityUtil.untranslate.
        if(lobbyCountdowntitleArena != null)
			ConfigValue.lobby_countdowntitle_arena = EntityUtil.translate(lobbyCountdowntitleArena);
        if(lobbyCountdowntitle5 != null)
			ConfigValue.lobby_countdowntitle_5 = EntityUtil.translate(lobbyCountdowntitle5);
        if(lobbyCountdowntitle4 != null)
			ConfigValue.lobby_countdowntitle_4 = EntityUtil.translate(lobbyCountdowntitle4);
        if(lobbyCountdowntitle3 != null)
			ConfigValue.lobby_countdowntitle_3 = EntityUtil.translate(lobbyCountdowntitle3);
        if(lobbyCountdowntitle2 != null)
			ConfigValue.lobby_countdowntitle_2 = EntityUtil.translate(lobbyCountdowntitle2);
        if(lobbyCountdowntitle1 != null)
			ConfigValue.lobby_countdowntitle_1 = EntityUtil.translate(lobbyCountdowntitle1);
        if(cloudsystemEnabled != null)
			ConfigValue.cloudsystem_enabled = cloudsystemEnabled;
        if(cloudsystemArena != null)
			ConfigValue.cloudsystem_arena = cloudsystemArena;
        // The level is looked up with PerformanceLevel.fromString. An unknown name is logged and
        // the previous level is kept.
        if(performance != null) {
			ConfigValue.PerformanceLevel level = ConfigValue.PerformanceLevel.fromString(performance);

			if(level != null)
				ConfigValue.performance = level;
			else
				Logger.warn("Unknown PerformanceLevel '" + performance + "'", "Main");
		}
        if(kickOutofarena != null)
			ConfigValue.kick_outofarena = kickOutofarena;
        if(arenavotingMaxarenas != null)
			ConfigValue.arenavoting_maxarenas = arenavotingMaxarenas;
        // Stored without a range check. The comment that save writes for this key warns against
        // values that are too low.
        if(forcestartTime != null)
			ConfigValue.forcestart_time = forcestartTime;
        if(lobbyCountdownstartCalculation != null)
			ConfigValue.lobby_countdownstart_calculation = lobbyCountdownstartCalculation;
        if(bedBlockDye != null)
			ConfigValue.bed_block_dye = bedBlockDye;
        if(notbuildableradiusItemspawner != null)
			ConfigValue.notbuildableradius_itemspawner = notbuildableradiusItemspawner;
        if(notbuildableradiusTeamspawn != null)
			ConfigValue.notbuildableradius_teamspawn = notbuildableradiusTeamspawn;
        if(notbuildableradiusEnabled != null)
			ConfigValue.notbuildableradius_enabled = notbuildableradiusEnabled;
        if(inventoryClear != null)
			ConfigValue.inventory_clear = inventoryClear;
        if(minishopSpeed != null)
			ConfigValue.minishop_speed = minishopSpeed;
        // The ranking sort key is resolved against the registered stat sets with
        // GameRegistry.findStatSet. An empty Optional logs a warning and keeps the old set. save
        // writes the set's id back, so the file holds whatever id the registry uses.
        if(rankingSortation != null) {
			final Optional<PlayerStatSet> opt = GameRegistry.findStatSet(rankingSortation);

			if(opt.isPresent())
				ConfigValue.ranking_sortation = opt.get();
			else
				Logger.warn("Unknown stat set \"" + rankingSortation + "\"", "Main");
		}
        if(placeholderapiEnabled != null)
			ConfigValue.placeholderapi_enabled = placeholderapiEnabled;
        if(serverJoinquitmessageEnabled != null)
			ConfigValue.server_joinquitmessage_enabled = serverJoinquitmessageEnabled;
        if(actionbarEnabled != null)
			ConfigValue.actionbar_enabled = actionbarEnabled;
        // The 0-second title uses translateColors, unlike the 1 to 5 second titles above.
        if(lobbyCountdowntitle0 != null)
			ConfigValue.lobby_countdowntitle_0 = translateColors(lobbyCountdowntitle0);
        // sql-type is resolved with SQLType.fromString. An unknown name keeps the previous type,
        // and initDatabase then uses that type's library, driver and name.
        if(sqlType != null) {
			SQLType type = SQLType.fromString(sqlType);

			if(type != null)
				ConfigValue.sql_type = type;
			else
				Logger.warn("Unknown SQLType '" + sqlType + "'", "Main");
		}
        if(statsCountDeathsBeforebedbroken != null)
			ConfigValue.stats_count_deaths_beforebedbroken = statsCountDeathsBeforebedbroken;
        if(bedHologramEnabled != null)
			ConfigValue.bed_hologram_enabled = bedHologramEnabled;
        if(bedHologramMessageAlive != null)
			ConfigValue.bed_hologram_message_alive = EntityUtil.translate(bedHologramMessageAlive);
        if(dropOnlyItemspawner != null)
			ConfigValue.drop_only_itemspawner = dropOnlyItemspawner;
        if(tabRemovenonplayers != null)
			ConfigValue.tab_removenonplayers = tabRemovenonplayers;
        if(destroyblockBuiltbyplayers != null)
			ConfigValue.destroyblock_builtbyplayers = destroyblockBuiltbyplayers;
        if(dateformat != null)
			ConfigValue.dateformat = dateformat;
        if(ipDisplay != null)
			ConfigValue.ip_display = ipDisplay;
        // The guard dog type is parsed with EntityUtil.getEntityType. An unknown name is logged
        // and ignored.
        if(guarddogType != null) {
			EntityType type = EntityUtil.getEntityType(guarddogType);

			if(type != null)
				ConfigValue.guarddog_type = type;
			else
				Logger.warn("Unknown entitytype '" + guarddogType + "'", "Main");
		}
		// The PvPLevels experience amounts are stored one by one, so a missing key leaves only its
		// own amount at the previous value.
		if(pvplevelsEnabled != null)
			ConfigValue.pvplevels_enabled = pvplevelsEnabled;
		if(pvplevelsExpWin != null)
			ConfigValue.pvplevels_exp_win = pvplevelsExpWin;
		if(pvplevelsExpLose != null)
			ConfigValue.pvplevels_exp_lose = pvplevelsExpLose;
		if(pvplevelsExpBeddestroy != null)
			ConfigValue.pvplevels_exp_beddestroy = pvplevelsExpBeddestroy;
		if(pvplevelsExpKillplayer != null)
			ConfigValue.pvplevels_exp_killplayer = pvplevelsExpKillplayer;
		if(pvplevelsExpKillplayerLastinteam != null)
			ConfigValue.pvplevels_exp_killplayer_lastinteam = pvplevelsExpKillplayerLastinteam;
		if(signblockEnabled != null)
			ConfigValue.signblock_enabled = signblockEnabled;
		if(signblockMaterial != null) {
			BlockData data = BlockData.fromString(signblockMaterial);

			if(data != null)
				ConfigValue.signblock_material = data;
			else
				Logger.warn("Unknown block data '" + signblockMaterial + "'", "Main");
		}
		// Each sign-block state color is parsed separately with EntityUtil.parseDyeColor, so one
		// bad color affects only its own state.
		if(signblockColorStopped != null) {
			DyeColor color = EntityUtil.parseDyeColor(signblockColorStopped);

			if(color != null)
				ConfigValue.signblock_color_stopped = color;
			else
				Logger.warn("Unknown color '" + signblockColorStopped + "'", "Main");
		}
		if(signblockColorLobby != null) {
			DyeColor color = EntityUtil.parseDyeColor(signblockColorLobby);

			if(color != null)
				ConfigValue.signblock_color_lobby = color;
			else
				Logger.warn("Unknown color '" + signblockColorLobby + "'", "Main");
		}
		if(signblockColorRunning != null) {
			DyeColor color = EntityUtil.parseDyeColor(signblockColorRunning);

			if(color != null)
				ConfigValue.signblock_color_running = color;
			else
				Logger.warn("Unknown color '" + signblockColorRunning + "'", "Main");
		}
		if(signblockColorReseting != null) {
			DyeColor color = EntityUtil.parseDyeColor(signblockColorReseting);

			if(color != null)
				ConfigValue.signblock_color_reseting = color;
			else
				Logger.warn("Unknown color '" + signblockColorReseting + "'", "Main");
		}
		if(lobbyTeamOnchangeWearclothEnabled != null)
			ConfigValue.lobby_team_onchange_wearcloth_enabled = lobbyTeamOnchangeWearclothEnabled;
		// A present wear-cloth list always replaces the old one with a new ArrayList, even if that
		// list ends up empty. Entries ItemUtil cannot parse are logged and skipped, so the list
		// holds only valid items, in file order.
		if(lobbyTeamOnchangeWearclothMaterials != null) {
			ConfigValue.lobby_team_onchange_wearcloth_materials = new ArrayList<>();

			for(String s:lobbyTeamOnchangeWearclothMaterials) {
				ItemStack item = ItemUtil.fromString(s);

				if(item != null)
                    ConfigValue.lobby_team_onchange_wearcloth_materials.add(item);
				else
					Logger.warn("Unknown material '" + s + "'", "Main");
			}
		}
		if(tntAutoignite != null)
			ConfigValue.tnt_autoignite = tntAutoignite;
		if(bedDropsType != null)
			ConfigValue.bed_drops_type = bedDropsType;
		if(forcestartIgnoreminplayers != null)
            ConfigValue.forcestart_ignoreminplayers = forcestartIgnoreminplayers;
        if(monsterspawningEnabled != null)
			ConfigValue.monsterspawning_enabled = monsterspawningEnabled;
		if(entitytypeUpgradedealer != null) {
			NPCType type = NPCType.fromString(entitytypeUpgradedealer);

			if(type != null)
				ConfigValue.entitytype_upgradedealer = type;
		}
		if(upgradedealerTitle != null)
			ConfigValue.upgradedealer_title = translateColors(upgradedealerTitle);
		if(upgradeSpawnsize != null)
			ConfigValue.upgrade_spawnsize = upgradeSpawnsize;
		// All GUI materials follow one pattern: parse with ItemUtil.fromString, store on success,
		// and log and keep the old item on failure.
		if(guiSelectteamTeammaterial != null) {
			ItemStack item = ItemUtil.fromString(guiSelectteamTeammaterial);

			if(item != null)
				ConfigValue.gui_selectteam_teammaterial = item;
			else
				Logger.warn("Unknown material '" + guiSelectteamTeammaterial + "'", "Main");
		}
		if(guiSelectteamBackgroundmaterial != null) {
			ItemStack item = ItemUtil.fromString(guiSelectteamBackgroundmaterial);

			if(item != null)
				ConfigValue.gui_selectteam_backgroundmaterial = item;
			else
				Logger.warn("Unknown material '" + guiSelectteamBackgroundmaterial + "'", "Main");
		}
		if(guiSelectteamCentered != null)
			ConfigValue.gui_selectteam_centered = guiSelectteamCentered;
		if(guiAchievementsMaterialUnearned != null) {
			ItemStack item = ItemUtil.fromString(guiAchievementsMaterialUnearned);

			if(item != null)
				ConfigValue.gui_achievements_material_unearned = item;
			else
				Logger.warn("Unknown material '" + guiAchievementsMaterialUnearned + "'", "Main");
		}
		if(guiAchievementsMaterialEarned != null) {
			ItemStack item = ItemUtil.fromString(guiAchievementsMaterialEarned);

			if(item != null)
				ConfigValue.gui_achievements_material_earned = item;
			else
				Logger.warn("Unknown material '" + guiAchievementsMaterialEarned + "'", "Main");
		}
		if(guiAchievementsBackgroundmaterial != null) {
			ItemStack item = ItemUtil.fromString(guiAchievementsBackgroundmaterial);

			if(item != null)
				ConfigValue.gui_achievements_backgroundmaterial = item;
			else
				Logger.warn("Unknown material '" + guiAchievementsBackgroundmaterial + "'", "Main");
		}
		if(guiAchievementsCentered != null)
			ConfigValue.gui_achievements_centered = guiAchievementsCentered;
		if(guiSpectatortpBackgroundmaterial != null) {
			ItemStack item = ItemUtil.fromString(guiSpectatortpBackgroundmaterial);

			if(item != null)
				ConfigValue.gui_spectatortp_backgroundmaterial = item;
			else
				Logger.warn("Unknown material '" + guiSpectatortpBackgroundmaterial + "'", "Main");
		}
		if(guiSpectatortpCentered != null)
			ConfigValue.gui_spectatortp_centered = guiSpectatortpCentered;
        if(guiHubvillagerCentered != null)
            ConfigValue.gui_hubvillager_centered = guiHubvillagerCentered;
		if(hunger != null)
			ConfigValue.hunger = hunger;
		if(interacting != null)
			ConfigValue.interacting = interacting;
		// Only a non-empty list replaces the achievement message. An empty list keeps the previous
		// lines.
		if(earnachievementMessage != null && earnachievementMessage.size() >= 1)
			ConfigValue.earnachievement_message = earnachievementMessage;
		// A non-empty blacklist is rebuilt from scratch. Blank entries are skipped, known names
		// are resolved with Materials.findByName, and unknown names are logged. An empty list in
		// the file keeps the previous blacklist.
		if(explosionBlocksBlacklist != null && explosionBlocksBlacklist.size() >= 1) {
			ConfigValue.explosion_blocks_blacklist = new ArrayList<>();

			for(String s:explosionBlocksBlacklist) {
				if(s.equals(""))
					continue;

				Material item = Materials.findByName(s);

				if(item != null)
					ConfigValue.explosion_blocks_blacklist.add(item);
				else
					Logger.warn("Unknown material '" + s + "'", "Main");
			}
		}
		if(lobbyEndstatsEnabled != null)
			ConfigValue.lobby_endstats_enabled = lobbyEndstatsEnabled;
		// As with the achievement message, an empty lore list keeps the previous lore.
		if(guiSelectteamTeammaterialLore != null && guiSelectteamTeammaterialLore.size() >= 1)
			ConfigValue.gui_selectteam_teammaterial_lore = guiSelectteamTeammaterialLore;
		if(guiSelectteamTeammaterialLoreEachplayer != null)
			ConfigValue.gui_selectteam_teammaterial_lore_eachplayer = EntityUtil.translate(guiSelectteamTeammaterialLoreEachplayer);
		if(deathSkipscreen != null)
			ConfigValue.death_skipscreen = deathSkipscreen;
		if(beddestroyMessageEnabled != null)
			ConfigValue.beddestroy_message_enabled = beddestroyMessageEnabled;
		if(beddestroyMessage != null)
			ConfigValue.beddestroy_message = beddestroyMessage;
		if(guiArenasguiJoinableItem != null) {
			ItemStack item = ItemUtil.fromString(guiArenasguiJoinableItem);

			if(item != null)
				ConfigValue.gui_arenasgui_joinable_item = item;
			else
				Logger.warn("Unknown material '" + guiArenasguiJoinableItem + "'", "Main");
		}
		if(guiArenasguiNot_joinableItem != null) {
			ItemStack item = ItemUtil.fromString(guiArenasguiNot_joinableItem);

			if(item != null)
				ConfigValue.gui_arenasgui_not_joinable_item = item;
			else
				Logger.warn("Unknown material '" + guiArenasguiNot_joinableItem + "'", "Main");
		}
		if(rescueplatformNodamage != null)
			ConfigValue.rescueplatform_nodamage = rescueplatformNodamage;
		if(scoreboardIngameTeamsleft != null)
			ConfigValue.scoreboard_ingame_teamsleft = scoreboardIngameTeamsleft;
        if(scoreboardIngameTeamsleftDead != null)
			ConfigValue.scoreboard_ingame_teamsleft_dead = scoreboardIngameTeamsleftDead;
        if(teambalance != null)
			ConfigValue.teambalance = teambalance;
		if(deathSpectateEnabled != null)
			ConfigValue.death_spectate_enabled = deathSpectateEnabled;
		if(deathSpectateTime != null)
			ConfigValue.death_spectate_time = deathSpectateTime;
		// The list is cleared, then each entry is split on ':'. Entries with fewer than two parts,
		// or with a speed that is not a number, are logged and skipped. For example, '&aFast:2.5'
		// becomes a SpeedType with the translated name and speed 2.5f. Parts after the second are
		// ignored.
		if(spectatorChangespeedTypes != null) {
			ConfigValue.spectator_changespeed_types.clear();

			for(String s:spectatorChangespeedTypes) {
				String[] spl = s.split(":");

				if(spl.length >= 2) {
					if(BedwarsUtil.isDouble(spl[1])) {
						ConfigValue.spectator_changespeed_types.add(new ChangeSpeedItemHandler.SpeedType(EntityUtil.translate(spl[0]), Float.parseFloat(spl[1])));
					} else
						Logger.warn("Speed value in a SpeedType isn't a number", "Main");
				} else
					Logger.warn("SpeedTypes requires at least 2 paramter", "Main");
			}
		}
		if(spectatorNightvision != null)
			ConfigValue.spectator_nightvision = spectatorNightvision;
		if(dieinBorderBottom != null)
			ConfigValue.diein_border_bottom = dieinBorderBottom;
		if(rescueplatformAutobreakEnabled != null)
			ConfigValue.rescueplatform_autobreak_enabled = rescueplatformAutobreakEnabled;
		if(rescueplatformAutobreakTime != null)
			ConfigValue.rescueplatform_autobreak_time = rescueplatformAutobreakTime;
		if(tntCanbreakblocks != null)
			ConfigValue.tnt_canbreakblocks = tntCanbreakblocks;
		// The height is read as a Double and narrowed to float: the double cast unboxes it and the
		// float cast narrows it, so 2.0 becomes 2.0f.
		if(spawnerhologramHeight != null)
			ConfigValue.spawnerhologram_height = (float) (double) spawnerhologramHeight;
		if(spawnerhologramSpeed != null)
			ConfigValue.spawnerhologram_speed = spawnerhologramSpeed;
		if(tntCanbreakblocksBreakbyPlayer != null)
			ConfigValue.tnt_canbreakblocks_breakby_player = tntCanbreakblocksBreakbyPlayer;
		if(placeableblockWhitelistEnabled != null)
			ConfigValue.placeableblock_whitelist_enabled = placeableblockWhitelistEnabled;
		// An unknown cloudsystem-extra value is dropped without a warning, and the previous
		// setting stays.
		if(cloudsystemExtra != null) {
			ConfigValue.CloudSystemExtra extra = ConfigValue.CloudSystemExtra.fromString(cloudsystemExtra);

			if(extra != null)
				ConfigValue.cloudsystem_extra = extra;
		}
		if(regenerationThreaded != null)
			ConfigValue.regeneration_threaded = regenerationThreaded;
		if(lobbybreakEnabled != null)
			ConfigValue.lobbybreak_enabled = lobbybreakEnabled;
        if(lobbybreakRadius != null)
			ConfigValue.lobbybreak_radius = lobbybreakRadius;
        // The coin amounts are stored one by one, so a missing key leaves only its own amount at
        // the previous value.
        if(coinsEnabled != null)
			ConfigValue.coins_enabled = coinsEnabled;
        if(coinsGiveWin != null)
			ConfigValue.coins_give_win = coinsGiveWin;
        if(coinsGiveLose != null)
			ConfigValue.coins_give_lose = coinsGiveLose;
        if(coinsGiveBeddestroy != null)
			ConfigValue.coins_give_beddestroy = coinsGiveBeddestroy;
        if(coinsGiveKillplayer != null)
			ConfigValue.coins_give_killplayer = coinsGiveKillplayer;
        if(coinsGiveKillplayerFinal != null)
			ConfigValue.coins_give_killplayer_final = coinsGiveKillplayerFinal;
        if(coinsGiveKillplayerLastinteam != null)
			ConfigValue.coins_give_killplayer_lastinteam = coinsGiveKillplayerLastinteam;
		if(statssignLine1 != null)
			ConfigValue.statssign_line1 = translateColors(statssignLine1);
        if(statssignLine2 != null)
		    ConfigValue.statssign_line2 = translateColors(statssignLine2);
        if(statssignLine3 != null)
		    ConfigValue.statssign_line3 = translateColors(statssignLine3);
        if(statssignLine4 != null)
		    ConfigValue.statssign_line4 = translateColors(statssignLine4);
		if(giveitemsOnEnabled != null)
			ConfigValue.giveitems_on_enabled = giveitemsOnEnabled;
		// The give-items lists are cleared and refilled, in file order, with the result of
		// ItemUtil.fromString for each key. A present but empty list in the file empties them.
		if(giveitemsOnRoundstart != null) {
            ConfigValue.giveitems_on_roundstart.clear();

			for(String key: giveitemsOnRoundstart)
				ConfigValue.giveitems_on_roundstart.add(ItemUtil.fromString(key));
		}
		if(giveitemsOnRoundstartArmor != null) {
            ConfigValue.giveitems_on_roundstart_armor.clear();

			for(String key: giveitemsOnRoundstartArmor)
				ConfigValue.giveitems_on_roundstart_armor.add(ItemUtil.fromString(key));
		}
		if(giveitemsOnRespawn != null) {
            ConfigValue.giveitems_on_respawn.clear();

            for(String key: giveitemsOnRespawn)
				ConfigValue.giveitems_on_respawn.add(ItemUtil.fromString(key));
		}
		if(giveitemsOnRespawnArmor != null) {
            ConfigValue.giveitems_on_respawn_armor.clear();

            for(String key: giveitemsOnRespawnArmor)
				ConfigValue.giveitems_on_respawn_armor.add(ItemUtil.fromString(key));
		}
		if(languagePerUser != null)
			ConfigValue.language_per_user = languagePerUser;
		if(endlobbyShowKickTime != null)
			ConfigValue.endlobby_show_kick_time = endlobbyShowKickTime;
		if(endlobbyCountdownTime != null)
            ConfigValue.endlobby_countdown_time = endlobbyCountdownTime;
        // The explosion, fall, fire and default death message lists use the same
        // clear-and-translate rule as the killed and void lists.
        if(deathmessageCustomExplosion != null) {
            ConfigValue.deathmessage_custom_explosion.clear();

            for(String s : deathmessageCustomExplosion)
                ConfigValue.deathmessage_custom_explosion.add(translateColors(s));
        }
		if(deathmessageCustomFall != null) {
			ConfigValue.deathmessage_custom_fall.clear();

			for(String s : deathmessageCustomFall)
				ConfigValue.deathmessage_custom_fall.add(translateColors(s));
		}
		if(deathmessageCustomFire != null) {
			ConfigValue.deathmessage_custom_fire.clear();

			for(String s : deathmessageCustomFire)
				ConfigValue.deathmessage_custom_fire.add(translateColors(s));
		}
		if(deathmessageCustomDefault != null) {
			ConfigValue.deathmessage_custom_default.clear();

			for(String s : deathmessageCustomDefault)
				ConfigValue.deathmessage_custom_default.add(translateColors(s));
		}
		// Stored as read. initDatabase may later append a required parameter to it.
		if(sqlParameters != null)
			ConfigValue.sql_parameters = sqlParameters;
		if(scoreboardIngameDisplayEmptyteams != null)
			ConfigValue.scoreboard_ingame_display_emptyteams = scoreboardIngameDisplayEmptyteams;
		if(dealerTitleGui != null)
			ConfigValue.dealer_title_gui = translateColors(dealerTitleGui);
		if(upgradedealerTitleGui != null)
			ConfigValue.upgradedealer_title_gui = translateColors(upgradedealerTitleGui);
		if(armorInteractable != null)
			ConfigValue.armor_interactable = armorInteractable;
		if(bedInteractable != null)
			ConfigValue.bed_interactable = bedInteractable;
		if(chatPlayingPrivate != null)
			ConfigValue.chat_playing_private = chatPlayingPrivate;
		if(executeonRoundstart != null)
			ConfigValue.executeon_roundstart = executeonRoundstart;
		if(explosiveMultiplierKnockback != null)
			ConfigValue.explosive_multiplier_knockback = explosiveMultiplierKnockback;
		if(explosiveMultiplierDamage != null)
			ConfigValue.explosive_multiplier_damage = explosiveMultiplierDamage;
        if(fireballItem != null) {
            ItemStack item = ItemUtil.fromString(fireballItem);

            if(item != null)
                ConfigValue.fireball_item = item;
            else
                Logger.warn("Unknown material '" + fireballItem + "'", "Main");
        }
		if(customchatmessageMessagePlaceholderTeamNone != null)
			ConfigValue.customchatmessage_message_placeholder_team_none = translateColors(customchatmessageMessagePlaceholderTeamNone);
		if(customchatmessageMessagePlaceholderTeamcolorNone != null)
			ConfigValue.customchatmessage_message_placeholder_teamcolor_none = translateColors(customchatmessageMessagePlaceholderTeamcolorNone);
		if(villagerInteractOpenshop != null)
			ConfigValue.villager_interact_openshop = villagerInteractOpenshop;
		if(villagerInteractRuncommand != null)
			ConfigValue.villager_interact_runcommand = villagerInteractRuncommand;
		if(villagerInteractRuncommandAsop != null)
			ConfigValue.villager_interact_runcommand_asop = villagerInteractRuncommandAsop;
		if(deathSkipscreenAdvanced != null)
			ConfigValue.death_skipscreen_advanced = deathSkipscreenAdvanced;
		if(deathSpectateRespawnmsgAstitle != null)
			ConfigValue.death_spectate_respawnmsg_astitle = deathSpectateRespawnmsgAstitle;
		if(kickOutofarenaLobby != null)
			ConfigValue.kick_outofarena_lobby = kickOutofarenaLobby;
		if(recalculateRankingAutoDelay != null)
			ConfigValue.recalculate_ranking_auto_delay = recalculateRankingAutoDelay;
		if(recalculateRankingAutoPeriod != null)
			ConfigValue.recalculate_ranking_auto_period = recalculateRankingAutoPeriod;
        if(fireballYield != null)
            ConfigValue.fireball_yield = fireballYield;
		if(bedDestroyablebyTnt != null)
			ConfigValue.bed_destroyableby_tnt = bedDestroyablebyTnt;
		if(bridgeNeedsmaterials != null)
			ConfigValue.bridge_needsmaterials = bridgeNeedsmaterials;
		// Stored raw. The {days}, {hours}, {minutes} and {seconds} placeholders are filled from
		// the entry strings applied just below.
		if(displayCountingTime != null)
			ConfigValue.display_counting_time = displayCountingTime;
		if(displayCountingTimeEntryOnlyNonnull != null)
			ConfigValue.display_counting_time_entry_only_nonnull = displayCountingTimeEntryOnlyNonnull;
		if(displayCountingTimeEntryDays != null)
			ConfigValue.display_counting_time_entry_days = displayCountingTimeEntryDays;
		if(displayCountingTimeEntryHours != null)
            ConfigValue.display_counting_time_entry_hours = displayCountingTimeEntryHours;
		if(displayCountingTimeEntryMinutes != null)
			ConfigValue.display_counting_time_entry_minutes = displayCountingTimeEntryMinutes;
		if(displayCountingTimeEntrySeconds != null)
			ConfigValue.display_counting_time_entry_seconds = displayCountingTimeEntrySeconds;
		// Parsed with UnusualBlockDropHandling.fromString. An invalid option is logged and the
		// current handling is kept.
		if(unusualBlockdropsHandling != null) {
			final ConfigValue.UnusualBlockDropHandling handling = ConfigValue.UnusualBlockDropHandling.fromString(unusualBlockdropsHandling);

			if(handling != null)
				ConfigValue.unusual_blockdrops_handling = handling;
			else
				Logger.warn("'" + unusualBlockdropsHandling + "' is not a valid option", "Main");
		}
		if(tabRemoveplayers != null)
			ConfigValue.tab_removeplayers = tabRemoveplayers;
		// Zero or negative values are rejected with a warning, and the previous count is kept. The
		// warning itself states that such values would break regeneration.
		if(regenerationAmountAtTheSameTime != null) {
            if(regenerationAmountAtTheSameTime <= 0) // illegal
				Logger.warn("\"regeneration-amount-at-the-same-time\" has to be more than 0, otherwise it'll break the regeneration system", "Main");
			else
				ConfigValue.regeneration_amount_at_the_same_time = regenerationAmountAtTheSameTime;
		}
        // Each line must have exactly three ':'-separated parts, name:duration:level, with integer
        // duration and level. The level is stored as an amplifier one lower, so 'SPEED:200:2'
        // gives SPEED for 200 ticks with amplifier 1, and save adds the one back. A present key
        // always builds a new list. Bad lines are logged and dropped while the good ones are kept.
        if(giveeffectsOnRespawn != null) {
            ConfigValue.giveeffects_on_respawn = new ArrayList<>();

            for(String line : giveeffectsOnRespawn) {
                String[] spl = line.split(":");

                if(spl.length == 3) {
                    if(BedwarsUtil.isInteger(spl[1]) && BedwarsUtil.isInteger(spl[2])) {
                        PotionEffectType potionType = PotionEffectType.getByName(spl[0]);

                        if(potionType != null)
                            ConfigValue.giveeffects_on_respawn.add(
                                    new PotionEffect(
                                            potionType,
                                            Integer.parseInt(spl[1]),
                                            Integer.parseInt(spl[2]) - 1
                                    )
                            );
                        else
                            Logger.warn("\"giveeffects-on-respawn\": " + spl[0] + " isn't a valid effect type", "Main");
                    } else
                        Logger.warn("\"giveeffects-on-respawn\": " + spl[1] + " or " + spl[2] + " isn't a valid number", "Main");
                } else
                    Logger.warn("\"giveeffects-on-respawn\": \"" + line + "\" has " + spl.length + " :, but 3 are needed", "Main");
            }
		}
		if(endlobbyFlying != null)
			ConfigValue.endlobby_flying = endlobbyFlying;
        if(smartItemSharingEnabled != null)
            ConfigValue.smart_item_sharing_enabled = smartItemSharingEnabled;
		// The loser commands fall back to one default command when missing or empty, the same rule
		// as prize_commands.
		if(prizeLoserCommands != null && prizeLoserCommands.size() >= 1)
			ConfigValue.prize_loser_commands = prizeLoserCommands;
		else
			ConfigValue.prize_loser_commands = Arrays.asList(
					"eco give {name} 5"
			);
        if(fireballMultiplierKnockback != null)
            ConfigValue.fireball_multiplier_knockback = fireballMultiplierKnockback;
        if(fireballMultiplierDamage != null)
            ConfigValue.fireball_multiplier_damage = fireballMultiplierDamage;
        if(languagePerUserRequiresPermission != null)
            ConfigValue.language_per_user_requires_permission = languagePerUserRequiresPermission;
        if(guarddogHealth != null)
            ConfigValue.guarddog_health = guarddogHealth;
        if(fireballFlyStraight != null)
            ConfigValue.fireball_fly_straight = fireballFlyStraight;
        if(fireballFlySpeed != null)
            ConfigValue.fireball_fly_speed = fireballFlySpeed;
        if(explosionRaycheck != null)
            ConfigValue.explosion_raycheck = explosionRaycheck;
        if(blockSpreadingEnabled != null)
            ConfigValue.block_spreading_enabled = blockSpreadingEnabled;
        if(rescueplatformYDifference != null)
            ConfigValue.rescueplatform_y_difference = rescueplatformYDifference;
        if(tntsheepFuseTime != null)
            ConfigValue.tntsheep_fuse_time = tntsheepFuseTime;
        if(dropsKillerAutoPickup != null)
            ConfigValue.drops_killer_auto_pickup = dropsKillerAutoPickup;
        if(placeholderapiNotInsideArena != null)
            ConfigValue.placeholderapi_not_inside_arena = placeholderapiNotInsideArena;
        // Entries are lowercased and collected into a set. Entries that differ only in case
        // collapse into one, and file order is not kept.
        if(blockedCommands != null)
            ConfigValue.blocked_commands = blockedCommands.stream()
                    .map(String::toLowerCase)
                    .collect(Collectors.toSet());

		// This is only a warning, and both features stay enabled. The check runs only when both
		// keys were present and true.
		if(bungeecordEnabled != null && autojoinEnabled != null && bungeecordEnabled && autojoinEnabled)
			Logger.warn("BungeeCord and AutoJoin are enabled at the same time!!", "Main");

		// initialize
		if(firstLoad) {
			// Arena loading starts only on the very first load. Later reloads keep using the
			// loader initialized here.
			MBedwars.arenaLoader.initialize();
		}

		// BACKUPS FOR UPDATES
		final boolean versionChanged = version == null || !version.equals(MBedwars.getVersion());

		// The backup runs only for callers that ask for it. load() passes false, so a version
		// change at startup is reported through the return value but not backed up.
		if(versionChanged && createBackup) {
			// The backup runs on a new thread, so copying the folder does not hold up the caller.
			// The rest of this method continues straight away.
			new Thread() {

				@Override
				public void run() {
					// make backup
					final String backupName = "u-" + (version != null ? version : "unknown");
					final FolderBackup backup = new FolderBackup(backupName);

					Logger.info("New version detected! Creating backup of your folder... (" + BedwarsUtil.getRelativePath(backup.getFile()) + ")");

					// backup() returns the elapsed time on success or null on failure. In both
					// cases the save and reload below still run.
					final Long backupTime = backup.backup();

					if(backupTime != null)
						Logger.info("Finished in " + BedwarsUtil.formatCountingTime(backupTime));
					else
						Logger.info("Failed! (Maybe a file with the name already exists?)");

                    // update file value
                    save();

                    // The save() call above rewrote the file with the running version, so the file
                    // no longer counts as a version change. This reload skips loadValues
                    // (checkValues false), which avoids a second backup, and passes on the
                    // original resetStats and sender.
                    reloadWith(resetStats, sender, false);
				}
			}.start();
		}

		// Any running storage is shut down before initDatabase replaces BedwarsUtil.storage, so
		// the old service does not keep running after its reference is overwritten. On the first
		// load there is none to shut down.
		if(BedwarsUtil.storage != null)
			BedwarsUtil.storage.shutdown();

		// Chooses SQL or file storage from the values just applied. Every path through it assigns
		// a new storage object, so start() below always has a target.
		initDatabase();

		BedwarsUtil.storage.start();

		Logger.log("Successfully started service: " + BedwarsUtil.storage.getType().name());

		// Cleared only after the storage has started, so a later loadValues call skips arena
		// initialization.
		firstLoad = false;

        // All values now live in ConfigValue or in locals, so the parsed file contents are
        // dropped. The next load or save fills the manager again.
        configManager.clear(); // make sure to free up some memory

		// reloadWith uses true to stop its own reload and leave it to the backup thread, if one
		// was started.
		return versionChanged;
	}

    /**
     * Builds BedwarsUtil.storage. With SQL disabled it creates a FileStorage. With SQL enabled, it
     * downloads and loads the driver library for the configured type when needed. It falls back to
     * FileStorage with an error if that library is not loaded, and otherwise builds a Hikari
     * configuration from the ConfigValue SQL fields and wraps it in SqlStorage.
     */
    private static void initDatabase() {
        if (ConfigValue.sql_enabled) {
            // download database drivers, if needed
            if (ConfigValue.sql_type.getLibrary() != null)
                try {
                    // downloadDriver reports whether the library is available. Only then is the
                    // driver class loaded by name with Class.forName, so JDBC can find it.
                    if (BedwarsUtil.worldManager.downloadDriver(ConfigValue.sql_type.getLibrary())) {
                    	// load driver
                        Class.forName(ConfigValue.sql_type.getDriver());
                    }
                } catch (Exception e) {
                    // Failures while downloading or loading the class are only printed. The
                    // isLoaded check below decides whether SQL can still be used.
                    e.printStackTrace();
                }

            // check for some fails
            if (ConfigValue.sql_type.getLibrary() != null && !ConfigValue.sql_type.getLibrary().isLoaded()) {
                // Without its library loaded, the SQL type is not used. File storage takes over
                // for this session, while sql_enabled stays true in ConfigValue.
                BedwarsUtil.storage = new FileStorage();

                Logger.error("FAILED TO OPEN SQL CONNECTION: Failed to download/read needed drivers.\n"
                        + "Make sure that you have a working internet connection or try to wait a bit and restart your server");

                return;
            }

            // define some params
            for (String param : new String[]{"allowMultiQueries=true"}) {
                // Spaces are removed only for this check, so 'allowMultiQueries = true' counts as
                // present. A missing parameter is appended with &, so '?useSSL=false' becomes
                // '?useSSL=false&allowMultiQueries=true'. A string that does not start with ? is
                // set to '?allowMultiQueries=true'. The result is written back to
                // ConfigValue.sql_parameters.
                if(!ConfigValue.sql_parameters.replace(" ", "").contains(param)) {
                    if (!ConfigValue.sql_parameters.startsWith("?"))
                        ConfigValue.sql_parameters = "?" + param;
                    else
                        ConfigValue.sql_parameters+= "&" + param;
                }
            }

            // These are Hikari pool settings. The three data source properties turn on
            // prepared-statement caching for up to 250 statements of up to 2048 characters each,
            // for drivers that support these properties.
            HikariConfig config = new HikariConfig();
            // The URL is jdbc:<type name>://host:port/database followed by the parameter string.
            // For example, host localhost, port 3306, database bw and parameters
            // ?allowMultiQueries=true give jdbc:<type
            // name>://localhost:3306/bw?allowMultiQueries=true.
            config.setJdbcUrl("jdbc:" + ConfigValue.sql_type.getName() + "://" + ConfigValue.sql_host + ":" + ConfigValue.sql_port + "/" + ConfigValue.sql_database + ConfigValue.sql_parameters);
            config.setUsername(ConfigValue.sql_user);
            config.setPassword(ConfigValue.sql_password);
            config.setDriverClassName(ConfigValue.sql_type.getDriver());
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

            // SqlStorage receives both the pool configuration and the type. It is started by the
            // start() call in loadValues.
            BedwarsUtil.storage = new SqlStorage(config, ConfigValue.sql_type);
        } else
            BedwarsUtil.storage = new FileStorage(); // in case of conf reload
    }

    /**
     * Public reload entry point that rereads the file first (checkValues true). It returns false
     * when another reload still holds the lock, or when a version change handed the reload to the
     * backup thread. It returns true when the reload ran here.
     */
    public static boolean reload(boolean resetStats, @Nullable CommandSender sender) {
        return reloadWith(resetStats, sender, true);
    }

    /**
     * The order of steps matters. The lock is checked before the file is read, the language is
     * loaded before the lock is taken, and the lock is taken before the disable tasks and config
     * classes run. finishReload releases the lock in two steps.
     */
    private static boolean reloadWith(boolean resetStats, @Nullable CommandSender sender, boolean checkValues) {
		// Runs before the lock check, so it runs even when this reload is refused.
		MBedwars.prepare();

		// Any lock still held means a reload is in progress. This one is refused and nothing
		// changes.
		if(reloadLocks >= 1)
			return false;

		// Skipped when called from the backup thread, which has already applied the values and
		// rewritten the file.
		if(checkValues) {
			if(loadValues(true, resetStats, sender))
				return false;
		}

		// The language is loaded before the lock and timer are set, so a refused reload never
		// reaches this point.
		LanguageConfig.load();

		// Two lock units per reload. reloadLocks returns to 0 only after finishReload has been
		// called twice, and only then do the enable tasks run.
		reloadLocks += RELOAD_LOCK_STEP;
		reloadSender = sender;
		reloadStartTime = System.currentTimeMillis();

		// run() is called directly on the object instead of being scheduled, so the whole block
		// runs immediately on the calling thread before reloadWith returns. The disable tasks run
		// first; their counterpart, the enable tasks, run in finishReload.
		new BukkitRunnable() {
			@Override
			public void run() {
				// unregister tasks
				for(Runnable runnable:BedwarsUtil.disableTasks)
					runnable.run();

				// load everything
				GameDoneConfig.load();

				ItemSpawnerConfig.load();

				ShopConfig.load();

				ArenaConfig.load();

				JoinConfig.load();

				// Modules load after the core config classes and before the stats refresh below is
				// created.
				ModuleLoader.loadModules();

                // The stats refresh is wrapped in a Synchronizer subclass. It is only constructed
                // here, and running its body is left to Synchronizer. The body does nothing unless
                // resetStats is set.
                new Synchronizer() {
                    @Override
                    public void run() {
                    	if(resetStats) {
							// Existing ranking statues are removed before new entries are placed.
							// The loop walks a copy of the list, so remove() may change
							// BedwarsUtil.rankingStatues without breaking the iteration.
							final StatsCollection stats = new StatsCollection();

							// clear up state
                            for(RankingStatue statue:new ArrayList<>(BedwarsUtil.rankingStatues))
                                statue.remove();

							final StatsLoader statsLoader = null;

							statsLoader.apply(stats);

							RankingConfig.apply(stats);

							// entries is indexed by ranking position starting at 0. Null slots
							// mean no player holds that position and are skipped. Signs and
							// statues use the one-based place, so index 0 is place 1.
							for(int i = 0; i < stats.entries.length; i++) {
								final StatsCollection.Entry entry = stats.entries[i];

								if(entry == null)
									continue;

								// Copied into a final local so the lambdas below can capture the
								// index.
								final int place = i;

								// The player's data is handled inside this callback rather than
								// after the call, so the loop moves on to the next place without
								// waiting for the displays to update.
								PlayerDataCache.fetch(entry.uuid, value -> {
									// Reference comparison: when the cached value for this place
									// is the same object, the displays already show it and the
									// update is skipped.
									if(StatsCache.values[place] == value)
										return;

									// Stored before the properties lookup, so a second fetch that
									// returns the same object for this place stops at the check
									// above.
									StatsCache.values[place] = value;
									PlayerProperties.load(entry.uuid, properties -> {
										// Falls back to '?' when the player has no
										// bedwars:username property. The cast expects the stored
										// value to be a String.
										String username = (String) properties.get("bedwars:username").orElse("?");

										// Only the first three places (indices 0 to 2) have
										// ranking statues. Every place can have stats signs.
										if(place < 3) {
											// place + 1 turns the zero-based index into the
											// one-based place, so index 0 fetches the statues for
											// place 1.
											final Iterator<RankingStatue> it = BedwarsUtil.getRankingStatuesByPlace(place + 1);

											while(it.hasNext()) {
												final RankingStatue statue = it.next();

												// The entry is set first, so update() refreshes the
												// statue with the new player and value.
												statue.setEntry(value, username);
												statue.update();
											}
										}

										// The same one-based place lookup as for statues. Every
										// sign for that place gets the entry and is updated in
										// turn.
										final Iterator<StatsSign> it = BedwarsUtil.getStatsSignsByPlace(place + 1);

										while(it.hasNext()) {
											final StatsSign sign = it.next();

											sign.setEntry(value, username);
											sign.update();
										}
									});
								});
							}
                        }
					}
				};

				AchievementConfig.load();

				HologramConfig.load();

				ScoreboardConfig.load();

				GuiConfig.load();

				StatsConfig.load();

				PrizeConfig.load();

				// The update check runs again on every reload, after the statistics and prize
				// configs have loaded.
				MBedwars.updateChecker.recheck();

				SignConfig.load();
			}
		}.run();

		// Returning true means the reload ran. The lock stays held until finishReload has brought
		// it back to 0.
		return true;
	}

	/**
	 * Rebuilds the whole file from the current ConfigValue fields, in the order and grouping
	 * shown, and then writes it. Clearing first drops entries left from an earlier load or save,
	 * so nothing is duplicated. Each key uses the spelling that loadValues reads. Converted values
	 * are turned back into a file form (&-codes, item key strings, block data strings, enum names)
	 * that the next load can parse.
	 */
	public static void save() { // store default values
		configManager.clear();
		// Writes the running version as the description that loadValues compares. This is how a
		// rewritten file stops counting as a version change.
		configManager.addDescription("version", MBedwars.getVersion());
		configManager.addComment("The messages, which the plugin is sending to the player, will be taken of that file (located in the 'languages' folder)");
		configManager.addComment("If 'language-per-player' is also enabled then this language is also automatically the default language for players whose language hasn't been created");
		configManager.addConfig("language-file", ConfigValue.language_file);

		configManager.addEmptyLine();

		configManager.addComment("Enabling this will cause the plugin to load every messages file of the 'folder'");
		configManager.addComment("The plugin will then automatically send the message in the language of the player");
		configManager.addComment("The RAM usage will increase as every message from every language has to be kept in memory");
		configManager.addComment("A few messages, such as those in the scoreboard, may remain in the same language as 'language-file'");
		configManager.addConfig("language-per-user", ConfigValue.language_per_user);

		configManager.addEmptyLine();

		configManager.addComment("An addition to \"language-per-user\": Players require the permission mbedwars.langperuser for it to work");
		configManager.addComment("\"language-per-user\" must be set to true as well when using this feature");
		configManager.addConfig("language-per-user-requires-permission", ConfigValue.language_per_user_requires_permission);

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled then only people with the permission 'mbedwars.beta' will be able to join");
		configManager.addConfig("beta", ConfigValue.beta);

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled then the world time will change itself, only for playing players, to 5000.");
		configManager.addConfig("always-day", ConfigValue.always_day);

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled then the world won't rain for playing players anymore");
		configManager.addConfig("no-rain", ConfigValue.no_rain);

		configManager.addEmptyLine();

		configManager.addComment("Enabling this config causes the plugin to save the players inventory before they enter an arena");
		configManager.addComment("Once they leave the arena their inventory will be replaced by the saved one");
		configManager.addComment("If disabled then their inventory won't change causing them to keep the items they got from bedwars");
		configManager.addComment("Because of that it's not recommended to disable it, unless you decide to e.g. use \"inventory-clear\" or don't want the plugin to replace the items from your hub");
		configManager.addConfig("inventory-backup", ConfigValue.inventory_backup);

		configManager.addEmptyLine();

		configManager.addComment("Enable/disable if it shall clear the players inventory after he left an arena");
		configManager.addComment("This config has no effect when \"inventory-backup\" is enabled");
		configManager.addConfig("inventory-clear", ConfigValue.inventory_clear);

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, people can't change their gamemode to creative or enable flying");
		configManager.addConfig("anticheat-enabled", ConfigValue.anticheat_enabled);

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, everyone will be able to use /bw leave and /bw stats");
		configManager.addConfig("permission-basic-alloweveryone", ConfigValue.permission_basic_alloweveryone);

		configManager.addEmptyLine();

		configManager.addComment("Setting this to false causes the \"player x left the arena\" message to not getting displayed when he forcefully left because he got destroyed");
		configManager.addConfig("leavemessage-at-end", ConfigValue.leavemessage_at_end);

		configManager.addEmptyLine();

		configManager.addComment("Players will leave the round if they're using one of these commands");
		// Lists are written as list items under their key. For hubcommands this is the stored
		// list, which may be the default fallback from loadValues.
		configManager.addListItems(ConfigValue.hubcommands, "hubcommands");

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, the name by the player will be colored (works via packets (you won't see the color of players if they're in an other team))");
		configManager.addConfig("player-color", ConfigValue.player_color);

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, players will see a border if they're near of it");
		configManager.addConfig("border", ConfigValue.border);

		configManager.addEmptyLine();

		configManager.addComment("The server will automatically restart itself if this config is enabled and when an arena ends");
		configManager.addConfig("restart-oncearenaend", ConfigValue.restart_oncearenaend);

		configManager.addEmptyLine();

		configManager.addComment("Players will get kicked if they're teleporting themself more than 12 blocks away from their location");
		configManager.addConfig("kick-outofarena", ConfigValue.kick_outofarena);

		configManager.addEmptyLine();

		configManager.addComment("Players will get kicked if they're teleporting themself while they're in lobby");
		configManager.addConfig("kick-outofarena-lobby", ConfigValue.kick_outofarena_lobby);

		configManager.addEmptyLine();

		configManager.addComment("Disabling this will remove the message which is coming when a player is entering or leaving the server");
		configManager.addComment("If it's on true this plugin won't make any changes to these messages");
		configManager.addConfig("server-joinquitmessage-enabled", ConfigValue.server_joinquitmessage_enabled);

		configManager.addEmptyLine();

		configManager.addComment("Setting this to false will (almost) completly disable the use of actionbar messages");
		configManager.addComment("Actionbar messages are only supported for 1.8 and higher");
		configManager.addConfig("actionbar-enabled", ConfigValue.actionbar_enabled);

		configManager.addEmptyLine();

		configManager.addComment("Will hide players that aren't in the round for the playing players");
		configManager.addComment("Spectators are also getting hidden");
		configManager.addComment("Spectators will only see themself and players inside the round");
		configManager.addConfig("tab-removenonplayers", ConfigValue.tab_removenonplayers);

		configManager.addEmptyLine();

		configManager.addComment("Will hide playing players and spectators for non-playing players");
		configManager.addComment("Nobody will see spectators when this is enabled");
		configManager.addConfig("tab-removeplayers", ConfigValue.tab_removeplayers);

		configManager.addEmptyLine();

		configManager.addComment("Setting this to false causes monsters to not spawn inside arenas");
		configManager.addConfig("monsterspawning-enabled", ConfigValue.monsterspawning_enabled);

		configManager.addEmptyLine();

		configManager.addComment("This config is required if you are using upgrades because this config is setting the radius of your base size, the center point is the bed location");
		configManager.addConfig("upgrade-spawnsize", ConfigValue.upgrade_spawnsize);

		configManager.addEmptyLine();

		configManager.addComment("If this config is disabled then the foodlevel of the players won't change (Only ingame)");
		configManager.addConfig("hunger", ConfigValue.hunger);

		configManager.addEmptyLine();

		configManager.addComment("Disabling this causes the player to not being able to interact with specific materials");
		configManager.addComment("These include: workbench, anvil, furnace, beacon, hopper and enchanting table");
		configManager.addConfig("interacting", ConfigValue.interacting);

		configManager.addEmptyLine();

		configManager.addComment("The message that'll be sent when a player is receiving an achievement");
		configManager.addComment("Placeholders: {name}, {description}");
		configManager.addListItems(ConfigValue.earnachievement_message, "earnachievement-message");

		configManager.addEmptyLine();

		configManager.addComment("Disable/enable the auto teambalance in the lobby");
		configManager.addComment("It tries to make the teams as fair as possible");
		configManager.addConfig("teambalance", ConfigValue.teambalance);

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled then the configs which start with 'giveitems-on-' will work");
		configManager.addConfig("giveitems-on-enabled", ConfigValue.giveitems_on_enabled);

		configManager.addEmptyLine();

		// Items are converted back to key strings with ItemUtil.toKeyString, the counterpart of
		// the ItemUtil.fromString call used when loading.
		List<String> roundstartItems = new ArrayList<>();

		for(ItemStack item : ConfigValue.giveitems_on_roundstart) {
			roundstartItems.add(ItemUtil.toKeyString(item));
        }
		configManager.addComment("Specify here which items should be given on round start");
		configManager.addComment("'giveitems-on-enabled' has to be enabled for that!");
		configManager.addListItems(roundstartItems, "giveitems-on-roundstart");

		configManager.addEmptyLine();

		List<String> roundstartArmor = new ArrayList<>();

		for(ItemStack item : ConfigValue.giveitems_on_roundstart_armor) {
			roundstartArmor.add(ItemUtil.toKeyString(item));
        }
		configManager.addComment("Specify here which armor items should be set to the inventory slots on round start");
		configManager.addComment("'giveitems-on-enabled' has to be enabled for that!");
		configManager.addListItems(roundstartArmor, "giveitems-on-roundstart-armor");

		configManager.addEmptyLine();

		List<String> respawnItems = new ArrayList<>();

		for(ItemStack item : ConfigValue.giveitems_on_respawn) {
			respawnItems.add(ItemUtil.toKeyString(item));
        }
		configManager.addComment("Specify here which items should be given on respawn");
		configManager.addComment("'giveitems-on-enabled' has to be enabled for that!");
		configManager.addListItems(respawnItems, "giveitems-on-respawn");

		configManager.addEmptyLine();

		List<String> respawnArmor = new ArrayList<>();

		for(ItemStack item : ConfigValue.giveitems_on_respawn_armor) {
			respawnArmor.add(ItemUtil.toKeyString(item));
        }
		configManager.addComment("Specify here which armor items should be set to the inventory slots on respawn");
		configManager.addComment("'giveitems-on-enabled' has to be enabled for that!");
		configManager.addListItems(respawnArmor, "giveitems-on-respawn-armor");

		configManager.addEmptyLine();

		List<String> respawnEffects = new ArrayList<>();

		for(PotionEffect effect : ConfigValue.giveeffects_on_respawn) {
			// Written as name:duration:level with level equal to amplifier + 1, which reverses the
			// minus one in loadValues; an amplifier of 1 is written as level 2.
			respawnEffects.add(effect.getType().getName() + ":" + effect.getDuration() + ":" + (effect.getAmplifier() + 1));
        }
		configManager.addComment("Specify here which potion effects the player shall gain after he respawns");
        configManager.addComment("\"giveitems-on-enabled\" has no effect to this");
		configManager.addComment("Usage: <pottion effect name>:<duration in ticks (20 ticks = 1 sec):<level>");
		configManager.addListItems(respawnEffects, "giveeffects-on-respawn");

		configManager.addEmptyLine();

		configManager.addComment("If set to false then players won't be able to move or drop the armor in their inventory");
		configManager.addConfig("armor-interactable", ConfigValue.armor_interactable);

		configManager.addEmptyLine();

		configManager.addComment("This command is getting executed when a round start");
		configManager.addConfig("executeon-roundstart", ConfigValue.executeon_roundstart);

        configManager.addEmptyLine();

        configManager.addComment("These commands will be blocked for players and spectators");
        // Written from the lowercase set built by loadValues, so after a save the file shows the
        // lowercased entries.
        configManager.addListItems(ConfigValue.blocked_commands, "blocked-commands");

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== LOBBY ==========");
		configManager.addEmptyLine();

		configManager.addComment("To which time the time should be set when using forcestart");
        configManager.addComment("Changing this to a too low value is dangerous.");
		configManager.addConfig("forcestart-time", ConfigValue.forcestart_time);

		configManager.addEmptyLine();

		configManager.addComment("The arena will start when someone is using the forcestart item and if this config is enabled even if there are less players than configurated");
		configManager.addConfig("forcestart-ignoreminplayers", ConfigValue.forcestart_ignoreminplayers);

		configManager.addEmptyLine();

		configManager.addComment("This calculation is being used when the countdown in the lobby is starting.");
        configManager.addComment("Changing this to a too low value is dangerous.");
        configManager.addComment("Placeholder: {teams}, {teamplayers}");
		configManager.addConfig("lobby-countdownstart-calculation", ConfigValue.lobby_countdownstart_calculation);

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, the lines by the config 'lobby-printmapinfo-lines' will be printed in the lobby in the 10th secound");
		configManager.addConfig("lobby-printmapinfo-enabled", ConfigValue.lobby_printmapinfo_enabled);

		configManager.addEmptyLine();

		configManager.addComment("The lines which will be printed before the game begins");
		configManager.addComment("Placeholder: {arena}, {madeby}, {players}, {maxplayers}, {teams}, {teamsize}");
		configManager.addComment("You can use ^# to create space");
		configManager.addListItems(ConfigValue.lobby_printmapinfo_lines, "lobby-printmapinfo-lines");

		configManager.addEmptyLine();

		configManager.addComment("This message will be displayed at the same time as the printmapinfo (only 1.7.10 or higher!)");
		configManager.addComment("Placeholder: {arena}, {players}, {maxplayers}, {author}");
		// Titles loaded with EntityUtil.translate are written back with EntityUtil.untranslate.
		configManager.addConfig("lobby-countdowntitle-arena", EntityUtil.untranslate(ConfigValue.lobby_countdowntitle_arena));

		configManager.addEmptyLine();

		configManager.addComment("These messages which will be displayed 5 secounds until the game ends (only 1.7.10 or higher!)");
		configManager.addConfig("lobby-countdowntitle-5", EntityUtil.untranslate(ConfigValue.lobby_countdowntitle_5));
		configManager.addConfig("lobby-countdowntitle-4", EntityUtil.untranslate(ConfigValue.lobby_countdowntitle_4));
		configManager.addConfig("lobby-countdowntitle-3", EntityUtil.untranslate(ConfigValue.lobby_countdowntitle_3));
		configManager.addConfig("lobby-countdowntitle-2", EntityUtil.untranslate(ConfigValue.lobby_countdowntitle_2));
		configManager.addConfig("lobby-countdowntitle-1", EntityUtil.untranslate(ConfigValue.lobby_countdowntitle_1));
		configManager.addConfig("lobby-countdowntitle-0", EntityUtil.untranslate(ConfigValue.lobby_countdowntitle_0));

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled and if a player is changing than he will wear the dyed item 'lobby-team-onchange-wearcloth-material'");
		configManager.addConfig("lobby-team-onchange-wearcloth-enabled", ConfigValue.lobby_team_onchange_wearcloth_enabled);

		configManager.addEmptyLine();

		// Wear-cloth items are converted back to key strings from the in-memory list, so entries
		// dropped as unknown during loading do not reappear in the file.
		List<String> wearclothMaterials = new ArrayList<>();

		for(ItemStack item : ConfigValue.lobby_team_onchange_wearcloth_materials) {
            wearclothMaterials.add(ItemUtil.toKeyString(item));
		}
		configManager.addComment("The armor that the player will wear");
		configManager.addComment("'lobby-team-onchange-wearcloth-enabled' has to be enabled for this");
		configManager.addListItems(wearclothMaterials, "lobby-team-onchange-wearcloth-materials");

		configManager.addEmptyLine();

		configManager.addComment("If the stats should be shown in the endlobby");
		configManager.addConfig("lobby-endstats-enabled", ConfigValue.lobby_endstats_enabled);

		configManager.addEmptyLine();

		configManager.addComment("If the time until the player is getting kicked should be shown in the endlobby");
		configManager.addConfig("endlobby-show-kick-time", ConfigValue.endlobby_show_kick_time);

		configManager.addEmptyLine();

		configManager.addComment("How long the players should remain in the endlobby state until they get kicked out");
		configManager.addComment("Making the value of this config is dangerous and can cause unexpected and unwanted problems");
		configManager.addConfig("endlobby-countdown-time", ConfigValue.endlobby_countdown_time);

		configManager.addEmptyLine();

		configManager.addComment("Whether or not players are able to fly in endlobby");
		configManager.addConfig("endlobby-flying", ConfigValue.endlobby_flying);

		configManager.addEmptyLine();

		configManager.addComment("If the lobby should get destroyed after the arena starts");
		configManager.addComment("WARNING: The blocks of the lobby aren't being saved and won't get regenerated additionaly");
		configManager.addComment("Make sure that the lobby is inside your arena or that you are using a third party plugin such as CloudNet");
		configManager.addConfig("lobbybreak-enabled", ConfigValue.lobbybreak_enabled);

		configManager.addEmptyLine();

		configManager.addComment("The radius at which the blocks will get destroyed with the lobby point being at the middle");
		configManager.addComment("'lobbybreak-enabled' has to be enabled for this");
		configManager.addConfig("lobbybreak-radius", ConfigValue.lobbybreak_radius);

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== ARENA VOTING ==========");
		configManager.addEmptyLine();

		configManager.addComment("Enabling this config allows you to enter arenas with the regenerationtype 'MapVote'.");
		configManager.addComment("But afterwards you are not able to join normal arenas (with the regenerationtype region, world...) anymore.");
		configManager.addComment("To create a votingarena, use the 'MapVote' tag. For example: /bw arena create votinglobby -MapVote.");
		configManager.addComment("The made-by argument in when creating a mapvote arena is not required.");
		configManager.addConfig("arenavoting-enabled", ConfigValue.arenavoting_enabled);

		configManager.addEmptyLine();

		configManager.addComment("Set the maximum amount of arenas which should get voted");
		configManager.addConfig("arenavoting-maxarenas", ConfigValue.arenavoting_maxarenas);

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== BED ==========");
		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, players can destroy the bed of their team");
		configManager.addConfig("ownbed-destroyable", ConfigValue.ownbed_destroyable);

		configManager.addEmptyLine();

		configManager.addComment("Set the block that should be destroyed in a round");
		// Block data fields are written through getAsString, the form that BlockData.fromString
		// parses on the next load.
		configManager.addConfig("bed-block", ConfigValue.bed_block.getAsString());

		configManager.addEmptyLine();

		configManager.addComment("The plugin will automatically dye the beds to the corresponding team's color when enabled");
		configManager.addConfig("bed-block-dye", ConfigValue.bed_block_dye);

		configManager.addEmptyLine();

		configManager.addComment("The itemspawner that'll be dropped when a player is destroying a bed");
		configManager.addConfig("bed-drops-type", ConfigValue.bed_drops_type);

		configManager.addEmptyLine();

		configManager.addComment("The amount of the materials that will be droped once a player destroyed a bed (it'll take the material of the spawner by the config 'bed-drops-type')");
		configManager.addConfig("bed-drops-amount", ConfigValue.bed_drops_amount);

		configManager.addEmptyLine();

		configManager.addComment("If it's possible to break the bed with TNT or other kind of explosions (like a fireball, TNT Sheep etc.)");
		configManager.addConfig("bed-destroyableby-tnt", ConfigValue.bed_destroyableby_tnt);

		configManager.addEmptyLine();

		configManager.addComment("Enabling this config will make that that people will cause players not being able to break beds by hand");
		configManager.addComment("They then MUST use TNT or something that causes an explosion (like a fireball) to break it");
		configManager.addComment("Make sure \"bed-destroyableby-tnt\" is set to true, otherwise this config won't have any effect");
		configManager.addConfig("bed-onlydestroyablewith-tnt", ConfigValue.bed_onlydestroyablewith_tnt);

		configManager.addEmptyLine();

		configManager.addComment("Enabling this config will spawn a hologram above every living bed with the message of the config 'bed-hologram-message-alive'");
		configManager.addConfig("bed-hologram-enabled", ConfigValue.bed_hologram_enabled);

		configManager.addEmptyLine();

		configManager.addComment("Disabling this will cause that the player won't be able to interact with the bed block which you've placed during set-up");
		configManager.addComment("This will cause that e.g. the 'You can only sleep at night' won't appear");
		configManager.addConfig("bed-interactable", ConfigValue.bed_interactable);

		configManager.addEmptyLine();

		configManager.addComment("The message which is being displayed as a hologram above the bed when it's not broken. 'bed-hologram-enabled' has to be enabled for that!");
		configManager.addComment("Placeholders: {teamcolor}, {team}, {heart}");
		configManager.addConfig("bed-hologram-message-alive", EntityUtil.untranslate(ConfigValue.bed_hologram_message_alive));

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled then the message of the config 'beddestroy-message' will be send, when somebody breaks a bed");
		configManager.addConfig("beddestroy-message-enabled", ConfigValue.beddestroy_message_enabled);

		configManager.addEmptyLine();

		configManager.addComment("The message that will be send when someone breaks a bed");
		configManager.addComment("Placeholders: {team}, {teamcolor}, {player}, {playerteam}, {playerteamcolor}");
		configManager.addConfig("beddestroy-message", ConfigValue.beddestroy_message);

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== ITEM SPAWNER ==========");
		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, iron and gold are making particles once they spawn");
		configManager.addConfig("itemspawner-effect", ConfigValue.itemspawner_effect);

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, iron and gold are making a sound once they spawn");
		configManager.addConfig("itemspawner-sound", ConfigValue.itemspawner_sound);

        configManager.addEmptyLine();

        configManager.addComment("The height of the item spawner holograms");
        configManager.addConfig("spawnerhologram-height", ConfigValue.spawnerhologram_height);

        configManager.addEmptyLine();

        configManager.addComment("The animation speed of the item spawner holograms");
        configManager.addConfig("spawnerhologram-speed", ConfigValue.spawnerhologram_speed);

        configManager.addEmptyLine();

        configManager.addComment("\"Smart Item Sharing\" is a system that causes dropped items to be shared between players who are standing with the item");
        configManager.addComment("The vanilla minecraft system works by preferring one player while others don't obtain anything");
        configManager.addComment("This only works with items that itemspawners drop");
        configManager.addConfig("smart-item-sharing-enabled", ConfigValue.smart_item_sharing_enabled);

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== STATISTICS ==========");
		configManager.addEmptyLine();

		configManager.addComment("Display their statistics when they're writing /stats while they're inside an arena");
		configManager.addConfig("allowcommand-stats", ConfigValue.allowcommand_stats);

		configManager.addEmptyLine();

		configManager.addComment("Addition to \"allowcommand-stats\": Allow them to do that even when they're not in an arena");
		configManager.addConfig("allowcommand-stats-global", ConfigValue.allowcommand_stats_global);

		configManager.addEmptyLine();

		configManager.addComment("When disabled: Deaths won't be counted when your bed is destroyed");
		configManager.addConfig("stats-count-deaths-beforebedbroken", ConfigValue.stats_count_deaths_beforebedbroken);

		configManager.addEmptyLine();

		configManager.addComment("With which statistic the ranking should get sorted of");
		// The stat set is written by its id, which GameRegistry.findStatSet resolves on load.
		configManager.addConfig("ranking-sortation", ConfigValue.ranking_sortation.getId());

		configManager.addEmptyLine();

		configManager.addComment("After how many minutes after server start it should calculate the ranks");
		configManager.addComment("Use -1 to disable the automatic calculation completly");
		configManager.addConfig("recalculate-ranking-auto-delay", ConfigValue.recalculate_ranking_auto_delay);

		configManager.addEmptyLine();

		configManager.addComment("Similar to \"recalculate-ranking-auto-delay\", but will use this time after it used the other config once");
		configManager.addComment("Setting this to -1 will also completly disable the automatic calculation");
		configManager.addConfig("recalculate-ranking-auto-period", ConfigValue.recalculate_ranking_auto_period);

		configManager.addEmptyLine();

		configManager.addComment("How it should display the playing time");
		configManager.addComment("Placeholders: {days}, {hours}, {minutes}, {seconds}. Will take them from the configs below");
		configManager.addConfig("display-counting-time", ConfigValue.display_counting_time);

		configManager.addEmptyLine();

		configManager.addComment("What it should insert for placeholders in \"display-counting-time\"");
		configManager.addConfig("display-counting-time-entry-days", ConfigValue.display_counting_time_entry_days);
		configManager.addConfig("display-counting-time-entry-hours", ConfigValue.display_counting_time_entry_hours);
		configManager.addConfig("display-counting-time-entry-minutes", ConfigValue.display_counting_time_entry_minutes);
		configManager.addConfig("display-counting-time-entry-seconds", ConfigValue.display_counting_time_entry_seconds);

		configManager.addEmptyLine();

		configManager.addComment("True: Will only insert the \"display-counting-time-entry-*\" placeholders when they're not equal to 0");
		configManager.addConfig("display-counting-time-entry-only-nonnull", ConfigValue.display_counting_time_entry_only_nonnull);

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== BLOCK PLACE/BREAK ==========");
		configManager.addEmptyLine();

		configManager.addComment("What should happen with weird/unusal block drops");
		configManager.addComment("(like web that drops string or ender chests that drop obsidian)");
		configManager.addComment("Possible options:");
		configManager.addComment(" - KEEP = Don't change the drops");
		configManager.addComment(" - REPLACE_WITH_BLOCK_MATERIAL = Replace the drops with the broken block");
		configManager.addComment(" - REMOVE = Remove the drops completly, so that they drop nothing at all");
		// Passed as the enum value itself rather than its name(), unlike autojoin-way and
		// sql-type.
		configManager.addConfig("unusual-blockdrops-handling", ConfigValue.unusual_blockdrops_handling);

		configManager.addEmptyLine();

		configManager.addComment("Setting this to false cancells block spreading, this includes inter alia fire spreading");
		configManager.addConfig("block-spreading-enabled", ConfigValue.block_spreading_enabled);

		configManager.addEmptyLine();

		configManager.addComment("If this config is disabled, the configs which start with 'notbuildableradius-' won't work");
		configManager.addConfig("notbuildableradius-enabled", ConfigValue.notbuildableradius_enabled);

		configManager.addEmptyLine();

		configManager.addComment("The radius in which players aren't to place/break blocks at team spawnpoints (0 = disable)");
		configManager.addConfig("notbuildableradius-teamspawn", ConfigValue.notbuildableradius_teamspawn);

		configManager.addEmptyLine();

		configManager.addComment("The radius in which players aren't to place/break blocks at itemspawners (0 = disable)");
		configManager.addConfig("notbuildableradius-itemspawner", ConfigValue.notbuildableradius_itemspawner);

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled and if a player is buying for example wool, the wool will be dyed to his team-color");
		configManager.addConfig("dye-block", ConfigValue.dye_block);

		configManager.addEmptyLine();

        configManager.addComment("If this config is disabled, then the config 'placeableblock-whitelist' won't have any effect and every type of block will be placeable");
        configManager.addConfig("placeableblock-whitelist-enabled", ConfigValue.placeableblock_whitelist_enabled);

        configManager.addEmptyLine();

        configManager.addComment("In this config you're able to add blocks that players can place");
		configManager.addComment("Purchasable blocks are automatically in this list");
		configManager.addComment("Example: placeableblock-whitelist: wood, dark_oak_door, cake");
		// The whitelist is written as one comma-separated string of lowercase names, the format
		// parseMaterials splits on the next load.
		configManager.addConfig("placeableblock-whitelist", materialsToString(ConfigValue.placeableblock_whitelist));

		configManager.addEmptyLine();

		configManager.addComment("If this config is disabled, players can't trample on wheat anymore");
		configManager.addConfig("destroyable-farmland", ConfigValue.destroyable_farmland);

		configManager.addEmptyLine();

		configManager.addComment("This config will cause that players are only able to destroy blocks which have been placed by players of the arena.");
		configManager.addComment("By which it's not possible to break the arena.");
		configManager.addConfig("destroyblock-builtbyplayers", ConfigValue.destroyblock_builtbyplayers);

		configManager.addEmptyLine();

		configManager.addComment("TNT will get ignited automatically if someone is placing TNT");
		configManager.addConfig("tnt-autoignite", ConfigValue.tnt_autoignite);

		configManager.addEmptyLine();

		configManager.addComment("TNT won't break any blocks if this config is disabled");
		configManager.addConfig("tnt-canbreakblocks", ConfigValue.tnt_canbreakblocks);

        configManager.addEmptyLine();

        configManager.addComment("If this config is enabled then TNT will only break blocks placed by players");
        configManager.addConfig("tnt-canbreakblocks-breakby-player", ConfigValue.tnt_canbreakblocks_breakby_player);

        configManager.addEmptyLine();

        List<String> explosionBlacklist = new ArrayList<>();

		// Blacklisted materials are written with Materials.toString, the counterpart of the
		// Materials.findByName lookup on load.
		for(Material mat : ConfigValue.explosion_blocks_blacklist) {
            explosionBlacklist.add(Materials.toString(mat));
        }
		configManager.addComment("Inter alia these blocks won't get broken by tnt or creepers");
		configManager.addListItems(explosionBlacklist, "explosion-blocks-blacklist");

		configManager.addEmptyLine();

		configManager.addComment("Increasing this value will increase how far the player will get pushed away from explosives such as tnt");
		configManager.addConfig("explosive-multiplier-knockback", ConfigValue.explosive_multiplier_knockback);

		configManager.addEmptyLine();

		configManager.addComment("Increasing this value will increase the amount of the damage players will get from explosives such as tnt");
		configManager.addConfig("explosive-multiplier-damage", ConfigValue.explosive_multiplier_damage);

		configManager.addEmptyLine();

		configManager.addComment("Affects configs: explosion-blocks-blacklist, tnt-canbreakblocks-breakby-player");
		configManager.addComment("Settings this to false causes only the affected blocks to be destroyed and not those behind them");
		configManager.addComment("Illustration: [D][O]  X");
		configManager.addComment("X is the explosion, [D] and [O] are blocks, but only [O] gets destroyed when this config set to false");
		configManager.addComment("This config requires additional complex math and may cause lag");
		configManager.addConfig("explosion-raycheck", ConfigValue.explosion_raycheck);

        configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== DEATH ==========");
		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, particles will be created at the location some player dies");
		configManager.addConfig("particles-ondeath", ConfigValue.particles_ondeath);

		configManager.addEmptyLine();

		configManager.addComment("It'll try to not to display the \"You died!\" screen when enabled");
		configManager.addConfig("death-skipscreen", ConfigValue.death_skipscreen);

		configManager.addEmptyLine();

		configManager.addComment("[BETA] Won't show the death screen at all when enabled");
		configManager.addComment("When disabled: Will show it for half a second");
		configManager.addComment("The config \"config-skipscreen\" has to be enabled for it to work");
		configManager.addComment("It's a beta feature and currently has some issues");
		configManager.addComment("It is recommended to leave it on false on a production server");
		configManager.addConfig("death-skipscreen-advanced", ConfigValue.death_skipscreen_advanced);

		configManager.addEmptyLine();

		configManager.addComment("Players will enter the spectator mode for a short time when they die");
		configManager.addConfig("death-spectate-enabled", ConfigValue.death_spectate_enabled);

		configManager.addEmptyLine();

		configManager.addComment("Addition to the \"death-spectate-enabled\" config:");
		configManager.addComment("Configure how long the player shall stay as a spectator");
		configManager.addConfig("death-spectate-time", ConfigValue.death_spectate_time);

		configManager.addEmptyLine();

		configManager.addComment("Will display the \"respawn in\" message as a title and not above the hotbar");
		configManager.addConfig("death-spectate-respawnmsg-astitle", ConfigValue.death_spectate_respawnmsg_astitle);

		configManager.addEmptyLine();

		configManager.addComment("When enabled: Players will instantly die when they touch water");
		configManager.addConfig("diein-water", ConfigValue.diein_water);

		configManager.addEmptyLine();

		configManager.addComment("When enabled: Players will instantly die when they reach a y level of about -70");
		configManager.addConfig("diein-void", ConfigValue.diein_void);

		configManager.addEmptyLine();

		configManager.addComment("When abled: Players will instantly die when they touch the lower bottom of an arena");
		configManager.addComment("Will use y=0 as the lower part of the arena when the type of it is world");
		configManager.addConfig("diein-border-bottom", ConfigValue.diein_border_bottom);

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled then people will loose their items and exp once they die");
		configManager.addConfig("no-drops", ConfigValue.no_drops);

		configManager.addEmptyLine();

		configManager.addComment("Players will only drop items they got of an itemspawner if enabled");
		configManager.addComment("'no-drops' has no effects once enabled");
		configManager.addConfig("drop-only-itemspawner", ConfigValue.drop_only_itemspawner);

		configManager.addEmptyLine();

		configManager.addComment("Killers will automatically pick up the drops of their victims when enabled");
		configManager.addConfig("drops-killer-auto-pickup", ConfigValue.drops_killer_auto_pickup);

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== DEATH-MESSAGE ==========");
		configManager.addEmptyLine();

		configManager.addComment("It'll completly remove the deathmessage. Any other 'deathmessage-*' won't have any affect if enabled!");
		configManager.addConfig("deathmessage-remove", ConfigValue.deathmessage_remove);

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, death-messages by playing players won't be visible for players who aren't playing");
		configManager.addConfig("deathmessage-private", ConfigValue.deathmessage_private);

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, death-messages will be changed");
		configManager.addConfig("deathmessage-custom-enabled", ConfigValue.deathmessage_custom_enabled);

		configManager.addEmptyLine();

		configManager.addComment("How the custom deathmessages has to look like");
		configManager.addComment("Placeholder: {player}, {killer}, {team}, {teamcolor}, {killerteam}, {killerteamcolor}, {heartpercent} (0-100), {heartvisibleamount} (0-10), {heartamount} (0-20)");
		List<String> deathmessageKilled = new ArrayList<>();

		// Death messages are held with color codes already applied, so each line is converted back
		// to &-codes before it is written.
		for(String s : ConfigValue.deathmessage_custom_killed) {
		    deathmessageKilled.add(untranslateColors(s));
        }
		configManager.addListItems(deathmessageKilled, "deathmessage-custom-killed");

		configManager.addComment("Placeholder for any of these: {player}, {team}, {teamcolor}");
        List<String> deathmessageVoid = new ArrayList<>();

        for(String s : ConfigValue.deathmessage_custom_void) {
            deathmessageVoid.add(untranslateColors(s));
        }
        configManager.addListItems(deathmessageVoid, "deathmessage-custom-void");

        List<String> deathmessageExplosion = new ArrayList<>();

        for(String s : ConfigValue.deathmessage_custom_explosion) {
            deathmessageExplosion.add(untranslateColors(s));
        }
        configManager.addListItems(deathmessageExplosion, "deathmessage-custom-explosion");

		List<String> deathmessageFall = new ArrayList<>();

		for(String s : ConfigValue.deathmessage_custom_fall) {
			deathmessageFall.add(untranslateColors(s));
		}
		configManager.addListItems(deathmessageFall, "deathmessage-custom-fall");

		List<String> deathmessageFire = new ArrayList<>();

		for(String s : ConfigValue.deathmessage_custom_fire) {
			deathmessageFire.add(untranslateColors(s));
		}
		configManager.addListItems(deathmessageFire, "deathmessage-custom-fire");

		List<String> deathmessageDefault = new ArrayList<>();

		for(String s : ConfigValue.deathmessage_custom_default) {
			deathmessageDefault.add(untranslateColors(s));
		}
		configManager.addListItems(deathmessageDefault, "deathmessage-custom-default");

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== PRIZE ==========");
		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled prizes will be given to the winners & losers");
		configManager.addConfig("prize-enabled", ConfigValue.prize_enabled);

		configManager.addEmptyLine();

		configManager.addComment("The command that'll be executed for every player who wins a round");
		configManager.addComment("Uses also vault to identify if he earned money and will send him a message with the amount");
		configManager.addComment("Arguments: {name}, {uuid}");
		configManager.addListItems(ConfigValue.prize_commands, "prize-commands");

        configManager.addEmptyLine();

        configManager.addComment("The command that'll be executed for every player who loses a round");
        configManager.addComment("Arguments: {name}, {uuid}");
        configManager.addListItems(ConfigValue.prize_loser_commands, "prize-loser-commands");

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== PERFORMANCE ==========");
		configManager.addEmptyLine();

		configManager.addComment("This config essentially allows you to regulate how often you want stuff to get updated");
		configManager.addComment("Options:");
		configManager.addComment(" - Very_Low: Animations will look worse but performance will be better");
		configManager.addComment(" - Low");
		configManager.addComment(" - Normal: Looking good and not having to sacrifice too much performance");
		configManager.addComment(" - High");
		configManager.addComment(" - Ultra: Animations will look great but might decrease performance");
		configManager.addComment("");
		configManager.addComment("Things it's affecting:");
		configManager.addComment(" - Animation fluency of itemspawner holograms");
		configManager.addComment(" - Time until the auto-merging system kicks in");
		configManager.addComment(" - Animation fluency of expbar in lobby");
		configManager.addComment(" - Period time until border gets updated/displayed");
		configManager.addComment(" - Period time until upgraded effects get updated");
		configManager.addConfig("performance", ConfigValue.performance);

		configManager.addEmptyLine();

		configManager.addComment("Change the regeneration speed by an arena (1 = slowest)");
		configManager.addComment("Only works for arenas who have region as the regeneration type and only if \"regeneration-threadsafe\" is set to false");
		configManager.addConfig("regeneration-speed-ms", ConfigValue.regeneration_speed_ms);

		configManager.addEmptyLine();

        configManager.addComment("How many arenas can get regenerated at the same time");
        configManager.addComment("The arena is getting added to a queue when the configured amount gets reached");
        configManager.addConfig("regeneration-amount-at-the-same-time", ConfigValue.regeneration_amount_at_the_same_time);

        configManager.addEmptyLine();

        configManager.addComment("[BETA] Will run the regeneration process on a second thread");
        configManager.addComment("This will make it ultra fast with almost none TPS lost");
        configManager.addComment("It's possible that this config might break worlds and cause many errors");
        configManager.addComment("Plus there were cases where it didn't regenerate at all or caused some chunks to be empty");
        configManager.addComment("Stability on versions:");
        configManager.addComment(" 1.7         = Not tested");
        configManager.addComment(" 1.8 - 1.12  = OK with issues");
        configManager.addComment(" 1.13 - 1.14 = Runs a bit worse");
        configManager.addComment(" 1.15+       = Broken");
        configManager.addConfig("regeneration-threaded", ConfigValue.regeneration_threaded);

        configManager.addEmptyLine();
        configManager.addEmptyLine();

        configManager.addComment("========== INGAME/ROUND TIMER ==========");
		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled then an arena will automatically stop after a countdown has stopped");
		configManager.addConfig("timer-enabled", ConfigValue.timer_enabled);

		configManager.addEmptyLine();

		configManager.addComment("The amount of time until an arena will end by itself (in secounds)");
		configManager.addConfig("timer", ConfigValue.timer);

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== SPECTATING ==========");
		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, people who aren't playing can spectate a running game");
		configManager.addConfig("spectating", ConfigValue.spectating);

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, players who join as spectator will get the message specified in the messages-file as 'Spectator_HowToQuit'");
		configManager.addConfig("spectator-joinmessage", ConfigValue.spectator_joinmessage);

		configManager.addEmptyLine();

		configManager.addComment("Dead players will automatically enter the spectator mode if this config is enabled");
		configManager.addConfig("spectator-autojoin", ConfigValue.spectator_autojoin);

		configManager.addEmptyLine();

		configManager.addComment("The types of speed that the player can choose with the ChangeSpeed item");
		configManager.addComment("Each type should be build like this: <name>:<speed>");
		configManager.addComment("The default speed is 1, the max value is 10");
		List<String> changespeedTypes = new ArrayList<>();

		// Speed types are written as name:speed, with the name untranslated and the speed taken
		// from the SpeedType's float.
		for(ChangeSpeedItemHandler.SpeedType speedType : ConfigValue.spectator_changespeed_types) {
		    changespeedTypes.add(EntityUtil.untranslate(speedType.name) + ":" + speedType.speed);
        }
		configManager.addListItems(changespeedTypes, "spectator-changespeed-types");

		configManager.addEmptyLine();

		configManager.addComment("If spectators should have a night vision effect");
		configManager.addConfig("spectator-nightvision", ConfigValue.spectator_nightvision);

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== SPECIAL ITEMS ==========");
		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, players won't be able to buy special items, unless they're allowed to buy them.");
		configManager.addComment("The permission for each special item is: mbedwars.specialitem.<special item id>");
		configManager.addComment("List of IDs: http://wiki.example/index.php/SpecialItems");
		configManager.addConfig("specialitem-requiredpermission", ConfigValue.specialitem_requiredpermission);

		configManager.addEmptyLine();

		configManager.addComment("The material of the item for each special item");
		// Special item materials are written as key strings so ItemUtil.fromString can parse them
		// again.
		configManager.addConfig("teleporter-item", ItemUtil.toKeyString(ConfigValue.teleporter_item));
		configManager.addConfig("minishop-item", ItemUtil.toKeyString(ConfigValue.minishop_item));
        configManager.addConfig("rescueplatform-item", ItemUtil.toKeyString(ConfigValue.rescueplatform_item));
        configManager.addConfig("tntsheep-item", ItemUtil.toKeyString(ConfigValue.tntsheep_item));
        configManager.addConfig("magneticshoes-item", ItemUtil.toKeyString(ConfigValue.magneticshoes_item));
        configManager.addConfig("trap-item", ItemUtil.toKeyString(ConfigValue.trap_item));
        configManager.addConfig("bridge-item", ItemUtil.toKeyString(ConfigValue.bridge_item));
		configManager.addConfig("guarddog-item", ItemUtil.toKeyString(ConfigValue.guarddog_item));
		configManager.addConfig("fireball-item", ItemUtil.toKeyString(ConfigValue.fireball_item));

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, players will have to wait a few secounds until they will be teleported");
		configManager.addConfig("teleporter-countdown-enabled", ConfigValue.teleporter_countdown_enabled);

		configManager.addEmptyLine();

		configManager.addComment("The secounds the player will have to wait until he will be teleported (in secounds)");
		configManager.addConfig("teleporter-countdown", ConfigValue.teleporter_countdown);

		configManager.addEmptyLine();

		configManager.addComment("The speed of the MiniShop");
		configManager.addConfig("minishop-speed", ConfigValue.minishop_speed);

        configManager.addEmptyLine();

        configManager.addComment("The width of the rescue platform");
        configManager.addConfig("rescueplatform-width", ConfigValue.rescueplatform_width);

        configManager.addEmptyLine();

        configManager.addComment("The material that will be placed when using the rescue platform");
        configManager.addConfig("rescueplatform-material", ConfigValue.rescueplatform_material.getAsString());

        configManager.addEmptyLine();

        configManager.addComment("If players should get damage because of the rescue platform");
        configManager.addConfig("rescueplatform-nodamage", ConfigValue.rescueplatform_nodamage);

        configManager.addEmptyLine();

        configManager.addComment("If the rescue platform should get destroyed automatically after a specified time");
        configManager.addConfig("rescueplatform-autobreak-enabled", ConfigValue.rescueplatform_autobreak_enabled);

        configManager.addEmptyLine();

        configManager.addComment("The time in seconds when the rescue platform should get destroyed");
        configManager.addConfig("rescueplatform-autobreak-time", ConfigValue.rescueplatform_autobreak_time);

        configManager.addEmptyLine();

        configManager.addComment("The difference in the y-coordinate between the player and the spawning rescue platform");
        configManager.addComment("It's recommended to have it at least at -2, otherwise it's likely that the player won't reach it");
        configManager.addConfig("rescueplatform-y-difference", ConfigValue.rescueplatform_y_difference);

        configManager.addEmptyLine();

		configManager.addComment("The speed of the TNT Sheep");
		configManager.addConfig("tntsheep-speed", ConfigValue.tntsheep_speed);

        configManager.addEmptyLine();

        configManager.addComment("The time in seconds until the TNT on the TNT sheep explodes");
        configManager.addComment("It's not recommended to modify the value too much as it might break the animation");
        configManager.addConfig("tntsheep-fuse-time", ConfigValue.tntsheep_fuse_time);

		configManager.addEmptyLine();

		configManager.addComment("The maximum length of the bridge");
		configManager.addConfig("bridge-maxlength", ConfigValue.bridge_maxlength);

        configManager.addEmptyLine();

        configManager.addComment("Whether or not the player actually needs \"bridge-material\" in his inventory to build a bridge");
        configManager.addComment("Setting this to false will also cause them to not be taken from the inventory");
        configManager.addConfig("bridge-needsmaterials", ConfigValue.bridge_needsmaterials);

        configManager.addEmptyLine();

		configManager.addComment("The material that will be placed");
		configManager.addComment("It'll also take this block from the players' inventory when \"bridge-needsmaterials\" is enabled");
		configManager.addConfig("bridge-material", ConfigValue.bridge_material.getAsString());

		configManager.addEmptyLine();

		configManager.addComment("The time a player has to wait until he can use the tracker again (0 = instantly)");
		configManager.addConfig("tracker-delay", ConfigValue.tracker_delay);

        configManager.addEmptyLine();

        configManager.addComment("The entitytype of the guarddog");
        configManager.addComment("Full list of types: https://hub.spigotmc.org/javadocs/spigot/org/bukkit/entity/EntityType.html");
        // The entity type is saved by enum name, which EntityUtil.getEntityType parses on load.
        configManager.addConfig("guarddog-type", ConfigValue.guarddog_type.name());

		configManager.addEmptyLine();

		configManager.addComment("The amount of health with which the guarddog will spawn");
		configManager.addConfig("guarddog-health", ConfigValue.guarddog_health);

        configManager.addEmptyLine();

        configManager.addComment("The yield/size of the explosion that the fireball will cause");
        configManager.addConfig("fireball-yield", ConfigValue.fireball_yield);

        configManager.addEmptyLine();

		configManager.addComment("Increasing this value will increase how far the player will get pushed away from a fireball");
		configManager.addConfig("fireball-multiplier-knockback", ConfigValue.fireball_multiplier_knockback);

		configManager.addEmptyLine();

		configManager.addComment("Increasing this value will increase the amount of the damage players will get from a fireball");
		configManager.addConfig("fireball-multiplier-damage", ConfigValue.fireball_multiplier_damage);

        configManager.addEmptyLine();

        configManager.addComment("Configure whether or not the fireball shall fly straight");
        configManager.addComment("This has no effect on 1.16+ as it's always flying straight in those version");
        configManager.addConfig("fireball-fly-straight", ConfigValue.fireball_fly_straight);

        configManager.addEmptyLine();

        configManager.addComment("This config defines the fly speed of a fireball");
        configManager.addComment("Setting this config too low can cause an error. Default is 1.0");
        configManager.addConfig("fireball-fly-speed", ConfigValue.fireball_fly_speed);

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== GUIS ==========");
		configManager.addEmptyLine();

		configManager.addComment("The material of each team in the select team gui");
		configManager.addConfig("gui-selectteam-teammaterial", ItemUtil.toKeyString(ConfigValue.gui_selectteam_teammaterial));

		configManager.addEmptyLine();

		configManager.addComment("The lore lines of each team material in the select team gui");
		configManager.addComment("Placeholders: {eachplayer}, {players}, {allplayers}, {maxplayers}, {teams}, {maxplayersperteam}");
		configManager.addListItems(ConfigValue.gui_selectteam_teammaterial_lore, "gui-selectteam-teammaterial-lore");

		configManager.addEmptyLine();

		configManager.addComment("The {eachplayer} placeholder for the config gui-selectteam-teammaterial-lore");
		configManager.addComment("Placeholders: {name}");
		configManager.addConfig("gui-selectteam-teammaterial-lore-eachplayer", EntityUtil.untranslate(ConfigValue.gui_selectteam_teammaterial_lore_eachplayer));

		configManager.addEmptyLine();

		configManager.addComment("The background material in the select team gui");
		configManager.addConfig("gui-selectteam-backgroundmaterial", ItemUtil.toKeyString(ConfigValue.gui_selectteam_backgroundmaterial));

		configManager.addEmptyLine();

		configManager.addComment("If the select team gui should be centered");
		configManager.addConfig("gui_selectteam_centered", ConfigValue.gui_selectteam_centered);

		configManager.addEmptyLine();

		configManager.addComment("The unearned material of each achievement in the achievements gui");
		configManager.addConfig("gui-achievements-material-unearned", ItemUtil.toKeyString(ConfigValue.gui_achievements_material_unearned));

		configManager.addEmptyLine();

		configManager.addComment("The earned material of each achievement in the achievements gui");
		configManager.addConfig("gui-achievements-material-earned", ItemUtil.toKeyString(ConfigValue.gui_achievements_material_earned));

		configManager.addEmptyLine();

		configManager.addComment("The background material in the achievements gui");
		configManager.addConfig("gui-achievements-backgroundmaterial", ItemUtil.toKeyString(ConfigValue.gui_achievements_backgroundmaterial));

		configManager.addEmptyLine();

		configManager.addComment("If the achievements gui should be centered");
		configManager.addConfig("gui-achievements-centered", ConfigValue.gui_achievements_centered);

		configManager.addEmptyLine();

		configManager.addComment("The background material in the spectator teleport gui");
		configManager.addConfig("gui-spectatortp-backgroundmaterial", ItemUtil.toKeyString(ConfigValue.gui_spectatortp_backgroundmaterial));

		configManager.addEmptyLine();

		configManager.addComment("If the spectator teleport gui should be centered");
		configManager.addConfig("gui-spectatortp-centered", ConfigValue.gui_spectatortp_centered);

        configManager.addEmptyLine();

        configManager.addComment("If the hubvillager gui should be centered");
        configManager.addConfig("gui-hubvillager-centered", ConfigValue.gui_hubvillager_centered);

		configManager.addEmptyLine();

		configManager.addComment("The item that'll be displayed in /bw arenasgui if the arena is joinable");
		configManager.addConfig("gui-arenasgui-joinable-item", ItemUtil.toKeyString(ConfigValue.gui_arenasgui_joinable_item));

		configManager.addEmptyLine();

		configManager.addComment("The item that'll be displayed in /bw arenasgui if the arena is not joinable");
		configManager.addConfig("gui-arenasgui-not-joinable-item", ItemUtil.toKeyString(ConfigValue.gui_arenasgui_not_joinable_item));

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== CUSTOM MOTD ==========");
		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, this plugin will change the motd");
		configManager.addConfig("motd-enabled", ConfigValue.motd_enabled);

		configManager.addEmptyLine();

		configManager.addComment("Type in here the name of your arena to make more multiple placeholders possible");
		configManager.addConfig("motd-arena", ConfigValue.motd_arena);

		configManager.addEmptyLine();

		configManager.addComment("How the motd has to look like (motd-enabled has to be true)");
		configManager.addComment("Placeholders: {arena}, {players}, {maxplayers}, {status}, {statusname}");
		// MOTD, sign and scoreboard texts are held with chat colors applied and written back with
		// &-codes.
		configManager.addConfig("motd-line1", untranslateColors(ConfigValue.motd_line1));
		configManager.addConfig("motd-line2", untranslateColors(ConfigValue.motd_line2));

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== SIGN ==========");
		configManager.addEmptyLine();

		configManager.addComment("Configurations for the antispam at a sign you can create with /bw addsign");
		configManager.addConfig("sign-antispam-enabled", ConfigValue.sign_antispam_enabled);
		configManager.addConfig("sign-antispam-delay", ConfigValue.sign_antispam_delay);

		configManager.addEmptyLine();

		configManager.addComment("The text of the lines by the sign you can create with /bw addsign");
		configManager.addComment("Placeholders: {arena}, {status}, {players}, {maxplayers}, {teams}, {teamsize}");
		configManager.addConfig("sign-line1", untranslateColors(ConfigValue.sign_line1));
		configManager.addConfig("sign-line2", untranslateColors(ConfigValue.sign_line2));
		configManager.addConfig("sign-line3", untranslateColors(ConfigValue.sign_line3));
		configManager.addConfig("sign-line4", untranslateColors(ConfigValue.sign_line4));

		configManager.addEmptyLine();

		configManager.addComment("A block will be placed under each sign with the material of 'signblock-material' and the color of 'signblock-color-*' if this config is enabled");
		configManager.addConfig("signblock-enabled", ConfigValue.signblock_enabled);

		configManager.addEmptyLine();

		configManager.addComment("The material of the block");
		configManager.addConfig("signblock-material", ConfigValue.signblock_material.getAsString());

		configManager.addEmptyLine();

		configManager.addComment("The color of the block at the specifc states");
		// Dye colors are saved by enum name for EntityUtil.parseDyeColor to read back.
		configManager.addConfig("signblock-color-stopped", ConfigValue.signblock_color_stopped.name());
		configManager.addConfig("signblock-color-lobby", ConfigValue.signblock_color_lobby.name());
		configManager.addConfig("signblock-color-running", ConfigValue.signblock_color_running.name());
		configManager.addConfig("signblock-color-reseting", ConfigValue.signblock_color_reseting.name());

        configManager.addComment("The text of the lines of the stats sign which you can create with /bw addstatssign");
        configManager.addComment("Placeholders: {player}, {rank}, {kd}, {wl}, {wins}, {loses}, {kills}, {deaths}, {bedsdestroyed}, {roundsplayed}, {playtime}, {finalkills}");
        configManager.addConfig("statssign-line1", untranslateColors(ConfigValue.statssign_line1));
        configManager.addConfig("statssign-line2", untranslateColors(ConfigValue.statssign_line2));
        configManager.addConfig("statssign-line3", untranslateColors(ConfigValue.statssign_line3));
        configManager.addConfig("statssign-line4", untranslateColors(ConfigValue.statssign_line4));

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== SCOREBOARD ==========");
		configManager.addEmptyLine();

		configManager.addComment("If this config is disabled, players aren't getting a scoreboard (black box at the right from their screen)");
		configManager.addConfig("scoreboard-enabled", ConfigValue.scoreboard_enabled);

		configManager.addEmptyLine();

		configManager.addComment("The look of the heart at the scoreboard if the team is alive");
		configManager.addConfig("scoreboard-heart-alive", untranslateColors(ConfigValue.scoreboard_heart_alive));

		configManager.addEmptyLine();

		configManager.addComment("The look of the heart at the scoreboard if the team is dead");
		configManager.addConfig("scoreboard-heart-dead", untranslateColors(ConfigValue.scoreboard_heart_dead));

		configManager.addEmptyLine();

		configManager.addComment("Wether the ingame scoreboard should display empty teams or not");
		configManager.addConfig("scoreboard-ingame-display-emptyteams", ConfigValue.scoreboard_ingame_display_emptyteams);

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== CHAT ==========");
		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, every title-message will be sent to the player in the chat");
		configManager.addComment("Read more about titles right here: http://minecraft.gamepedia.com/Commands#title");
		configManager.addConfig("title-inchat", ConfigValue.title_inchat);

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, player will have to write <teamchat-public-prefix> to write with other teams");
		configManager.addConfig("teamchat-enabled", ConfigValue.teamchat_enabled);

		configManager.addEmptyLine();

		configManager.addComment("What the players have to write behind their message to write with other teams");
		configManager.addComment("Examples:");
		configManager.addComment("Hello mates - only visible for team mates");
		configManager.addComment("@hello others! - visible for everyone");
		configManager.addConfig("teamchat-public-prefix", untranslateColors(ConfigValue.teamchat_public_prefix));

		configManager.addEmptyLine();

		configManager.addComment("The prefix which is beeing displayed when typed");
		configManager.addConfig("teamchat-public-prefix-msg", untranslateColors(ConfigValue.teamchat_public_prefix_msg));

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, chat-messages are getting changed as specified at customchatmessage-message");
		configManager.addConfig("customchatmessage-enabled", ConfigValue.customchatmessage_enabled);

		configManager.addEmptyLine();

		configManager.addComment("Change the chat-messages (customchatmessage-enabled has to be enabled for this)");
		configManager.addComment("Variables: {teamcolor}, {team}, {chat}, {essentialsgroupmanager}");
		configManager.addConfig("customchatmessage-message", untranslateColors(ConfigValue.customchatmessage_message));

        configManager.addEmptyLine();

        configManager.addComment("What should be used for the {team} placeholder if the player isn't in a team");
        configManager.addConfig("customchatmessage-message-placeholder-team-none", untranslateColors(ConfigValue.customchatmessage_message_placeholder_team_none));

        configManager.addEmptyLine();

        configManager.addComment("What should be used for the {teamcolor} placeholder if the player isn't in a team");
        configManager.addConfig("customchatmessage-message-placeholder-teamcolor-none", untranslateColors(ConfigValue.customchatmessage_message_placeholder_teamcolor_none));

        configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, custom-chat-messages are only getting changed for playing players");
		configManager.addConfig("customchatmessage-onlyfor-players", ConfigValue.customchatmessage_onlyfor_players);

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, chat-messages by an spectator are getting changed as specified at customchatmessage-message");
		configManager.addConfig("customchatmessage-spectator-enabled", ConfigValue.customchatmessage_spectator_enabled);

		configManager.addEmptyLine();

		configManager.addComment("If this config is disabled, chat-messages by an spectator will only be visible for other spectators");
		configManager.addConfig("customchatmessage-spectator-public", ConfigValue.customchatmessage_spectator_public);

		configManager.addEmptyLine();

		configManager.addComment("Change the chat-messages by an spectator (customchatmessage-spectator-enabled has to be enabled for this)");
		configManager.addConfig("customchatmessage-spectator-message", untranslateColors(ConfigValue.customchatmessage_spectator_message));

		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, messages by players who aren't playing won't be visible for players who are playing");
		configManager.addConfig("chat-others-unvisible", ConfigValue.chat_others_unvisible);

		configManager.addEmptyLine();

		configManager.addComment("If enabled then messages by playing players will be hidden for players who aren't playing (except spectators) in the same arena");
		configManager.addConfig("chat-playing-private", ConfigValue.chat_playing_private);

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== ENTITY TYPE ==========");
		configManager.addEmptyLine();

		configManager.addComment("The name of the dealer you can spawn with /bw summon dealer");
		configManager.addComment("(You are able to spawn a dealer with spawnegg too)");
		configManager.addComment("It's possible to have multiple lines by simply splitting the lines through a \n");
		configManager.addConfig("dealer-title", untranslateColors(ConfigValue.dealer_title));
		configManager.addConfig("upgradedealer-title", untranslateColors(ConfigValue.upgradedealer_title));

        configManager.addEmptyLine();

        configManager.addComment("The title of the GUI when opening it");
        configManager.addConfig("dealer-title-gui", untranslateColors(ConfigValue.dealer_title_gui));
        configManager.addConfig("upgradedealer-title-gui", untranslateColors(ConfigValue.upgradedealer_title_gui));

		configManager.addEmptyLine();

		configManager.addComment("Whether or not it should open the shop when you click on a villager that you didn't spawn with /bw summon dealer");
		configManager.addConfig("villager-interact-openshop", ConfigValue.villager_interact_openshop);

		configManager.addEmptyLine();

		configManager.addComment("Run a command when you interact a villager that you did not spawn with /bw summon dealer. Leave it empty if it shouldn't");
		configManager.addComment("Placeholders: {player}, {playeruuid}, {entityid}");
		configManager.addConfig("villager-interact-runcommand", ConfigValue.villager_interact_runcommand);

		configManager.addEmptyLine();

		configManager.addComment("True: The console will execute 'villager-interact-runcommand'");
		configManager.addComment("False: It'll act like if the player wrote the command");
		configManager.addConfig("villager-interact-runcommand-asop", ConfigValue.villager_interact_runcommand_asop);

		configManager.addEmptyLine();

		configManager.addComment("The prefix by the hub-villager you can spawn with /bw summon hubvillager");
		configManager.addConfig("lobbyvillager-prefix", untranslateColors(ConfigValue.lobbyvillager_prefix));

        configManager.addEmptyLine();

        configManager.addComment("You can change the entity types for the dealer, hub and teamselect here.");
        configManager.addComment("Wiki entry: https://wiki.example/index.php?title=Holographic_Entity_Types");
        configManager.addComment("You can choose between:");
        configManager.addComment(" - Villager");
        configManager.addComment(" - NPC[<UUID from owner of skin>]    (suggested min. version: MC1.7.9)");
        configManager.addComment(" - NPC[self]    (suggsted min. version: MC1.7.9)");
        configManager.addComment(" - ArmorStand{<Parameters>}    (min. version: MC1.8)");

        configManager.addEmptyLine();

        // NPC types are saved with toString, the string form that NPCType.fromString reads on
        // load.
        configManager.addConfig("entitytype-dealer", ConfigValue.entitytype_dealer.toString());
        configManager.addConfig("entitytype-hub", ConfigValue.entitytype_hub.toString());
        configManager.addConfig("entitytype-teamselect", ConfigValue.entitytype_teamselect.toString());
        configManager.addConfig("entitytype-upgradedealer", ConfigValue.entitytype_upgradedealer.toString());

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== PLACEHOLDERS ==========");
		configManager.addEmptyLine();

		configManager.addComment("Will enable the support for PlaceholderAPI");
		configManager.addComment("By this you're able to:");
		configManager.addComment(" 1. Use other placeholders within MBedwars by adding them e.g. inside message");
		configManager.addComment(" 2. Using the MBedwars placeholders in an other plugin:");
		configManager.addComment(" - %mbedwars_arena-<arena>-players%");
		configManager.addComment(" - %mbedwars_arena-<arena>-maxplayers%");
		configManager.addComment(" - %mbedwars_arena-<arena>-status%");
		configManager.addComment(" - %mbedwars_arena-<arena>-teams%");
		configManager.addComment(" - %mbedwars_arena-<arena>-teamsize%");
        configManager.addComment(" - %mbedwars_playerarena-name%");
		configManager.addComment(" - %mbedwars_playerarena-players%");
		configManager.addComment(" - %mbedwars_playerarena-maxplayers%");
		configManager.addComment(" - %mbedwars_playerarena-status%");
		configManager.addComment(" - %mbedwars_playerarena-teams%");
		configManager.addComment(" - %mbedwars_playerarena-teamsize%");
        configManager.addComment(" - %mbedwars_playerarena-current-team%");
        configManager.addComment(" - %mbedwars_playerarena-current-team-color%");
        configManager.addComment(" - %mbedwars_playerarena-team-<team>-size%");
        configManager.addComment(" - %mbedwars_playerarena-team-<team>-bedstate%");
        configManager.addComment(" - %mbedwars_stats-<id>%");
		configManager.addComment(" Default stats placeholders:");
		configManager.addComment("   - %mbedwars_stats-rank%");
		configManager.addComment("   - %mbedwars_stats-wins%");
		configManager.addComment("   - %mbedwars_stats-loses%");
		configManager.addComment("   - %mbedwars_stats-rounds_played%");
		configManager.addComment("   - %mbedwars_stats-wl%");
		configManager.addComment("   - %mbedwars_stats-kills%");
        configManager.addComment("   - %mbedwars_stats-final_kills%");
		configManager.addComment("   - %mbedwars_stats-deaths%");
		configManager.addComment("   - %mbedwars_stats-kd%");
		configManager.addComment("   - %mbedwars_stats-beds_destroyed%");
		configManager.addComment("   - %mbedwars_stats-play_time%");
        configManager.addComment("");
        configManager.addComment("Wiki page: https://wiki.example/index.php?title=Library_Placeholder");
		configManager.addConfig("placeholderapi-enabled", ConfigValue.placeholderapi_enabled);

        configManager.addEmptyLine();

        configManager.addComment("This string will be used for the provided PAPI placeholders whenever the player is not inside an arena");
        configManager.addConfig("placeholderapi-not-inside-arena", ConfigValue.placeholderapi_not_inside_arena);

        configManager.addEmptyLine();

		configManager.addComment("The format of the dates which are being used");
		configManager.addConfig("dateformat", ConfigValue.dateformat);

		configManager.addEmptyLine();

		configManager.addComment("The ip for the placeholder {ip} in the scoreboard");
		configManager.addConfig("ip-display", ConfigValue.ip_display);

        configManager.addEmptyLine();

        configManager.addComment("The letter for the placeholder {teamsleft} in the ingame scoreboard");
        configManager.addComment("Placeholders: {team}, {teamcolor}");
        configManager.addConfig("scoreboard-ingame-teamsleft", ConfigValue.scoreboard_ingame_teamsleft);

		configManager.addEmptyLine();

		configManager.addComment("The same as 'scoreboard-ingame-teamsleft', only if the team is destroyed");
		configManager.addConfig("scoreboard-ingame-teamsleft-dead", ConfigValue.scoreboard_ingame_teamsleft_dead);

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== PLUGIN: PvPLevels ==========");
		configManager.addEmptyLine();

		configManager.addComment("Enabling this will give players a specified amount of exp if they do something special like breaking a bed");
		configManager.addComment("Requires of course the plugin PvPLevels");
		configManager.addConfig("pvplevels-enabled", ConfigValue.pvplevels_enabled);

		configManager.addEmptyLine();

		configManager.addComment("The amount of exp that'll be given for doing an event");
		configManager.addConfig("pvplevels-exp-win", ConfigValue.pvplevels_exp_win);
		configManager.addConfig("pvplevels-exp-lose", ConfigValue.pvplevels_exp_lose);
		configManager.addConfig("pvplevels-exp-beddestroy", ConfigValue.pvplevels_exp_beddestroy);
		configManager.addConfig("pvplevels-exp-killplayer", ConfigValue.pvplevels_exp_killplayer);
		configManager.addConfig("pvplevels-exp-killplayer-lastinteam", ConfigValue.pvplevels_exp_killplayer_lastinteam);

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== PLUGIN: DKCoins/NickAPI (Coins) ==========");
		configManager.addEmptyLine();

		configManager.addComment("Enabling this will give players a specified amount of coins if they do something special as breaking a bed");
		configManager.addComment("Obviously requires DKCoins or NickAPI installed");
		configManager.addConfig("coins-enabled", ConfigValue.coins_enabled);

		configManager.addEmptyLine();

		configManager.addComment("The amount of coins that'll be given for doing an event");
		configManager.addConfig("coins-give-win", ConfigValue.coins_give_win);
		configManager.addConfig("coins-give-lose", ConfigValue.coins_give_lose);
		configManager.addConfig("coins-give-beddestroy", ConfigValue.coins_give_beddestroy);
		configManager.addConfig("coins-give-killplayer", ConfigValue.coins_give_killplayer);
        configManager.addConfig("coins-give-killplayer-final", ConfigValue.coins_give_killplayer_final);
		configManager.addConfig("coins-give-killplayer-lastinteam", ConfigValue.coins_give_killplayer_lastinteam);

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== AUTOMATIC JOIN ==========");
		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, people will automatically join an arena if they're joining the server.");
		configManager.addComment("IMPORTANT: It's NOT recommended to use this with BungeeCord. We recommend you to use the BungeeCord Addon!");
		configManager.addConfig("autojoin-enabled", ConfigValue.autojoin_enabled);

		configManager.addEmptyLine();

		configManager.addComment("Specify the arena they will enter (autojoin-enabled has to be enabled for this)");
		configManager.addConfig("autojoin-arena", ConfigValue.autojoin_arena);

		configManager.addEmptyLine();

		configManager.addComment("Specify the way how the player should be send back.");
		configManager.addComment("You can choose between 'Kick', 'BungeeCord' and 'Nothing'.");
		// Saved by constant name, which AutoJoin_SendBackWay.fromString matches without regard to
		// case.
		configManager.addConfig("autojoin-way", ConfigValue.autojoin_way.name());

		configManager.addEmptyLine();

		configManager.addComment("Make sure to fill this if you choosed BungeeCord.");
		configManager.addComment("Remember: This won't work with the BungeeCord Add-On");
		configManager.addConfig("autojoin-way-bungeecord-lobby", ConfigValue.autojoin_way_bungeecord_lobby);

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== CLOUDSYSTEM ==========");
		configManager.addEmptyLine();

		configManager.addComment("If config is enabled, this plugin will send the arena data which has been specified in the config 'cloudsystem-arena' to the CloudSystem");
		configManager.addComment("Currently supported CloudSystems: CloudSystemIO, CaveCloud, CloudNetV2, CloudNetV3, TimoCloud, ReformCloud");
		configManager.addComment("Wiki page: https://wiki.example/index.php?title=Library_CloudSystem");
		configManager.addConfig("cloudsystem-enabled", ConfigValue.cloudsystem_enabled);

		configManager.addEmptyLine();

		configManager.addComment("Specify here which arena should be send to the CloudSystem");
		configManager.addConfig("cloudsystem-arena", ConfigValue.cloudsystem_arena);

		configManager.addEmptyLine();

		configManager.addComment("What the extra field should be.");
		configManager.addComment("If the config does not have an extra field, the motd will be set with the extra.");
		configManager.addComment("You can choose between:");
		configManager.addComment(" - NONE");
		configManager.addComment(" - ARENA");
		configManager.addComment(" - TEAMS_X_TEAMPLAYERS");
		configManager.addConfig("cloudsystem-extra", ConfigValue.cloudsystem_extra.name());

		configManager.addEmptyLine();
		configManager.addEmptyLine();

		configManager.addComment("========== SQL ==========");
		configManager.addEmptyLine();

		configManager.addComment("If this config is enabled, you can use sql to save the stats");
		configManager.addConfig("sql-enabled", ConfigValue.sql_enabled);

        configManager.addEmptyLine();

        configManager.addComment("The type of your SQL.");
        configManager.addComment("Currently you can chose between: MySQL, MariaDB, MSSQL");
        configManager.addComment("MySQL is currently the most stable type");
		// Saved by enum name, which SQLType.fromString resolves on load.
		configManager.addConfig("sql-type", ConfigValue.sql_type.name());

		configManager.addEmptyLine();

		configManager.addComment("The sql settings (sql-enabled has to be enabled)");
		configManager.addConfig("sql-host", ConfigValue.sql_host);
        configManager.addConfig("sql-port", ConfigValue.sql_port);
		configManager.addConfig("sql-database", ConfigValue.sql_database);
		configManager.addConfig("sql-user", ConfigValue.sql_user);
        configManager.addConfig("sql-password", ConfigValue.sql_password);
        // Includes any parameter that initDatabase appended, so after a save the file holds the
        // full parameter string.
        configManager.addConfig("sql-parameters", ConfigValue.sql_parameters);

		configManager.addEmptyLine();

		configManager.addComment("========== BUNGEECORD ==========");
		configManager.addEmptyLine();

		configManager.addComment("Enables bungeecord");
		configManager.addComment("Use the bedwars-bungeecord-ressource for your hub!");
		configManager.addConfig("bungeecord-enabled", ConfigValue.bungeecord_enabled);

		configManager.addEmptyLine();

		configManager.addComment("The address of your hub-server");
		configManager.addComment("Example: bungeecord-hub-address: 127.0.0.1:25568");
		configManager.addConfig("bungeecord-hub-address", ConfigValue.bungeecord_hub_address);

		configManager.addEmptyLine();

		configManager.addComment("The subchannel name of this server");
		configManager.addConfig("bungeecord-subchannel", ConfigValue.bungeecord_subchannel);

		// Writes out the collected entries. Until this call they were only added to configManager.
		configManager.save();
	}

	/**
	 * Replaces each &-code with its chat color, once for every ChatColor constant, so '&aReady'
	 * becomes the green color code followed by 'Ready'. Only the characters returned by getChar
	 * are matched, so an uppercase '&A' is left unchanged. Every caller in this class checks for
	 * null first.
	 */
	public static String translateColors(String s) {
		for(ChatColor color:ChatColor.values())
			s = s.replace("&" + color.getChar(), color + "");

		return s;
	}

	/**
	 * The inverse of translateColors: every chat color code in the text becomes & plus its
	 * character. save uses it so the file holds editable &-codes.
	 */
	public static String untranslateColors(String s) {
		for(ChatColor color:ChatColor.values())
			s = s.replace(color + "", "&" + color.getChar());

		return s;
	}

	/**
	 * Joins the material names in lowercase with commas and no spaces, so [STONE, OAK_LOG] gives
	 * 'stone,oak_log'. The counter i adds a comma after every element except the last. An empty
	 * list gives an empty string.
	 */
	private static String materialsToString(List<Material> items) {
		String toReturn = "";
		int i = 1;

		for(Material ms : items) {
			toReturn += ms.name().toLowerCase();

			if(i < items.size())
				toReturn += ",";

			i++;
		}

		return toReturn;
	}

	/**
	 * Splits the string on commas. For each piece it adds every Material whose name matches
	 * ignoring case, either exactly or with underscores removed, so both 'darkoakdoor' and
	 * 'DARK_OAK_DOOR' add DARK_OAK_DOOR. Pieces are not trimmed, unknown pieces add nothing, and a
	 * piece given twice adds its material twice. It returns null only for null input, which
	 * loadValues treats as an absent key.
	 */
	private static List<Material> parseMaterials(String str) {
	    if(str == null)
	        return null;

	    List<Material> items = new ArrayList<>();

		for(String id:str.split(",")) {
			for(Material t : Material.values()) {
				if(t.name().equalsIgnoreCase(id) || t.name().replace("_", "").equalsIgnoreCase(id))
					items.add(t);
			}
		}

		return items;
	}

	/**
	 * Releases one of the lock units taken by reloadWith. A fresh reload needs two calls, 2 → 1 →
	 * 0, before the completion steps run. The enable tasks run there are the counterpart of the
	 * disable tasks at the start of reloadWith. When the completion branch is not entered, the
	 * sender and start time stay as they are.
	 */
	public static void finishReload() {
		reloadLocks--;

		// The end message and re-enable run only when the last lock is released and the
		// scheduler can still take tasks. The message additionally requires a sender.
		if(reloadLocks == 0 && MBedwars.getScheduler().isTaskable()) {
			// The elapsed time in seconds with fractions, so a start 2350 ms ago gives '2.35' for
			// the time placeholder.
			if(reloadSender != null)
				BedwarsUtil.sendMessage(reloadSender, MessageBuilder.fromMessages(Message.Configurations_Reload_End)
						.placeholder("time", ((System.currentTimeMillis() - reloadStartTime) / 1000D) + ""));

			// Reset so the next reload starts without a stale sender or start time.
			reloadSender = null;
			reloadStartTime = -1;

			// As with the stats refresh in reloadWith, the enable tasks run inside a Synchronizer
			// subclass that is only constructed here.
			new Synchronizer() {

				@Override
				public void run() {
					// re-register tasks
					for(Runnable runnable:BedwarsUtil.enableTasks)
						runnable.run();
				}
			};
		}
	}

	/**
	 * The current lock count. 0 means no reload is in progress, and any positive value means
	 * reloadWith would refuse a new one.
	 */
	public static int getReloadLocks() {
		return reloadLocks;
	}
}
