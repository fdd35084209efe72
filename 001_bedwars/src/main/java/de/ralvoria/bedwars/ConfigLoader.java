/*
 * Migrates settings from the legacy configuration file into the static fields of Config2, and two
 * shop titles into ShopLayoutConfig. The one static method first reads every known key into a
 * boxed local, then applies them in a second pass, so a key that is absent yields null and the
 * matching field usually keeps the value it already held. Display strings pass through
 * LegacyColor.translate. Structured values such as items, block data, entity types, colors, potion
 * effects and enum options are parsed first, and a value that fails to parse leaves the field
 * unchanged, often with a Logger.warn. After all assignments a small fix-up adjusts the chat
 * format, the legacy file is deleted, and the version from its description is returned; a missing
 * file returns null and changes nothing.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.ConfigManager2.KickAction;
import de.ralvoria.bedwars.ConfigTypes.BlockedCommandsMode;
import de.ralvoria.bedwars.ConfigTypes.CloudSystemExtra;
import de.ralvoria.bedwars.ConfigTypes.DateFormat;
import de.ralvoria.bedwars.ConfigTypes.DieinBoundaryMethod;
import de.ralvoria.bedwars.ConfigTypes.PerformanceLevel;
import de.ralvoria.bedwars.ConfigTypes.PlayersDisplayName;
import de.ralvoria.bedwars.ConfigTypes.UnusualBlockDrops;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.PersistentBlockData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Holds only the one-shot migration and has no fields of its own, so every piece of state it
 * touches lives in Config2 and ShopLayoutConfig. Because loadConfig deletes the file it read, a
 * second call after a successful run finds no file and returns null without touching any setting.
 */
@Deprecated
public class ConfigLoader {

	/**
	 * Returns the version from the legacy file's description, or null when the file does not
	 * exist. Most fields change only when their key is present. A few are always rewritten: the
	 * prize and hub command lists, the map info lines, the countdown titles and the team order.
	 * Run after Config2 was filled from elsewhere, it overwrites those, plus every field whose key
	 * the legacy file has. Every write goes to shared static state, so code reading Config2 while
	 * this runs can see a mix of old and new values.
	 */
	public static String loadConfig() {
		// The manager is a local, so the parsed tree is dropped when the method returns; only the
		// values copied into static fields outlive the call.
		final ConfigManager manager = new ConfigManager(DataFiles.legacyConfig, false);

		// Once a run has finished the file is gone, because it is deleted at the end, so this
		// early null is what every later call gets; nothing has been changed at that point.
		if(!manager.exists())
			return null;

		// load has to run before any getter below, since each getter reads from the tree that load
		// builds from the file.
		manager.load();

		// The version comes from the file's description rather than from an ordinary key, and it
		// is returned as is at the very end, possibly null.
		final String version = manager.getDescription("version");

		// Every getter below yields a boxed value or null. Keeping them boxed is what lets the
		// apply section use null to mean the key was absent and the current value should stay.
		final String languageFile = manager.getConfigString("language-file");
		final Boolean beta = manager.getConfigBoolean("beta");
		final Boolean alwaysDay = manager.getConfigBoolean("always-day");
		final Boolean ownbedDestroyable = manager.getConfigBoolean("ownbed-destroyable");
		final Boolean spectating = manager.getConfigBoolean("spectating");
		final Boolean noDrops = manager.getConfigBoolean("no-drops");
		final Boolean inventoryBackup = manager.getConfigBoolean("inventory-backup");
		final Boolean scoreboardEnabled = manager.getConfigBoolean("scoreboard-enabled");
		final Boolean particlesOnDeath = manager.getConfigBoolean("particles-ondeath");
		final Boolean prizeEnabled = manager.getConfigBoolean("prize-enabled");
		final List<String> prizeCommands = manager.getListItems("prize-commands");
		final String lobbyvillagerPrefix = manager.getConfigString("lobbyvillager-prefix");
		final String dealerTitle = manager.getConfigString("dealer-title");
		final Boolean itemspawnerEffect = manager.getConfigBoolean("itemspawner-effect");
		final Boolean itemspawnerSound = manager.getConfigBoolean("itemspawner-sound");
		final Boolean anticheatEnabled = manager.getConfigBoolean("anticheat-enabled");
		final Integer bedDropsAmount = manager.getConfigInt("bed-drops-amount");
		final String signLine1 = manager.getConfigString("sign-line1");
		final String signLine2 = manager.getConfigString("sign-line2");
		final String signLine3 = manager.getConfigString("sign-line3");
		final String signLine4 = manager.getConfigString("sign-line4");
		final Boolean signAntispamEnabled = manager.getConfigBoolean("sign-antispam-enabled");
		final Double signAntispamDelay = manager.getConfigDouble("sign-antispam-delay");
		final Boolean motdEnabled = manager.getConfigBoolean("motd-enabled");
		final String motdLine1 = manager.getConfigString("motd-line1");
		final String motdLine2 = manager.getConfigString("motd-line2");
		final Boolean autojoinEnabled = manager.getConfigBoolean("autojoin-enabled");
		final String autojoinArena = manager.getConfigString("autojoin-arena");
		final Boolean deathmessageRemove = manager.getConfigBoolean("deathmessage-remove");
		final Boolean customchatmessageEnabled = manager.getConfigBoolean("customchatmessage-enabled");
		final String customchatmessageMessage = manager.getConfigString("customchatmessage-message");
		final Boolean customchatmessageOnlyforPlayers = manager.getConfigBoolean("customchatmessage-onlyfor-players");
		final Boolean spectatorAutojoin = manager.getConfigBoolean("spectator-autojoin");
		final Double regenerationSpeedPercentage = manager.getConfigDouble("regeneration-speed-percentage");
		final Boolean leavemessageAtEnd = manager.getConfigBoolean("leavemessage-at-end");
		final Boolean destroyableFarmland = manager.getConfigBoolean("destroyable-farmland");
		final Boolean deathmessagePrivate = manager.getConfigBoolean("deathmessage-private");
		final Boolean deathmessageCustomEnabled = manager.getConfigBoolean("deathmessage-custom-enabled");
		final List<String> deathmessageCustomKilled = manager.getListItems("deathmessage-custom-killed");
		final Boolean customchatmessageSpectatorEnabled = manager.getConfigBoolean("customchatmessage-spectator-enabled");
		final String customchatmessageSpectatorMessage = manager.getConfigString("customchatmessage-spectator-message");
		final Boolean customchatmessageSpectatorPublic = manager.getConfigBoolean("customchatmessage-spectator-public");
		final Boolean noRain = manager.getConfigBoolean("no-rain");
		final List<String> deathmessageCustomVoid = manager.getListItems("deathmessage-custom-void");
		final Boolean teamchatEnabled = manager.getConfigBoolean("teamchat-enabled");
		final String teamchatPublicPrefix = manager.getConfigString("teamchat-public-prefix");
		final Boolean dyeBlock = manager.getConfigBoolean("dye-block");
		final Boolean dieinWater = manager.getConfigBoolean("diein-water");
		final Boolean dieinVoid = manager.getConfigBoolean("diein-void");
		// Unlike the other keys this one is parsed here, before the apply section, and it comes
		// from a single string passed to ConfigManager2.parseMaterials rather than from a list.
		final List<Material> placeableBlocks = ConfigManager2.parseMaterials(manager.getConfigString("placeableblock-whitelist"));
		final String scoreboardHeartAlive = manager.getConfigString("scoreboard-heart-alive");
		final String scoreboardHeartDead = manager.getConfigString("scoreboard-heart-dead");
		final Boolean chatOthersUnvisible = manager.getConfigBoolean("chat-others-unvisible");
		final Boolean playerColor = manager.getConfigBoolean("player-color");
		final List<String> hubcommands = manager.getListItems("hubcommands");
		final Boolean border = manager.getConfigBoolean("border");
		final String teleporterItem = manager.getConfigString("teleporter-item");
		final String minishopItem = manager.getConfigString("minishop-item");
		final String rescueplatformItem = manager.getConfigString("rescueplatform-item");
		final String tntsheepItem = manager.getConfigString("tntsheep-item");
		final String magneticshoesItem = manager.getConfigString("magneticshoes-item");
		final String trapItem = manager.getConfigString("trap-item");
		final String bridgeItem = manager.getConfigString("bridge-item");
		final String guarddogItem = manager.getConfigString("guarddog-item");
		final Integer rescueplatformWidth = manager.getConfigInt("rescueplatform-width");
		final String rescueplatformMaterial = manager.getConfigString("rescueplatform-material");
		final Double tntsheepSpeed = manager.getConfigDouble("tntsheep-speed");
		final Integer bridgeMaxlength = manager.getConfigInt("bridge-maxlength");
		final String bridgeMaterial = manager.getConfigString("bridge-material");
		final String bedBlock = manager.getConfigString("bed-block");
		final Boolean specialitemRequiredpermission = manager.getConfigBoolean("specialitem-requiredpermission");
		final Boolean lobbyJoinLeaveParticles = manager.getConfigBoolean("lobby-join-leave-particles");
		final Boolean lobbyPrintmapinfoEnabled = manager.getConfigBoolean("lobby-printmapinfo-enabled");
		final List<String> lobbyPrintmapinfoLines = manager.getListItems("lobby-printmapinfo-lines");
		final Boolean titleInchat = manager.getConfigBoolean("title-inchat");
		final Boolean teleporterCountdownEnabled = manager.getConfigBoolean("teleporter-countdown-enabled");
		final Integer teleporterCountdown = manager.getConfigInt("teleporter-countdown");
		final Boolean timerEnabled = manager.getConfigBoolean("timer-enabled");
		final Integer timer = manager.getConfigInt("timer");
		final Double trackerDelay = manager.getConfigDouble("tracker-delay");
		final List<String> effectsGivenOnTrapTrigger = manager.getListItems("effects-given-on-trap-trigger");
		final Boolean trapsResistantToExplosions = manager.getConfigBoolean("traps-resistant-to-explosions");
		final Boolean allowcommandStats = manager.getConfigBoolean("allowcommand-stats");
		final String teamchatPublicPrefixMsg = manager.getConfigString("teamchat-public-prefix-msg");
		final String autojoinWay = manager.getConfigString("autojoin-way");
		final String autojoinWayBungeecordLobby = manager.getConfigString("autojoin-way-bungeecord-lobby");
		final Boolean bedOnlydestroyablewithTnt = manager.getConfigBoolean("bed-onlydestroyablewith-tnt");
		final String motdArena = manager.getConfigString("motd-arena");
		final String entitytypeDealer = manager.getConfigString("entitytype-dealer");
		final String entitytypeHub = manager.getConfigString("entitytype-hub");
		final String entitytypeArenasguistatue = manager.getConfigString("entitytype-arenasguistatue");
		final String entitytypeTeamselect = manager.getConfigString("entitytype-teamselect");
		final Boolean restartOncearenaend = manager.getConfigBoolean("restart-oncearenaend");
		final Boolean allowcommandStatsGlobal = manager.getConfigBoolean("allowcommand-stats-global");
		final String lobbyCountdowntitleArena = manager.getConfigString("lobby-countdowntitle-arena");
		final String lobbyCountdowntitle5 = manager.getConfigString("lobby-countdowntitle-5");
		final String lobbyCountdowntitle4 = manager.getConfigString("lobby-countdowntitle-4");
		final String lobbyCountdowntitle3 = manager.getConfigString("lobby-countdowntitle-3");
		final String lobbyCountdowntitle2 = manager.getConfigString("lobby-countdowntitle-2");
		final String lobbyCountdowntitle1 = manager.getConfigString("lobby-countdowntitle-1");
		final Boolean cloudsystemEnabled = manager.getConfigBoolean("cloudsystem-enabled");
		final String cloudsystemArena = manager.getConfigString("cloudsystem-arena");
		final String performance = manager.getConfigString("performance");
		final Boolean kickOutofarena = manager.getConfigBoolean("kick-outofarena");
		final Integer arenavotingMaxarenas = manager.getConfigInt("arenavoting-maxarenas");
		final Integer forcestartTime = manager.getConfigInt("forcestart-time");
		final String lobbyCountdownstartCalculation = manager.getConfigString("lobby-countdownstart-calculation");
		final Integer autoShortenCountdownPercent = manager.getConfigInt("auto-shorten-countdown-percent");
		final Integer autoShortenCountdownTime = manager.getConfigInt("auto-shorten-countdown-time");
		final Integer lobbyLeaveitemTime = manager.getConfigInt("lobby-leaveitem-time");
		final Boolean bedBlockDye = manager.getConfigBoolean("bed-block-dye");
		final Integer notbuildableradiusDealers = manager.getConfigInt("notbuildableradius-dealers");
		final Integer notbuildableradiusItemspawner = manager.getConfigInt("notbuildableradius-itemspawner");
		final Integer notbuildableradiusTeamspawn = manager.getConfigInt("notbuildableradius-teamspawn");
		final Boolean notbuildableradiusEnabled = manager.getConfigBoolean("notbuildableradius-enabled");
		final Boolean inventoryClear = manager.getConfigBoolean("inventory-clear");
		final Double minishopSpeed = manager.getConfigDouble("minishop-speed");
		final String rankingSortation = manager.getConfigString("ranking-sortation");
		// This section is fetched as a tree rather than as a value; further down each of its
		// children becomes one entry in a name-to-value map.
		final Tree<?> playerPickerTree = manager.getPicker().getTree("players-in-mode-placeholders", false);
		final Boolean serverJoinquitmessageEnabled = manager.getConfigBoolean("server-joinquitmessage-enabled");
		final Boolean actionbarEnabled = manager.getConfigBoolean("actionbar-enabled");
		final String lobbyCountdowntitle0 = manager.getConfigString("lobby-countdowntitle-0");
		final Boolean sqlEnabled = manager.getConfigBoolean("sql-enabled");
		final String sqlType = manager.getConfigString("sql-type");
		final String storageType = manager.getConfigString("storage-type");
		final String sqlHost = manager.getConfigString("sql-host");
		final Integer sqlPort = manager.getConfigInt("sql-port");
		final String sqlDatabase = manager.getConfigString("sql-database");
		final String sqlUser = manager.getConfigString("sql-user");
		final String sqlPassword = manager.getConfigString("sql-password");
		final Boolean bedHologramEnabled = manager.getConfigBoolean("bed-hologram-enabled");
		final String bedHologramMessageAlive = manager.getConfigString("bed-hologram-message-alive");
		final Boolean dropOnlyItemspawner = manager.getConfigBoolean("drop-only-itemspawner");
		final Boolean tabRemovenonplayers = manager.getConfigBoolean("tab-removenonplayers");
		final Boolean destroyblockBuiltbyplayers = manager.getConfigBoolean("destroyblock-builtbyplayers");
		final String dateformat = manager.getConfigString("dateformat");
		final String playersPublicDisplayedName = manager.getConfigString("players-public-displayed-name");
		final String ipDisplay = manager.getConfigString("ip-display");
		final String guarddogType = manager.getConfigString("guarddog-type");
		final Boolean pvplevelsEnabled = manager.getConfigBoolean("pvplevels-enabled");
		final Integer pvplevelsExpWin = manager.getConfigInt("pvplevels-exp-win");
		final Integer pvplevelsExpLose = manager.getConfigInt("pvplevels-exp-lose");
		final Integer pvplevelsExpBeddestroy = manager.getConfigInt("pvplevels-exp-beddestroy");
		final Integer pvplevelsExpKillplayer = manager.getConfigInt("pvplevels-exp-killplayer");
		final Integer pvplevelsExpKillplayerFinal = manager.getConfigInt("pvplevels-exp-killplayer-final");
		final Integer pvplevelsExpKillplayerLastinteam = manager.getConfigInt("pvplevels-exp-killplayer-lastinteam");
		final Boolean signblockEnabled = manager.getConfigBoolean("signblock-enabled");
		final String signblockMaterial = manager.getConfigString("signblock-material");
		final String signblockColorStopped = manager.getConfigString("signblock-color-stopped");
		final String signblockColorLobby = manager.getConfigString("signblock-color-lobby");
		final String signblockColorRunning = manager.getConfigString("signblock-color-running");
		final String signblockColorReseting = manager.getConfigString("signblock-color-reseting");
		final Boolean lobbyTeamOnchangeWearclothEnabled = manager.getConfigBoolean("lobby-team-onchange-wearcloth-enabled");
		final List<String> lobbyTeamOnchangeWearclothMaterials = manager.getListItems("lobby-team-onchange-wearcloth-materials");
		final Boolean tntAutoignite = manager.getConfigBoolean("tnt-autoignite");
		// The TNT fuse time is read as a float, matching the float type of the Config2 field it is
		// assigned to later.
		final Float tntFuseTime = manager.getConfigFloat("tnt-fuse-time");
		final String bedDropsType = manager.getConfigString("bed-drops-type");
		final Boolean forcestartIgnoreminplayers = manager.getConfigBoolean("forcestart-ignoreminplayers");
		final Boolean naturalMobSpawningEnabled = manager.getConfigBoolean("natural-mob-spawning-enabled");
		final List<String> naturalMobSpawningReasonsWhitelist = manager.getListItems("natural-mob-spawning-reasons-whitelist");
		final String entitytypeUpgradedealer = manager.getConfigString("entitytype-upgradedealer");
		final String upgradedealerTitle = manager.getConfigString("upgradedealer-title");
		final Integer upgradeSpawnsize = manager.getConfigInt("upgrade-spawnsize");
		final String guiSelectteamTeammaterial = manager.getConfigString("gui-selectteam-teammaterial");
		final String guiSelectteamBackgroundmaterial = manager.getConfigString("gui-selectteam-backgroundmaterial");
		// Unlike its neighbours this key is spelled with underscores, so existing files must use
		// exactly this spelling; changing it to hyphens would stop those files from setting the
		// value.
		final Boolean guiSelectteamCentered = manager.getConfigBoolean("gui_selectteam_centered");
		final String guiAchievementsMaterialUnearned = manager.getConfigString("gui-achievements-material-unearned");
		final String guiAchievementsMaterialEarned = manager.getConfigString("gui-achievements-material-earned");
		final String guiAchievementsBackgroundmaterial = manager.getConfigString("gui-achievements-backgroundmaterial");
		final Boolean guiAchievementsCentered = manager.getConfigBoolean("gui-achievements-centered");
		final String guiSpectatortpBackgroundmaterial = manager.getConfigString("gui-spectatortp-backgroundmaterial");
		final Boolean guiSpectatortpCentered = manager.getConfigBoolean("gui-spectatortp-centered");
		final Boolean hunger = manager.getConfigBoolean("hunger");
		final Double fallDamageMultiplier = manager.getConfigDouble("fall-damage-multiplier");
		final Boolean interacting = manager.getConfigBoolean("interacting");
		final List<String> earnachievementMessage = manager.getListItems("earnachievement-message");
		final List<String> explosionBlocksBlacklist = manager.getListItems("explosion-blocks-blacklist");
		final Boolean lobbyEndstatsEnabled = manager.getConfigBoolean("lobby-endstats-enabled");
		final List<String> guiSelectteamTeammaterialLore = manager.getListItems("gui-selectteam-teammaterial-lore");
		final String guiSelectteamTeammaterialLoreEachplayer = manager.getConfigString("gui-selectteam-teammaterial-lore-eachplayer");
		final Boolean deathSkipscreen = manager.getConfigBoolean("death-skipscreen");
		final Boolean rescueplatformNodamage = manager.getConfigBoolean("rescueplatform-nodamage");
		final String scoreboardIngameTeamsleft = manager.getConfigString("scoreboard-ingame-teamsleft");
		final String scoreboardIngameTeamsleftDead = manager.getConfigString("scoreboard-ingame-teamsleft-dead");
		final Boolean teambalance = manager.getConfigBoolean("teambalance");
		final Boolean deathSpectateEnabled = manager.getConfigBoolean("death-spectate-enabled");
		final Boolean deathSpectateAtDeathLocation = manager.getConfigBoolean("death-spectate-at-death-location");
		final Integer deathSpectateTime = manager.getConfigInt("death-spectate-time");
		final List<String> spectatorChangespeedTypes = manager.getListItems("spectator-changespeed-types");
		final Boolean spectatorNightvision = manager.getConfigBoolean("spectator-nightvision");
		final Boolean dieinBorderBottom = manager.getConfigBoolean("diein-border-bottom");
		final Boolean rescueplatformAutobreakEnabled = manager.getConfigBoolean("rescueplatform-autobreak-enabled");
		final Integer rescueplatformAutobreakTime = manager.getConfigInt("rescueplatform-autobreak-time");
		final Boolean tntCanbreakblocks = manager.getConfigBoolean("tnt-canbreakblocks");
		final Boolean explosionCanbreakblocks = manager.getConfigBoolean("explosion-canbreakblocks");
		final Double spawnerhologramHeight = manager.getConfigDouble("spawnerhologram-height");
		final Integer spawnerhologramSpeed = manager.getConfigInt("spawnerhologram-speed");
		final Boolean tntCanbreakblocksBreakbyPlayer = manager.getConfigBoolean("tnt-canbreakblocks-breakby-player");
		final Boolean explosionCanbreakblocksBreakbyPlayer = manager.getConfigBoolean("explosion-canbreakblocks-breakby-player");
		final Boolean placeableblockWhitelistEnabled = manager.getConfigBoolean("placeableblock-whitelist-enabled");
		// The cloud system extra option is kept as raw text here and converted to a
		// CloudSystemExtra only in the apply section.
		final String cloudsystemExtra = manager.getConfigString("cloudsystem-extra");
		final Boolean lobbybreakEnabled = manager.getConfigBoolean("lobbybreak-enabled");
		final Integer lobbybreakRadius = manager.getConfigInt("lobbybreak-radius");
		final Boolean coinsEnabled = manager.getConfigBoolean("coins-enabled");
		final Integer coinsGiveWin = manager.getConfigInt("coins-give-win");
		final Integer coinsGiveLose = manager.getConfigInt("coins-give-lose");
		final Integer coinsGiveBeddestroy = manager.getConfigInt("coins-give-beddestroy");
		final Integer coinsGiveKillplayer = manager.getConfigInt("coins-give-killplayer");
		final Integer coinsGiveKillplayerLastinteam = manager.getConfigInt("coins-give-killplayer-lastinteam");
		final String statssignLine1 = manager.getConfigString("statssign-line1");
		final String statssignLine2 = manager.getConfigString("statssign-line2");
		final String statssignLine3 = manager.getConfigString("statssign-line3");
		final String statssignLine4 = manager.getConfigString("statssign-line4");
		final Boolean giveitemsOnEnabled = manager.getConfigBoolean("giveitems-on-enabled");
		final List<String> giveitemsOnRoundstart = manager.getListItems("giveitems-on-roundstart");
		final List<String> giveitemsOnRoundstartArmor = manager.getListItems("giveitems-on-roundstart-armor");
		final List<String> giveitemsOnRespawn = manager.getListItems("giveitems-on-respawn");
		final List<String> giveitemsOnRespawnArmor = manager.getListItems("giveitems-on-respawn-armor");
		final Boolean languagePerUser = manager.getConfigBoolean("language-per-user");
		final Boolean endlobbyShowKickTime = manager.getConfigBoolean("endlobby-show-kick-time");
		final Integer endlobbyCountdownTime = manager.getConfigInt("endlobby-countdown-time");
		final List<String> deathmessageCustomExplosion = manager.getListItems("deathmessage-custom-explosion");
		final List<String> deathmessageCustomFall = manager.getListItems("deathmessage-custom-fall");
		final List<String> deathmessageCustomFire = manager.getListItems("deathmessage-custom-fire");
		final List<String> deathmessageCustomDefault = manager.getListItems("deathmessage-custom-default");
		final String sqlParameters = manager.getConfigString("sql-parameters");
		final Boolean scoreboardIngameDisplayEmptyteams = manager.getConfigBoolean("scoreboard-ingame-display-emptyteams");
		final List<String> eachteamSortation = manager.getListItems("eachteam-sortation");
		final String dealerTitleGui = manager.getConfigString("dealer-title-gui");
		final String upgradedealerTitleGui = manager.getConfigString("upgradedealer-title-gui");
		final Boolean armorInteractable = manager.getConfigBoolean("armor-interactable");
		final Boolean bedInteractable = manager.getConfigBoolean("bed-interactable");
		final Boolean chatPlayingPrivate = manager.getConfigBoolean("chat-playing-private");
		final String executeonRoundstart = manager.getConfigString("executeon-roundstart");
		final Float explosiveMultiplierKnockback = manager.getConfigFloat("explosive-multiplier-knockback");
		final Float explosiveAddKnockbackY = manager.getConfigFloat("explosive-add-knockback-y");
		final Float explosiveMultiplierKnockbackY = manager.getConfigFloat("explosive-multiplier-knockback-y");
		final Float explosiveMultiplierKnockbackXz = manager.getConfigFloat("explosive-multiplier-knockback-xz");
		final Float explosiveMultiplierDamage = manager.getConfigFloat("explosive-multiplier-damage");
		final String fireballItem = manager.getConfigString("fireball-item");
		final String magicMilkItem = manager.getConfigString("magic-milk-item");
		final String customchatmessageMessagePlaceholderTeamNone = manager.getConfigString("customchatmessage-message-placeholder-team-none");
		final String customchatmessageMessagePlaceholderTeamcolorNone = manager.getConfigString("customchatmessage-message-placeholder-teamcolor-none");
		final Boolean villagerInteractOpenshop = manager.getConfigBoolean("villager-interact-openshop");
		final String villagerInteractRuncommand = manager.getConfigString("villager-interact-runcommand");
		final Boolean villagerInteractRuncommandAsop = manager.getConfigBoolean("villager-interact-runcommand-asop");
		final Boolean deathSpectateRespawnmsgAstitle = manager.getConfigBoolean("death-spectate-respawnmsg-astitle");
		final Boolean kickOutofarenaLobby = manager.getConfigBoolean("kick-outofarena-lobby");
		final Integer recalculateRankingAutoPeriod = manager.getConfigInt("recalculate-ranking-auto-period");
		final Float fireballYield = manager.getConfigFloat("fireball-yield");
		final Boolean bedDestroyablebyTnt = manager.getConfigBoolean("bed-destroyableby-tnt");
		final Boolean bridgeNeedsmaterials = manager.getConfigBoolean("bridge-needsmaterials");
		final String displayCountingTime = manager.getConfigString("display-counting-time");
		final Boolean displayCountingTimeEntryOnlyNonnull = manager.getConfigBoolean("display-counting-time-entry-only-nonnull");
		final String displayCountingTimeEntryDays = manager.getConfigString("display-counting-time-entry-days");
		final String displayCountingTimeEntryHours = manager.getConfigString("display-counting-time-entry-hours");
		final String displayCountingTimeEntryMinutes = manager.getConfigString("display-counting-time-entry-minutes");
		final String displayCountingTimeEntrySeconds = manager.getConfigString("display-counting-time-entry-seconds");
		final String unusualBlockdropsHandling = manager.getConfigString("unusual-blockdrops-handling");
		final Boolean tabRemoveplayers = manager.getConfigBoolean("tab-removeplayers");
		final Integer regenerationAmountAtTheSameTime = manager.getConfigInt("regeneration-amount-at-the-same-time");
		final List<String> giveeffectsOnRespawn = manager.getListItems("giveeffects-on-respawn");
		final Boolean endlobbyFlying = manager.getConfigBoolean("endlobby-flying");
		final Boolean smartItemSharingEnabled = manager.getConfigBoolean("smart-item-sharing-enabled");
		final List<String> prizeLoserCommands = manager.getListItems("prize-loser-commands");
		final Float fireballMultiplierKnockback = manager.getConfigFloat("fireball-multiplier-knockback");
		final Float fireballAddKnockbackY = manager.getConfigFloat("fireball-add-knockback-y");
		final Float fireballMultiplierKnockbackY = manager.getConfigFloat("fireball-multiplier-knockback-y");
		final Float fireballMultiplierKnockbackXz = manager.getConfigFloat("fireball-multiplier-knockback-xz");
		final Float fireballMultiplierDamage = manager.getConfigFloat("fireball-multiplier-damage");
		final Boolean languagePerUserRequiresPermission = manager.getConfigBoolean("language-per-user-requires-permission");
		final Integer guarddogHealth = manager.getConfigInt("guarddog-health");
		final Boolean guarddogStayAtBase = manager.getConfigBoolean("guarddog-stay-at-base");
		final Boolean guarddogPreventTeamDamage = manager.getConfigBoolean("guarddog-prevent-team-damage");
		// The only key read as a Long; the magic milk duration is assigned to its Config2 field
		// unchanged further down.
		final Long magicMilkDuration = manager.getConfigLong("magic-milk-duration");
		final Boolean fireballFlyStraight = manager.getConfigBoolean("fireball-fly-straight");
		final Double fireballFlySpeed = manager.getConfigDouble("fireball-fly-speed");
		final Boolean explosionRaycheck = manager.getConfigBoolean("explosion-raycheck");
		final Boolean blockSpreadingEnabled = manager.getConfigBoolean("block-spreading-enabled");
		final Integer rescueplatformYDifference = manager.getConfigInt("rescueplatform-y-difference");
		final Float tntsheepFuseTime = manager.getConfigFloat("tntsheep-fuse-time");
		final Boolean dropsKillerAutoPickup = manager.getConfigBoolean("drops-killer-auto-pickup");
		final String placeholderapiNotInsideArena = manager.getConfigString("placeholderapi-not-inside-arena");
		final String placeholderapiNoTeamColor = manager.getConfigString("placeholderapi-no-team-color");
		final List<String> blockedCommands = manager.getListItems("blocked-commands");
		final Boolean destroyableFire = manager.getConfigBoolean("destroyable-fire");
		final Boolean slimeworldmanagerEnabled = manager.getConfigBoolean("slimeworldmanager-enabled");
		final Boolean endlobbyTptolobby = manager.getConfigBoolean("endlobby-tptolobby");
		final Boolean invisibilityHidesArmor = manager.getConfigBoolean("invisibility-hides-armor");
		final Boolean spawnerhologramHidePlayerbase = manager.getConfigBoolean("spawnerhologram-hide-playerbase");
		final Boolean teamchatHintEnabled = manager.getConfigBoolean("teamchat-hint-enabled");
		final Boolean autojoinOnlySendBack = manager.getConfigBoolean("autojoin-only-send-back");
		final Boolean blockFormingEnabled = manager.getConfigBoolean("block-forming-enabled");
		final String chatEventListenerPriority = manager.getConfigString("chat-event-listener-priority");
		final String teamchestBlock = manager.getConfigString("teamchest-block");
		final Boolean autoCloningEnabled = manager.getConfigBoolean("auto-cloning-enabled");
		final Integer autoCloningLobbyArenasCount = manager.getConfigInt("auto-cloning-lobby-arenas-count");
		final Integer autoCloningMaxPerArena = manager.getConfigInt("auto-cloning-max-per-arena");
		final String autoCloningWorldPrefix = manager.getConfigString("auto-cloning-world-prefix");
		final Integer invisibilityHidesArmorExtraParticlesCount = manager.getConfigInt("invisibility-hides-armor-extra-particles-count");
		final Boolean regenerationRegionEfficientBeta = manager.getConfigBoolean("regeneration-region-efficient-beta");
		final String mongodbHost = manager.getConfigString("mongodb-host");
		final Integer mongodbPort = manager.getConfigInt("mongodb-port");
		final Boolean mongodbUseSsl = manager.getConfigBoolean("mongodb-use-ssl");
		final String mongodbDatabase = manager.getConfigString("mongodb-database");
		final Boolean mongodbAuthenticate = manager.getConfigBoolean("mongodb-authenticate");
		final String mongodbUser = manager.getConfigString("mongodb-user");
		final String mongodbPassword = manager.getConfigString("mongodb-password");
		// This is the last read. From here on nothing touches the file again until the delete call
		// at the end, so any new key must be read above this line and applied below.
		final String blockedCommandsMode = manager.getConfigString("blocked-commands-mode");

		// apply values
		if(languageFile != null)
			Config2.language_file = languageFile;

		// From here on most assignments follow the same rule: a null local means the key was
		// missing, so the Config2 field keeps the value it held before this call, usually its
		// built-in default.
		if(beta != null)
			Config2.beta = beta;

		if(alwaysDay != null)
			Config2.always_day = alwaysDay;

		if(ownbedDestroyable != null)
			Config2.ownbed_destroyable = ownbedDestroyable;

		if(spectating != null)
			Config2.spectating = spectating;

		if(noDrops != null)
			Config2.no_drops = noDrops;

		if(inventoryBackup != null)
			Config2.inventory_backup = inventoryBackup;

		if(scoreboardEnabled != null)
			Config2.scoreboard_enabled = scoreboardEnabled;

		if(particlesOnDeath != null)
			Config2.particles_ondeath = particlesOnDeath;

		if(prizeEnabled != null)
			Config2.prize_enabled = prizeEnabled;

		// A missing or empty list does not keep the old value; it resets prize_commands to a fixed
		// one-entry default list. Collections.singletonList is immutable, so that fallback always
		// holds exactly one command.
		if(prizeCommands != null && prizeCommands.size() >= 1)
			Config2.prize_commands = prizeCommands;
		else
			Config2.prize_commands = Collections.singletonList("eco give {name} 15");

		// Display texts like this prefix go through LegacyColor.translate before storage, so the
		// color codes in the file are converted once here and not on every use.
		if(lobbyvillagerPrefix != null)
			Config2.lobbyvillager_prefix = LegacyColor.translate(lobbyvillagerPrefix);

		if(dealerTitle != null)
			Config2.dealer_title = LegacyColor.translate(dealerTitle);

		if(itemspawnerEffect != null)
			Config2.itemspawner_effect = itemspawnerEffect;

		if(itemspawnerSound != null)
			Config2.itemspawner_sound = itemspawnerSound;

		if(anticheatEnabled != null)
			Config2.anticheat_enabled = anticheatEnabled;

		// The bed drop amount is unboxed straight into the field; no range check is applied, so
		// zero or a negative count is stored as written.
		if(bedDropsAmount != null)
			Config2.bed_drops_amount = bedDropsAmount;

		// The four join-sign lines are translated one by one; a missing line keeps its own old
		// text while the other lines may change.
		if(signLine1 != null)
			Config2.sign_line1 = LegacyColor.translate(signLine1);

		if(signLine2 != null)
			Config2.sign_line2 = LegacyColor.translate(signLine2);

		if(signLine3 != null)
			Config2.sign_line3 = LegacyColor.translate(signLine3);

		if(signLine4 != null)
			Config2.sign_line4 = LegacyColor.translate(signLine4);

		// The SQL connection values are copied as plain text without color translation; which of
		// them matter depends on the storage type chosen further down.
		if(sqlHost != null)
			Config2.sql_host = sqlHost;

		if(sqlPort != null)
			Config2.sql_port = (int) sqlPort;

		if(sqlDatabase != null)
			Config2.sql_database = sqlDatabase;

		if(sqlUser != null)
			Config2.sql_user = sqlUser;

		if(sqlPassword != null)
			Config2.sql_password = sqlPassword;

		if(signAntispamEnabled != null)
			Config2.sign_antispam_enabled = signAntispamEnabled;

		// The antispam delay is a double copied without checks, so zero or a negative delay is
		// stored as written.
		if(signAntispamDelay != null)
			Config2.sign_antispam_delay = signAntispamDelay;

		if(motdEnabled != null)
			Config2.motd_enabled = motdEnabled;

		// Both MOTD lines are translated the same way as the sign lines, each independently of the
		// other.
		if(motdLine1 != null)
			Config2.motd_line1 = LegacyColor.translate(motdLine1);

		if(motdLine2 != null)
			Config2.motd_line2 = LegacyColor.translate(motdLine2);

		if(autojoinEnabled != null)
			Config2.autojoin_enabled = autojoinEnabled;

		if(autojoinArena != null)
			Config2.autojoin_arena = autojoinArena;

		if(deathmessageRemove != null)
			Config2.deathmessage_remove = deathmessageRemove;

		if(customchatmessageEnabled != null)
			Config2.customchatmessage_enabled = customchatmessageEnabled;

		// The custom chat format stored here can still be changed by the fix-up at the end, which
		// may put the public-prefix placeholder in front of it.
		if(customchatmessageMessage != null)
			Config2.customchatmessage_message = LegacyColor.translate(customchatmessageMessage);

		if(customchatmessageOnlyforPlayers != null)
			Config2.customchatmessage_onlyfor_players = customchatmessageOnlyforPlayers;

		if(spectatorAutojoin != null)
			Config2.spectator_autojoin = spectatorAutojoin;

		// The regeneration percentage is stored as the double read from the file, with no clamping
		// to any range.
		if(regenerationSpeedPercentage != null)
			Config2.regeneration_speed_percentage = regenerationSpeedPercentage;

		if(leavemessageAtEnd != null)
			Config2.leavemessage_at_end = leavemessageAtEnd;

		if(destroyableFarmland != null)
			Config2.destroyable_farmland = destroyableFarmland;

		if(deathmessagePrivate != null)
			Config2.deathmessage_private = deathmessagePrivate;

		if(deathmessageCustomEnabled != null)
			Config2.deathmessage_custom_enabled = deathmessageCustomEnabled;

		// The list is cleared whenever the key exists, even if the file's list is empty, so an
		// empty list in the file removes every custom message instead of keeping the defaults;
		// each entry is translated before being added.
		if(deathmessageCustomKilled != null) {
			Config2.deathmessage_custom_killed.clear();

			for(final String msg:deathmessageCustomKilled)
				Config2.deathmessage_custom_killed.add(LegacyColor.translate(msg));
		}

		if(customchatmessageSpectatorEnabled != null)
			Config2.customchatmessage_spectator_enabled = customchatmessageSpectatorEnabled;

		if(customchatmessageSpectatorMessage != null)
			Config2.customchatmessage_spectator_message = LegacyColor.translate(customchatmessageSpectatorMessage);

		if(customchatmessageSpectatorPublic != null)
			Config2.customchatmessage_spectator_public = customchatmessageSpectatorPublic;

		if(noRain != null)
			Config2.no_rain = noRain;

		// Same clear-and-refill as for killed messages, so an empty void list also leaves no
		// messages at all.
		if(deathmessageCustomVoid != null) {
			Config2.deathmessage_custom_void.clear();

			for(final String msg:deathmessageCustomVoid)
				Config2.deathmessage_custom_void.add(LegacyColor.translate(msg));
		}

		if(teamchatEnabled != null)
			Config2.teamchat_enabled = teamchatEnabled;

		if(teamchatPublicPrefix != null)
			Config2.teamchat_public_prefix = LegacyColor.translate(teamchatPublicPrefix);

		if(dyeBlock != null)
			Config2.dye_block = dyeBlock;

		if(dieinWater != null)
			Config2.diein_water = dieinWater;

		if(dieinVoid != null)
			Config2.diein_boundary_method = DieinBoundaryMethod.VOID;

		// Copied into a fresh HashSet, so duplicate materials in the file collapse into one entry
		// and the whitelist no longer shares storage with the parsed list.
		if(placeableBlocks != null)
			Config2.placeableblock_whitelist = new HashSet<>(placeableBlocks);

		if(scoreboardHeartAlive != null)
			Config2.scoreboard_heart_alive = LegacyColor.translate(scoreboardHeartAlive);

		if(scoreboardHeartDead != null)
			Config2.scoreboard_heart_dead = LegacyColor.translate(scoreboardHeartDead);

		if(chatOthersUnvisible != null)
			Config2.chat_others_unvisible = chatOthersUnvisible;

		if(playerColor != null)
			Config2.player_color = playerColor;

		// Like the prize commands, a missing or empty list resets to a default, here a set of four
		// hub commands; a non-empty list is turned into a set, so repeated commands count once.
		if(hubcommands != null && hubcommands.size() >= 1)
			Config2.hubcommands = new HashSet<>(hubcommands);
		else
			Config2.hubcommands = new HashSet<>(Arrays.asList("/hub", "/leave", "/l", "/spawn"));

		if(border != null)
			Config2.border = border;

		// The item string is parsed once to test it and again to store it. An entry that cannot be
		// parsed leaves the old item in place without any warning; the seven special items below
		// follow the same pattern.
		if(teleporterItem != null && ItemUtils.parseItem(teleporterItem) != null)
			Config2.teleporter_item = ItemUtils.parseItem(teleporterItem);

		if(minishopItem != null && ItemUtils.parseItem(minishopItem) != null)
			Config2.minishop_item = ItemUtils.parseItem(minishopItem);

		if(rescueplatformItem != null && ItemUtils.parseItem(rescueplatformItem) != null)
			Config2.rescueplatform_item = ItemUtils.parseItem(rescueplatformItem);

		if(tntsheepItem != null && ItemUtils.parseItem(tntsheepItem) != null)
			Config2.tntsheep_item = ItemUtils.parseItem(tntsheepItem);

		if(magneticshoesItem != null && ItemUtils.parseItem(magneticshoesItem) != null)
			Config2.magneticshoes_item = ItemUtils.parseItem(magneticshoesItem);

		if(trapItem != null && ItemUtils.parseItem(trapItem) != null)
			Config2.trap_item = ItemUtils.parseItem(trapItem);

		if(bridgeItem != null && ItemUtils.parseItem(bridgeItem) != null)
			Config2.bridge_item = ItemUtils.parseItem(bridgeItem);

		if(guarddogItem != null && ItemUtils.parseItem(guarddogItem) != null)
			Config2.guarddog_item = ItemUtils.parseItem(guarddogItem);

		// The rescue platform width is copied as an integer without bounds; zero or negative
		// widths reach Config2 unchanged.
		if(rescueplatformWidth != null)
			Config2.rescueplatform_width = rescueplatformWidth;

		// Block data is parsed through PersistentBlockData. On failure the old material stays and
		// a warning naming the bad text is logged; the bridge material and bed block below work
		// the same way.
		if(rescueplatformMaterial != null) {
			final PersistentBlockData blockData = PersistentBlockData.parse(rescueplatformMaterial);

			if(blockData != null)
				Config2.rescueplatform_material = blockData;
			else
				Logger.warn("Unknown block data '" + rescueplatformMaterial + "'", "Main");
		}

		if(tntsheepSpeed != null)
			Config2.tntsheep_speed = tntsheepSpeed;

		if(bridgeMaxlength != null)
			Config2.bridge_maxlength = bridgeMaxlength;

		if(bridgeMaterial != null) {
			final PersistentBlockData blockData = PersistentBlockData.parse(bridgeMaterial);

			if(blockData != null)
				Config2.bridge_material = blockData;
			else
				Logger.warn("Unknown block data '" + bridgeMaterial + "'", "Main");
		}

		// The bed block uses the same parse-or-warn pattern, so an invalid value never replaces a
		// valid bed block already set.
		if(bedBlock != null) {
			final PersistentBlockData blockData = PersistentBlockData.parse(bedBlock);

			if(blockData != null)
				Config2.bed_block = blockData;
			else
				Logger.warn("Unknown block data '" + bedBlock + "'", "Main");
		}

		if(specialitemRequiredpermission != null)
			Config2.specialitem_requiredpermission = specialitemRequiredpermission;

		if(lobbyJoinLeaveParticles != null)
			Config2.lobby_join_leave_particles = lobbyJoinLeaveParticles;

		if(lobbyPrintmapinfoEnabled != null)
			Config2.lobby_printmapinfo_enabled = lobbyPrintmapinfoEnabled;

		// As with the prize list, a missing or empty list is replaced by a built-in four-line
		// default. Arrays.asList returns a fixed-size list, so that default cannot grow or shrink
		// later.
		if(lobbyPrintmapinfoLines != null && lobbyPrintmapinfoLines.size() >= 1)
			Config2.lobby_printmapinfo_lines = lobbyPrintmapinfoLines;
		else
			Config2.lobby_printmapinfo_lines = Arrays.asList("&7&m=================",
				"&3%Lobby_PrintMapInfo_ArenaName%: &b{arena}",
				"&3%Lobby_PrintMapInfo_BuildBy%: &b{madeby}",
				"&7&m=================");

		if(titleInchat != null)
			Config2.title_inchat = titleInchat;

		if(teleporterCountdownEnabled != null)
			Config2.teleporter_countdown_enabled = teleporterCountdownEnabled;

		// The teleporter countdown value is stored whether or not the countdown switch above is
		// set; the two keys are applied independently.
		if(teleporterCountdown != null)
			Config2.teleporter_countdown = (int) teleporterCountdown;

		if(timerEnabled != null)
			Config2.timer_enabled = timerEnabled;

		if(timer != null)
			Config2.timer = (int) timer;

		if(trackerDelay != null)
			Config2.tracker_delay = trackerDelay;

		// Each entry must be name:duration:level. The list is replaced by a new empty one first,
		// so an empty or fully invalid list leaves no trap effects at all; bad entries are skipped
		// with a warning.
		if(effectsGivenOnTrapTrigger != null) {
			Config2.effects_given_on_trap_trigger = new ArrayList<>();

			for(final String text:effectsGivenOnTrapTrigger) {
				final String[] split = text.split(":");

				// A colon-separated entry needs exactly three parts: "SPEED:200" splits into two
				// and is rejected, and an entry with a fourth part is rejected too.
				if(split.length == 3) {
					if(NumberUtil.isInt(split[1]) && NumberUtil.isInt(split[2])) {
						final PotionEffectType type = PotionEffectType.getByName(split[0]);

						// The level in the file counts from one while a PotionEffect amplifier
						// counts from zero, hence the minus one; "SPEED:200:2" becomes SPEED for
						// 200 ticks with amplifier 1. The name is looked up with
						// PotionEffectType.getByName, and an unknown name is warned and skipped.
						if(type != null)
							Config2.effects_given_on_trap_trigger.add(new PotionEffect(type, Integer.parseInt(split[1]), (Integer.parseInt(split[2])-1)));
						else
							Logger.warn("\"effects-given-on-trap-trigger\": " + split[0] + " isn't a valid effect type", "Main");
					} else
						Logger.warn("\"effects-given-on-trap-trigger\": " + split[1] + " or " + split[2] + " isn't a valid number", "Main");
				} else
					Logger.warn("\"effects-given-on-trap-trigger\": \"" + text + "\" has " + split.length + " :, but 3 are needed", "Main");
			}
		}

		if(trapsResistantToExplosions != null)
			Config2.traps_resistant_to_explosions = trapsResistantToExplosions;

		if(allowcommandStats != null)
			Config2.allowcommand_stats = allowcommandStats;

		if(teamchatPublicPrefixMsg != null)
			Config2.teamchat_public_prefix_msg = LegacyColor.translate(teamchatPublicPrefixMsg);

		// The autojoin way is parsed with KickAction.parse; an unknown value is ignored without
		// any warning and the old action stays.
		if(autojoinWay != null) {
			final KickAction action = KickAction.parse(autojoinWay);

			if(action != null)
				Config2.autojoin_way = action;
		}

		// The lobby name used with the autojoin way is copied as plain text; no check ties it to
		// the kick action above.
		if(autojoinWayBungeecordLobby != null)
			Config2.autojoin_way_bungeecord_lobby = autojoinWayBungeecordLobby;

		if(bedOnlydestroyablewithTnt != null)
			Config2.bed_onlydestroyablewith_tnt = bedOnlydestroyablewithTnt;

		if(motdArena != null)
			Config2.motd_arena = motdArena;

		// Entity types are parsed into an entity kind paired with skin properties; a value that
		// fails to parse is ignored silently, and the teamselect and upgrade dealer types below
		// behave the same.
		if(entitytypeDealer != null) {
			final Pair<EntityKind, SkinProperties> type = ConfigManager2.parseEntityType(entitytypeDealer);

			if(type != null)
				Config2.entitytype_dealer = type;
		}

		// Two keys feed one field: when both are present the arenasguistatue value wins, and the
		// hub value is used only when that key is missing.
		if((entitytypeHub != null || entitytypeArenasguistatue != null)) {
			final Pair<EntityKind, SkinProperties> type = ConfigManager2.parseEntityType(entitytypeArenasguistatue != null ? entitytypeArenasguistatue : entitytypeHub);

			if(type != null)
				Config2.entitytype_arenasguistatue = type;
		}

		if(entitytypeTeamselect != null) {
			final Pair<EntityKind, SkinProperties> type = ConfigManager2.parseEntityType(entitytypeTeamselect);

			if(type != null)
				Config2.entitytype_teamselect = type;
		}

		if(restartOncearenaend != null)
			Config2.restart_oncearenaend = restartOncearenaend;

		if(allowcommandStatsGlobal != null)
			Config2.allowcommand_stats_global = allowcommandStatsGlobal;

		if(lobbyCountdowntitleArena != null)
			Config2.lobby_countdowntitle_arena = LegacyColor.translate(lobbyCountdowntitleArena);

		// The title map is cleared unconditionally, even when no title key exists, so any
		// countdown second without a title in the file ends up with none.
		Config2.lobby_countdowntitles.clear();

		// Titles are keyed by the second they show at, from 5 down to 1; each is translated and
		// only present keys are added.
		if(lobbyCountdowntitle5 != null)
			Config2.lobby_countdowntitles.put(5, LegacyColor.translate(lobbyCountdowntitle5));

		if(lobbyCountdowntitle4 != null)
			Config2.lobby_countdowntitles.put(4, LegacyColor.translate(lobbyCountdowntitle4));

		if(lobbyCountdowntitle3 != null)
			Config2.lobby_countdowntitles.put(3, LegacyColor.translate(lobbyCountdowntitle3));

		if(lobbyCountdowntitle2 != null)
			Config2.lobby_countdowntitles.put(2, LegacyColor.translate(lobbyCountdowntitle2));

		if(lobbyCountdowntitle1 != null)
			Config2.lobby_countdowntitles.put(1, LegacyColor.translate(lobbyCountdowntitle1));

		if(cloudsystemEnabled != null)
			Config2.cloudsystem_enabled = cloudsystemEnabled;

		if(cloudsystemArena != null)
			Config2.cloudsystem_arena = cloudsystemArena;

		// An unknown performance level is logged with the bad text and the previous level stays.
		if(performance != null) {
			final PerformanceLevel perf = PerformanceLevel.parse(performance);

			if(perf != null)
				Config2.performance = perf;
			else
				Logger.warn("Unknown PerformanceLevel '" + performance + "'", "Main");
		}

		if(kickOutofarena != null)
			Config2.kick_outofarena = kickOutofarena;

		// The arena voting limit and the forcestart time are plain integers copied without range
		// checks.
		if(arenavotingMaxarenas != null)
			Config2.arenavoting_maxarenas = arenavotingMaxarenas;

		if(forcestartTime != null)
			Config2.forcestart_time = forcestartTime;

		// The countdown start calculation is kept as raw text; nothing in this method parses or
		// validates it.
		if(lobbyCountdownstartCalculation != null)
			Config2.lobby_countdownstart_calculation = lobbyCountdownstartCalculation;

		if(autoShortenCountdownPercent != null)
			Config2.auto_shorten_countdown_percent = autoShortenCountdownPercent;

		if(autoShortenCountdownTime != null)
			Config2.auto_shorten_countdown_time = autoShortenCountdownTime;

		if(lobbyLeaveitemTime != null)
			Config2.lobby_leaveitem_time = (int) lobbyLeaveitemTime;

		if(bedBlockDye != null)
			Config2.bed_block_dye = bedBlockDye;

		// The three not-buildable radii are copied independently; the enabled switch below decides
		// only its own field and does not gate these.
		if(notbuildableradiusDealers != null)
			Config2.notbuildableradius_dealers = notbuildableradiusDealers;

		if(notbuildableradiusItemspawner != null)
			Config2.notbuildableradius_itemspawner = notbuildableradiusItemspawner;

		if(notbuildableradiusTeamspawn != null)
			Config2.notbuildableradius_teamspawn = notbuildableradiusTeamspawn;

		if(notbuildableradiusEnabled != null)
			Config2.notbuildableradius_enabled = notbuildableradiusEnabled;

		if(inventoryClear != null)
			Config2.inventory_clear = inventoryClear;

		if(minishopSpeed != null)
			Config2.minishop_speed = minishopSpeed;

		if(rankingSortation != null) {
			// The ranking sort must name a stat set already registered in Registries.statSets.
			// Otherwise it is logged and the previous set is kept.
			final Optional<PlayerStatSet> set = Registries.statSets.find(rankingSortation);

			if(set.isPresent())
				Config2.ranking_sortation = set.get();
			else
				Logger.warn("Unknown stat set \"" + rankingSortation + "\"", "Main");
		}

		// Each child of the placeholder tree contributes one entry keyed by its name. The map is
		// raw, so values keep whatever type the library produced, and an empty tree leaves an
		// empty map rather than the old one.
		if(playerPickerTree != null) {
			final Map map = new HashMap<>();

			for(Config child:playerPickerTree.getConfigChilds())
				map.put(child.getName(), child.getValue());

			Config2.player_picker_placeholder = map;
		}

		if(serverJoinquitmessageEnabled != null)
			Config2.server_joinquitmessage_enabled = serverJoinquitmessageEnabled;

		if(actionbarEnabled != null)
			Config2.actionbar_enabled = actionbarEnabled;

		// The second-zero title is added long after the clear, which still works because the map
		// is cleared only once; moving the clear below this line would drop it.
		if(lobbyCountdowntitle0 != null)
			Config2.lobby_countdowntitles.put(0, LegacyColor.translate(lobbyCountdowntitle0));

		// Storage Type
		String newStorageType = null;

		// The storage source depends on the SQL switch: with sql-enabled true the sql-type text is
		// used, otherwise storage-type. So sql-enabled true plus a missing sql-type gives null and
		// keeps the current storage type, even when storage-type is present.
		if(sqlEnabled != null && sqlEnabled)
			newStorageType = sqlType;
		else
			newStorageType = storageType;

		if(newStorageType != null) {
			// The chosen name is parsed into a StatsUuidIndex; an unknown name keeps the current
			// storage type and is logged with the rejected text.
			final StatsUuidIndex index = StatsUuidIndex.parse(newStorageType);

			if(index != null)
				Config2.storage_type = index;
			else
				Logger.warn("Unknown Storage Type \"" + newStorageType + "\"", "Main");
		}

		if(bedHologramEnabled != null)
			Config2.bed_hologram_enabled = bedHologramEnabled;

		// Only the hologram text for a living bed is read and translated here; the enabled switch
		// above is copied separately.
		if(bedHologramMessageAlive != null)
			Config2.bed_hologram_message_alive = LegacyColor.translate(bedHologramMessageAlive);

		if(dropOnlyItemspawner != null)
			Config2.drop_only_itemspawner = dropOnlyItemspawner;

		if(tabRemovenonplayers != null)
			Config2.tab_removenonplayers = tabRemovenonplayers;

		if(destroyblockBuiltbyplayers != null)
			Config2.destroyblock_builtbyplayers = destroyblockBuiltbyplayers;

		if(dateformat != null)
			Config2.dateformat = DateFormat.parse(dateformat);

		// An unknown display name option is logged with the rejected text and the previous option
		// stays.
		if(playersPublicDisplayedName != null) {
			final PlayersDisplayName name = PlayersDisplayName.parse(playersPublicDisplayedName);

			if(name != null)
				Config2.players_public_displayed_name = name;
			else
				Logger.warn("Unknown PlayersPublicDisplayName type '" + playersPublicDisplayedName + "'", "Main");
		}

		if(ipDisplay != null)
			Config2.ip_display = ipDisplay;

		// The guard dog type goes through BukkitLookup.getEntityType; an unknown name keeps the
		// old type and logs a warning.
		if(guarddogType != null) {
			final EntityType type = BukkitLookup.getEntityType(guarddogType);

			if(type != null)
				Config2.guarddog_type = type;
			else
				Logger.warn("Unknown entitytype '" + guarddogType + "'", "Main");
		}

		if(pvplevelsEnabled != null)
			Config2.pvplevels_enabled = pvplevelsEnabled;

		// The PvP level experience values are unboxed integers copied as is; the final kill value
		// is applied much further down, near the blocked commands.
		if(pvplevelsExpWin != null)
			Config2.pvplevels_exp_win = (int) pvplevelsExpWin;

		if(pvplevelsExpLose != null)
			Config2.pvplevels_exp_lose = (int) pvplevelsExpLose;

		if(pvplevelsExpBeddestroy != null)
			Config2.pvplevels_exp_beddestroy = (int) pvplevelsExpBeddestroy;

		if(pvplevelsExpKillplayer != null)
			Config2.pvplevels_exp_killplayer = (int) pvplevelsExpKillplayer;

		if(pvplevelsExpKillplayerLastinteam != null)
			Config2.pvplevels_exp_killplayer_lastinteam = (int) pvplevelsExpKillplayerLastinteam;

		if(signblockEnabled != null)
			Config2.signblock_enabled = signblockEnabled;

		// The sign block material uses the same parse-or-warn pattern as the other block data
		// values.
		if(signblockMaterial != null) {
			final PersistentBlockData blockData = PersistentBlockData.parse(signblockMaterial);

			if(blockData != null)
				Config2.signblock_material = blockData;
			else
				Logger.warn("Unknown block data '" + signblockMaterial + "'", "Main");
		}

		// Each sign block color is parsed with LegacyColor.parseDyeColor; the four states stopped,
		// lobby, running and reseting are checked separately, so one bad color does not block the
		// others.
		if(signblockColorStopped != null) {
			final DyeColor color = LegacyColor.parseDyeColor(signblockColorStopped);

			if(color != null)
				Config2.signblock_color_stopped = color;
			else
				Logger.warn("Unknown color '" + signblockColorStopped + "'", "Main");
		}

		if(signblockColorLobby != null) {
			final DyeColor color = LegacyColor.parseDyeColor(signblockColorLobby);

			if(color != null)
				Config2.signblock_color_lobby = color;
			else
				Logger.warn("Unknown color '" + signblockColorLobby + "'", "Main");
		}

		if(signblockColorRunning != null) {
			final DyeColor color = LegacyColor.parseDyeColor(signblockColorRunning);

			if(color != null)
				Config2.signblock_color_running = color;
			else
				Logger.warn("Unknown color '" + signblockColorRunning + "'", "Main");
		}

		if(signblockColorReseting != null) {
			final DyeColor color = LegacyColor.parseDyeColor(signblockColorReseting);

			if(color != null)
				Config2.signblock_color_reseting = color;
			else
				Logger.warn("Unknown color '" + signblockColorReseting + "'", "Main");
		}

		if(lobbyTeamOnchangeWearclothEnabled != null)
			Config2.lobby_team_onchange_wearcloth_enabled = lobbyTeamOnchangeWearclothEnabled;

		// A new list replaces the old one whenever the key exists; entries that fail to parse are
		// warned and skipped, so an all-invalid list leaves it empty.
		if(lobbyTeamOnchangeWearclothMaterials != null) {
			Config2.lobby_team_onchange_wearcloth_materials = new ArrayList<>();

			for(final String materialString:lobbyTeamOnchangeWearclothMaterials) {
				final ItemStack item = ItemUtils.parseItem(materialString);

				if(item != null)
					Config2.lobby_team_onchange_wearcloth_materials.add(item);
				else
					Logger.warn("Unknown material '" + materialString + "'", "Main");
			}
		}

		if(tntAutoignite != null)
			Config2.tnt_autoignite = tntAutoignite;

		if(tntFuseTime != null)
			Config2.tnt_fuse_time = tntFuseTime;

		// The bed drop type is stored as raw text here; nothing in this method validates it.
		if(bedDropsType != null)
			Config2.bed_drops_type = bedDropsType;

		if(forcestartIgnoreminplayers != null)
			Config2.forcestart_ignoreminplayers = forcestartIgnoreminplayers;

		if(naturalMobSpawningEnabled != null)
			Config2.natural_mob_spawning_enabled = naturalMobSpawningEnabled;

		if(entitytypeUpgradedealer != null) {
			final Pair<EntityKind, SkinProperties> type = ConfigManager2.parseEntityType(entitytypeUpgradedealer);

			if(type != null)
				Config2.entitytype_upgradedealer = type;
		}

		// The upgrade dealer title is translated like the dealer title; the titles shown in the
		// shop GUIs are set separately further down.
		if(upgradedealerTitle != null)
			Config2.upgradedealer_title = LegacyColor.translate(upgradedealerTitle);

		if(upgradeSpawnsize != null)
			Config2.upgrade_spawnsize = upgradeSpawnsize;

		// Every GUI material below follows one rule: parse with ItemUtils.parseItem, store on
		// success, warn and keep the old item on failure.
		if(guiSelectteamTeammaterial != null) {
			final ItemStack item = ItemUtils.parseItem(guiSelectteamTeammaterial);

			if(item != null)
				Config2.gui_selectteam_teammaterial = item;
			else
				Logger.warn("Unknown material '" + guiSelectteamTeammaterial + "'", "Main");
		}

		if(guiSelectteamBackgroundmaterial != null) {
			final ItemStack item = ItemUtils.parseItem(guiSelectteamBackgroundmaterial);

			if(item != null)
				Config2.gui_selectteam_backgroundmaterial = item;
			else
				Logger.warn("Unknown material '" + guiSelectteamBackgroundmaterial + "'", "Main");
		}

		if(guiSelectteamCentered != null)
			Config2.gui_selectteam_centered = guiSelectteamCentered;

		if(guiAchievementsMaterialUnearned != null) {
			final ItemStack item = ItemUtils.parseItem(guiAchievementsMaterialUnearned);

			if(item != null)
				Config2.gui_achievements_material_unearned = item;
			else
				Logger.warn("Unknown material '" + guiAchievementsMaterialUnearned + "'", "Main");
		}

		if(guiAchievementsMaterialEarned != null) {
			final ItemStack item = ItemUtils.parseItem(guiAchievementsMaterialEarned);

			if(item != null)
				Config2.gui_achievements_material_earned = item;
			else
				Logger.warn("Unknown material '" + guiAchievementsMaterialEarned + "'", "Main");
		}

		if(guiAchievementsBackgroundmaterial != null) {
			final ItemStack item = ItemUtils.parseItem(guiAchievementsBackgroundmaterial);

			if(item != null)
				Config2.gui_achievements_backgroundmaterial = item;
			else
				Logger.warn("Unknown material '" + guiAchievementsBackgroundmaterial + "'", "Main");
		}

		if(guiAchievementsCentered != null)
			Config2.gui_achievements_centered = guiAchievementsCentered;

		if(guiSpectatortpBackgroundmaterial != null) {
			final ItemStack item = ItemUtils.parseItem(guiSpectatortpBackgroundmaterial);

			if(item != null)
				Config2.gui_spectatortp_backgroundmaterial = item;
			else
				Logger.warn("Unknown material '" + guiSpectatortpBackgroundmaterial + "'", "Main");
		}

		if(guiSpectatortpCentered != null)
			Config2.gui_spectatortp_centered = guiSpectatortpCentered;

		if(hunger != null)
			Config2.hunger = hunger;

		// The fall damage multiplier is a double copied without checks, so zero or a negative
		// multiplier is stored as written.
		if(fallDamageMultiplier != null)
			Config2.fall_damage_multiplier = fallDamageMultiplier;

		if(interacting != null)
			Config2.interacting = interacting;

		// Unlike the death messages, an empty list here keeps the current message instead of
		// clearing it; the lines are stored without translation.
		if(earnachievementMessage != null && earnachievementMessage.size() >= 1)
			Config2.earnachievement_message = earnachievementMessage;

		// The blacklist is replaced only when the file lists at least one entry, so an empty list
		// keeps the old one. Blank names are skipped without a warning, so a list holding only ""
		// ends up empty.
		if(explosionBlocksBlacklist != null && explosionBlocksBlacklist.size() >= 1) {
			Config2.explosion_blocks_blacklist = new ArrayList<>();

			for(final String materialName:explosionBlocksBlacklist) {
				if(materialName.equals(""))
					continue;

				// Names go through MaterialUtil.parseMaterial; a name it cannot resolve is warned
				// and left out while the remaining names are still added.
				final Material material = MaterialUtil.parseMaterial(materialName);

				if(material != null)
					Config2.explosion_blocks_blacklist.add(material);
				else
					Logger.warn("Unknown material '" + materialName + "'", "Main");
			}
		}

		if(lobbyEndstatsEnabled != null)
			Config2.lobby_endstats_enabled = lobbyEndstatsEnabled;

		// The lore list is replaced only when it has entries and is stored untranslated, while the
		// per-player lore line below is translated.
		if(guiSelectteamTeammaterialLore != null && guiSelectteamTeammaterialLore.size() >= 1)
			Config2.gui_selectteam_teammaterial_lore = guiSelectteamTeammaterialLore;

		if(guiSelectteamTeammaterialLoreEachplayer != null)
			Config2.gui_selectteam_teammaterial_lore_eachplayer = LegacyColor.translate(guiSelectteamTeammaterialLoreEachplayer);

		if(deathSkipscreen != null)
			Config2.death_skipscreen = deathSkipscreen;

		if(rescueplatformNodamage != null)
			Config2.rescueplatform_nodamage = rescueplatformNodamage;

		// Both team-left scoreboard strings are stored untranslated, unlike the heart symbols set
		// earlier.
		if(scoreboardIngameTeamsleft != null)
			Config2.scoreboard_ingame_teamsleft = scoreboardIngameTeamsleft;

		if(scoreboardIngameTeamsleftDead != null)
			Config2.scoreboard_ingame_teamsleft_dead = scoreboardIngameTeamsleftDead;

		if(teambalance != null)
			Config2.teambalance = teambalance;

		if(deathSpectateEnabled != null)
			Config2.death_spectate_enabled = deathSpectateEnabled;

		if(deathSpectateAtDeathLocation != null)
			Config2.death_spectate_at_death_location = deathSpectateAtDeathLocation;

		if(deathSpectateTime != null)
			Config2.death_spectate_time = (int) deathSpectateTime;

		// The speed list is cleared before refilling, so an empty list in the file leaves no speed
		// options at all.
		if(spectatorChangespeedTypes != null) {
			Config2.spectator_changespeed_types.clear();

			for(final String text:spectatorChangespeedTypes) {
				final String[] split = text.split(":");

				// An entry needs at least two colon-separated parts: the first is a translated
				// label, the second a number. "Slow:0.1" becomes an option labelled Slow with
				// speed 0.1f, and any parts after the second are ignored.
				if(split.length >= 2) {
					// The value is checked with NumberUtil.isDouble but stored through
					// Float.parseFloat, so its precision narrows to float.
					if(NumberUtil.isDouble(split[1]))
						Config2.spectator_changespeed_types.add(new ChangeSpeedItemHandler.SpeedOption(LegacyColor.translate(split[0]), Float.parseFloat(split[1])));
					else
						Logger.warn("Speed value in a SpeedType isn't a number", "Main");
				} else
					Logger.warn("SpeedTypes requires at least 2 paramter", "Main");
			}
		}

		if(spectatorNightvision != null)
			Config2.spectator_nightvision = spectatorNightvision;

		if(dieinBorderBottom != null)
			Config2.diein_boundary_method = DieinBoundaryMethod.BOTTOM_ARENA_BORDER;

		if(rescueplatformAutobreakEnabled != null)
			Config2.rescueplatform_autobreak_enabled = rescueplatformAutobreakEnabled;

		if(rescueplatformAutobreakTime != null)
			Config2.rescueplatform_autobreak_time = rescueplatformAutobreakTime;

		// Two keys feed one field: explosion-canbreakblocks takes precedence, and
		// tnt-canbreakblocks is used only when that key is missing.
		if(explosionCanbreakblocks != null)
			Config2.explosion_canbreakblocks = explosionCanbreakblocks;
		else if(tntCanbreakblocks != null)
			Config2.explosion_canbreakblocks = tntCanbreakblocks;

		// The height is read as a double, unboxed and narrowed to float because the field is a
		// float.
		if(spawnerhologramHeight != null)
			Config2.spawnerhologram_height = (float) (double) spawnerhologramHeight;

		if(spawnerhologramSpeed != null)
			Config2.spawnerhologram_speed = (int) spawnerhologramSpeed;

		// Same precedence as above: the explosion key is applied first and the tnt key only when
		// it is missing.
		if(explosionCanbreakblocksBreakbyPlayer != null)
			Config2.explosion_canbreakblocks_breakby_player = explosionCanbreakblocksBreakbyPlayer;
		else if(tntCanbreakblocksBreakbyPlayer != null)
			Config2.explosion_canbreakblocks_breakby_player = tntCanbreakblocksBreakbyPlayer;

		if(placeableblockWhitelistEnabled != null)
			Config2.placeableblock_whitelist_enabled = placeableblockWhitelistEnabled;

		// An unknown cloud system extra value is ignored without a warning.
		if(cloudsystemExtra != null) {
			final CloudSystemExtra cse = CloudSystemExtra.parse(cloudsystemExtra);

			if(cse != null)
				Config2.cloudsystem_extra = cse;
		}

		if(lobbybreakEnabled != null)
			Config2.lobbybreak_enabled = lobbybreakEnabled;

		if(lobbybreakRadius != null)
			Config2.lobbybreak_radius = (int) lobbybreakRadius;

		if(coinsEnabled != null)
			Config2.coins_enabled = coinsEnabled;

		if(coinsGiveWin != null)
			Config2.coins_give_win = (int) coinsGiveWin;

		if(coinsGiveLose != null)
			Config2.coins_give_lose = (int) coinsGiveLose;

		if(coinsGiveBeddestroy != null)
			Config2.coins_give_beddestroy = (int) coinsGiveBeddestroy;

		if(coinsGiveKillplayer != null)
			Config2.coins_give_killplayer = (int) coinsGiveKillplayer;

		if(coinsGiveKillplayerLastinteam != null)
			Config2.coins_give_killplayer_lastinteam = (int) coinsGiveKillplayerLastinteam;

		// The four stats sign lines are translated independently, like the join sign lines.
		if(statssignLine1 != null)
			Config2.statssign_line1 = LegacyColor.translate(statssignLine1);

		if(statssignLine2 != null)
			Config2.statssign_line2 = LegacyColor.translate(statssignLine2);

		if(statssignLine3 != null)
			Config2.statssign_line3 = LegacyColor.translate(statssignLine3);

		if(statssignLine4 != null)
			Config2.statssign_line4 = LegacyColor.translate(statssignLine4);

		if(giveitemsOnEnabled != null)
			Config2.giveitems_on_enabled = giveitemsOnEnabled;

		// The round start items are cleared and refilled in file order; each entry's parse result
		// is added as returned by ItemUtils.parseItem. The three item lists below work the same
		// way.
		if(giveitemsOnRoundstart != null) {
			Config2.giveitems_on_roundstart.clear();

			for(final String gItem:giveitemsOnRoundstart)
				Config2.giveitems_on_roundstart.add(ItemUtils.parseItem(gItem));
		}

		if(giveitemsOnRoundstartArmor != null) {
			Config2.giveitems_on_roundstart_armor.clear();

			for(final String gItem:giveitemsOnRoundstartArmor)
				Config2.giveitems_on_roundstart_armor.add(ItemUtils.parseItem(gItem));
		}

		if(giveitemsOnRespawn != null) {
			Config2.giveitems_on_respawn.clear();

			for(final String gItem:giveitemsOnRespawn)
				Config2.giveitems_on_respawn.add(ItemUtils.parseItem(gItem));
		}

		if(giveitemsOnRespawnArmor != null) {
			Config2.giveitems_on_respawn_armor.clear();

			for(final String gItem:giveitemsOnRespawnArmor)
				Config2.giveitems_on_respawn_armor.add(ItemUtils.parseItem(gItem));
		}

		if(languagePerUser != null)
			Config2.language_per_user = languagePerUser;

		if(endlobbyShowKickTime != null)
			Config2.endlobby_show_kick_time = endlobbyShowKickTime;

		if(endlobbyCountdownTime != null)
			Config2.endlobby_countdown_time = (int) endlobbyCountdownTime;

		// The explosion, fall, fire and default death messages follow the same
		// clear-translate-refill rule as the killed messages.
		if(deathmessageCustomExplosion != null) {
			Config2.deathmessage_custom_explosion.clear();

			for(final String msg:deathmessageCustomExplosion)
				Config2.deathmessage_custom_explosion.add(LegacyColor.translate(msg));
		}

		if(deathmessageCustomFall != null) {
			Config2.deathmessage_custom_fall.clear();

			for(final String msg:deathmessageCustomFall)
				Config2.deathmessage_custom_fall.add(LegacyColor.translate(msg));
		}

		if(deathmessageCustomFire != null) {
			Config2.deathmessage_custom_fire.clear();

			for(final String msg:deathmessageCustomFire)
				Config2.deathmessage_custom_fire.add(LegacyColor.translate(msg));
		}

		if(deathmessageCustomDefault != null) {
			Config2.deathmessage_custom_default.clear();

			for(final String msg:deathmessageCustomDefault)
				Config2.deathmessage_custom_default.add(LegacyColor.translate(msg));
		}

		if(sqlParameters != null)
			Config2.sql_parameters = sqlParameters;

		if(scoreboardIngameDisplayEmptyteams != null)
			Config2.scoreboard_ingame_display_emptyteams = scoreboardIngameDisplayEmptyteams;

		{
			// The team order is rebuilt on every call: teams named in the file come first, in file
			// order. If the file lists B and A, the order starts B, A and the rest follow in
			// Team.VALUES order.
			final List<Team> newList = new ArrayList<>();

			if(eachteamSortation != null) {
				for(final String teamName:eachteamSortation) {
					final Team team = Team.getByName(teamName);

					// An unknown name is warned and skipped. A name given twice is added twice,
					// since only the fill loop below checks for teams already present.
					if(team != null)
						newList.add(team);
					else
						Logger.warn("eachteam-sortation: " + teamName + " isn't a valid team!", "Main");
				}
			}

			// Every team missing from the list is appended, so each team in Team.VALUES appears at
			// least once even when the key is absent.
			for(final Team team:Team.VALUES) { // add the remaining teams
				if(!newList.contains(team))
					newList.add(team);
			}

			Config2.eachteam_sortation = newList;
		}

		// The shop GUI titles go to ShopLayoutConfig through MessageBuilder.ofString, not through
		// Config2 and not through LegacyColor.
		if(dealerTitleGui != null)
			ShopLayoutConfig.shopTitle = MessageBuilder.ofString(dealerTitleGui);

		if(upgradedealerTitleGui != null)
			ShopLayoutConfig.upgradeShopTitle = MessageBuilder.ofString(upgradedealerTitleGui);

		if(armorInteractable != null)
			Config2.armor_interactable = armorInteractable;

		if(bedInteractable != null)
			Config2.bed_interactable = bedInteractable;

		if(chatPlayingPrivate != null)
			Config2.chat_playing_private = chatPlayingPrivate;

		if(executeonRoundstart != null)
			Config2.executeon_roundstart = executeonRoundstart;

		// The combined multiplier sets the y and xz values together; the more specific keys below
		// are applied afterwards and win. With knockback 2 and knockback-y 1.5, xz ends as 2 and y
		// as 1.5. Moving those keys above this one would let the combined value overwrite them.
		if(explosiveMultiplierKnockback != null)
			Config2.explosive_multiplier_knockback_xz = Config2.explosive_multiplier_knockback_y = explosiveMultiplierKnockback;

		if(explosiveMultiplierKnockbackY != null)
			Config2.explosive_multiplier_knockback_y = explosiveMultiplierKnockbackY;

		if(explosiveMultiplierKnockbackXz != null)
			Config2.explosive_multiplier_knockback_xz = explosiveMultiplierKnockbackXz;

		if(explosiveMultiplierDamage != null)
			Config2.explosive_multiplier_damage = explosiveMultiplierDamage;

		// The fireball and magic milk items use the parse-or-warn pattern, unlike the special
		// items above, which fail silently.
		if(fireballItem != null) {
			final ItemStack item = ItemUtils.parseItem(fireballItem);

			if(item != null)
				Config2.fireball_item = item;
			else
				Logger.warn("Unknown material '" + fireballItem + "'", "Main");
		}

		if(magicMilkItem != null) {
			final ItemStack item = ItemUtils.parseItem(magicMilkItem);

			if(item != null)
				Config2.magic_milk_item = item;
			else
				Logger.warn("Unknown material '" + magicMilkItem + "'", "Main");
		}

		// The two placeholder texts for players without a team are translated like other chat
		// strings.
		if(customchatmessageMessagePlaceholderTeamNone != null)
			Config2.customchatmessage_message_placeholder_team_none = LegacyColor.translate(customchatmessageMessagePlaceholderTeamNone);

		if(customchatmessageMessagePlaceholderTeamcolorNone != null)
			Config2.customchatmessage_message_placeholder_teamcolor_none = LegacyColor.translate(customchatmessageMessagePlaceholderTeamcolorNone);

		if(villagerInteractOpenshop != null)
			Config2.villager_interact_openshop = villagerInteractOpenshop;

		// The villager command is copied as raw text; whether it runs as operator is set by the
		// next key.
		if(villagerInteractRuncommand != null)
			Config2.villager_interact_runcommand = villagerInteractRuncommand;

		if(villagerInteractRuncommandAsop != null)
			Config2.villager_interact_runcommand_asop = villagerInteractRuncommandAsop;

		if(deathSpectateRespawnmsgAstitle != null)
			Config2.death_spectate_respawnmsg_astitle = deathSpectateRespawnmsgAstitle;

		if(kickOutofarenaLobby != null)
			Config2.kick_outofarena_lobby = kickOutofarenaLobby;

		if(recalculateRankingAutoPeriod != null)
			Config2.recalculate_ranking_auto_period = recalculateRankingAutoPeriod;

		if(fireballYield != null)
			Config2.fireball_yield = fireballYield;

		if(bedDestroyablebyTnt != null)
			Config2.bed_destroyableby_tnt = bedDestroyablebyTnt;

		if(bridgeNeedsmaterials != null)
			Config2.bridge_needsmaterials = bridgeNeedsmaterials;

		// The time display strings are copied as written, without color translation.
		if(displayCountingTime != null)
			Config2.display_counting_time = displayCountingTime;

		if(displayCountingTimeEntryOnlyNonnull != null)
			Config2.display_counting_time_entry_only_nonnull = displayCountingTimeEntryOnlyNonnull;

		if(displayCountingTimeEntryDays != null)
			Config2.display_counting_time_entry_days = displayCountingTimeEntryDays;

		if(displayCountingTimeEntryHours != null)
			Config2.display_counting_time_entry_hours = displayCountingTimeEntryHours;

		if(displayCountingTimeEntryMinutes != null)
			Config2.display_counting_time_entry_minutes = displayCountingTimeEntryMinutes;

		if(displayCountingTimeEntrySeconds != null)
			Config2.display_counting_time_entry_seconds = displayCountingTimeEntrySeconds;

		if(slimeworldmanagerEnabled != null)
			Config2.slimeworldmanager_enabled = slimeworldmanagerEnabled;

		// An unknown block drop handling option keeps the current one and logs the rejected text.
		if(unusualBlockdropsHandling != null) {
			final UnusualBlockDrops drops = UnusualBlockDrops.parse(unusualBlockdropsHandling);

			if(drops != null)
				Config2.unusual_blockdrops_handling = drops;
			else
				Logger.warn("'" + unusualBlockdropsHandling + "' is not a valid option", "Main");
		}

		if(tabRemoveplayers != null)
			Config2.tab_removeplayers = tabRemoveplayers;

		// Zero or a negative count is refused with a warning and the current amount stays, since
		// the warning says the regeneration system would break without at least one.
		if(regenerationAmountAtTheSameTime != null) {
			if(regenerationAmountAtTheSameTime <= 0)
				Logger.warn("\"regeneration-amount-at-the-same-time\" has to be more than 0, otherwise it'll break the regeneration system", "Main");
			else
				Config2.regeneration_amount_at_the_same_time = regenerationAmountAtTheSameTime;
		}

		// Same name:duration:level format and level-to-amplifier shift as the trap effects above;
		// a new list replaces the old whenever the key exists.
		if(giveeffectsOnRespawn != null) {
			Config2.giveeffects_on_respawn = new ArrayList<>();

			for(final String text:giveeffectsOnRespawn) {
				final String[] split = text.split(":");

				if(split.length == 3) {
					if(NumberUtil.isInt(split[1]) && NumberUtil.isInt(split[2])) {
						final PotionEffectType type = PotionEffectType.getByName(split[0]);

						if(type != null)
							Config2.giveeffects_on_respawn.add(new PotionEffect(type, Integer.parseInt(split[1]), (Integer.parseInt(split[2])-1)));
						else
							Logger.warn("\"giveeffects-on-respawn\": " + split[0] + " isn't a valid effect type", "Main");
					} else
						Logger.warn("\"giveeffects-on-respawn\": " + split[1] + " or " + split[2] + " isn't a valid number", "Main");
				} else
					Logger.warn("\"giveeffects-on-respawn\": \"" + text + "\" has " + split.length + " :, but 3 are needed", "Main");
			}
		}

		if(endlobbyFlying != null)
			Config2.endlobby_flying = endlobbyFlying;

		if(smartItemSharingEnabled != null)
			Config2.smart_item_sharing_enabled = smartItemSharingEnabled;

		// Like the winner's prize, a missing or empty list resets to a fixed one-entry default.
		if(prizeLoserCommands != null && prizeLoserCommands.size() >= 1)
			Config2.prize_loser_commands = prizeLoserCommands;
		else
			Config2.prize_loser_commands = Collections.singletonList("eco give {name} 5");

		// The same combined-then-specific order as the explosive knockback: the specific y and xz
		// keys below override this combined value.
		if(fireballMultiplierKnockback != null)
			Config2.fireball_multiplier_knockback_xz = Config2.fireball_multiplier_knockback_y = fireballMultiplierKnockback;

		if(fireballMultiplierKnockbackY != null)
			Config2.fireball_multiplier_knockback_y = fireballMultiplierKnockbackY;

		if(fireballMultiplierKnockbackXz != null)
			Config2.fireball_multiplier_knockback_xz = fireballMultiplierKnockbackXz;

		if(fireballMultiplierDamage != null)
			Config2.fireball_multiplier_damage = fireballMultiplierDamage;

		if(languagePerUserRequiresPermission != null)
			Config2.language_per_user_requires_permission = languagePerUserRequiresPermission;

		if(guarddogHealth != null)
			Config2.guarddog_health = guarddogHealth;

		if(guarddogStayAtBase != null)
			Config2.guarddog_stay_at_base = guarddogStayAtBase;

		if(guarddogPreventTeamDamage != null)
			Config2.guarddog_prevent_team_damage = guarddogPreventTeamDamage;

		// The Long is unboxed into the field; no range check is done on the duration.
		if(magicMilkDuration != null)
			Config2.magic_milk_duration = magicMilkDuration;

		if(fireballFlyStraight != null)
			Config2.fireball_fly_straight = fireballFlyStraight;

		if(fireballFlySpeed != null)
			Config2.fireball_fly_speed = fireballFlySpeed;

		if(explosionRaycheck != null)
			Config2.explosion_raycheck = explosionRaycheck;

		if(blockSpreadingEnabled != null)
			Config2.block_spreading_enabled = blockSpreadingEnabled;

		// The y difference is copied as an integer and may be negative.
		if(rescueplatformYDifference != null)
			Config2.rescueplatform_y_difference = rescueplatformYDifference;

		if(tntsheepFuseTime != null)
			Config2.tntsheep_fuse_time = tntsheepFuseTime;

		if(dropsKillerAutoPickup != null)
			Config2.drops_killer_auto_pickup = dropsKillerAutoPickup;

		if(placeholderapiNotInsideArena != null)
			Config2.placeholderapi_not_inside_arena = placeholderapiNotInsideArena;

		if(placeholderapiNoTeamColor != null)
			Config2.placeholderapi_no_team_color = placeholderapiNoTeamColor;

		// Commands are lowercased into a set, so "/Hub" and "/hub" collapse to one entry; matching
		// against this set therefore has to compare lowercase text.
		if(blockedCommands != null)
			Config2.blocked_commands = blockedCommands.stream().map(String::toLowerCase).collect(Collectors.toSet());

		// The final kill experience is applied here, apart from the other PvP level values; since
		// each key is independent, the position does not change the result.
		if(pvplevelsExpKillplayerFinal != null)
			Config2.pvplevels_exp_killplayer_final = (int) pvplevelsExpKillplayerFinal;

		if(destroyableFire != null)
			Config2.destroyable_fire = destroyableFire;

		if(endlobbyTptolobby != null)
			Config2.endlobby_tptolobby = endlobbyTptolobby;

		if(invisibilityHidesArmor != null)
			Config2.invisibility_hides_armor = invisibilityHidesArmor;

		if(spawnerhologramHidePlayerbase != null)
			Config2.spawnerhologram_hide_playerbase = spawnerhologramHidePlayerbase;

		if(teamchatHintEnabled != null)
			Config2.teamchat_hint_enabled = teamchatHintEnabled;

		if(autojoinOnlySendBack != null)
			Config2.autojoin_only_send_back = autojoinOnlySendBack;

		if(blockFormingEnabled != null)
			Config2.block_forming_enabled = blockFormingEnabled;

		// The priority field is set before the listener is moved, so Config2 holds the new
		// priority even if the move fails.
		if(chatEventListenerPriority != null) {
			final EventPriority priority = BukkitLookup.getEventPriority(chatEventListenerPriority);

			if(priority != null) {
				Config2.chat_event_listener_priority = priority;

				// Moves the ChatListener's AsyncPlayerChatEvent handler to the new priority; on
				// failure a stack trace is printed but nothing is thrown, and loading continues.
				if(!BukkitLookup.changeListenerPriority(AsyncPlayerChatEvent.class, ChatListener.class, priority))
					new SecurityException("Chat priority change failed :(").printStackTrace();
			} else
				Logger.warn("\"chat-event-listener-priority\": Invalid priority \"" + chatEventListenerPriority + "\"", "Main");
		}

		// The team chest block goes through MaterialMapping.fromName and is stored as its
		// material; an unknown name keeps the old block with a warning.
		if(teamchestBlock != null) {
			final MaterialMapping mapping = MaterialMapping.fromName(teamchestBlock);

			if(mapping != null)
				Config2.teamchest_block = mapping.getMaterial();
			else
				Logger.warn("\"teamchest-block\": Invalid material \"" + teamchestBlock + "\"", "Main");
		}

		if(autoCloningEnabled != null)
			Config2.auto_cloning_enabled = autoCloningEnabled;

		// The auto cloning counts are unboxed without range checks.
		if(autoCloningLobbyArenasCount != null)
			Config2.auto_cloning_lobby_arenas_count = (int) autoCloningLobbyArenasCount;

		if(autoCloningMaxPerArena != null)
			Config2.auto_cloning_max_per_arena = (int) autoCloningMaxPerArena;

		if(autoCloningWorldPrefix != null)
			Config2.auto_cloning_world_prefix = autoCloningWorldPrefix;

		// The added y knockback values are applied after the multipliers; they are separate
		// fields, so the order does not matter.
		if(explosiveAddKnockbackY != null)
			Config2.explosive_add_knockback_y = explosiveAddKnockbackY;

		if(fireballAddKnockbackY != null)
			Config2.fireball_add_knockback_y = fireballAddKnockbackY;

		if(invisibilityHidesArmorExtraParticlesCount != null)
			Config2.invisibility_hides_armor_extra_particles_count = invisibilityHidesArmorExtraParticlesCount;

		// Spawn reasons are uppercased into a set, so "natural" and "NATURAL" become one entry.
		if(naturalMobSpawningReasonsWhitelist != null)
			Config2.natural_mob_spawning_reasons_whitelist = naturalMobSpawningReasonsWhitelist.stream().map(String::toUpperCase).collect(Collectors.toSet());

		// The key ends in -beta but feeds the regeneration_region_efficient field.
		if(regenerationRegionEfficientBeta != null)
			Config2.regeneration_region_efficient = regenerationRegionEfficientBeta;

		// The MongoDB settings are copied as plain values, like the SQL settings above.
		if(mongodbHost != null)
			Config2.mongodb_host = mongodbHost;

		if(mongodbPort != null)
			Config2.mongodb_port = mongodbPort;

		if(mongodbUseSsl != null)
			Config2.mongodb_use_ssl = mongodbUseSsl;

		if(mongodbDatabase != null)
			Config2.mongodb_database = mongodbDatabase;

		if(mongodbAuthenticate != null)
			Config2.mongodb_authenticate = mongodbAuthenticate;

		if(mongodbUser != null)
			Config2.mongodb_user = mongodbUser;

		if(mongodbPassword != null)
			Config2.mongodb_password = mongodbPassword;

		// The mode text is parsed once to test and again to store; an unknown mode is ignored
		// without a warning.
		if(blockedCommandsMode != null && BlockedCommandsMode.parse(blockedCommandsMode) != null)
			Config2.blocked_commands_mode = BlockedCommandsMode.parse(blockedCommandsMode);



		// apply changes
		if(!Config2.customchatmessage_message.contains("{public-prefix}") && !Config2.teamchat_public_prefix_msg.endsWith(" ")) {
			// Runs after every assignment, on the final values. When the chat format lacks
			// {public-prefix} and the prefix message does not end in a space, the placeholder is
			// put in front and a space appended: format X with prefix "[T]" becomes
			// "{public-prefix}X" and "[T] ". If either condition fails, both stay untouched.
			Config2.customchatmessage_message = "{public-prefix}" + Config2.customchatmessage_message;
			Config2.teamchat_public_prefix_msg += " ";
		}

		// The legacy file is deleted once its values are in memory; the boolean result of delete
		// is ignored, so if deletion fails the file stays and the next call migrates it again.
		manager.getFile().delete();
		// The version read at the start is returned even if no setting changed, and it may be null
		// when the description has no version.
		return version;
	}
}
