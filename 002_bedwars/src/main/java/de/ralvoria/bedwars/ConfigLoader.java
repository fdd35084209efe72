/*
 * Reads every known key of the config file at ConfigPicker.CONFIG_FILE, copies the usable values
 * into the static fields of ConfigValue, and then deletes that file. The single method works in
 * two phases. First it reads all keys into local variables through one ConfigManager. Then it
 * applies them one by one, so a key that yields null leaves the current ConfigValue field as it
 * was. Along the way some values are parsed, colorized or lowercased, bad entries are logged
 * through ConsoleLog and skipped, and a few lists fall back to built-in defaults; the file's
 * description version is returned, or null when the file is absent.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.config.Config;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;
import de.ralvoria.bedwars.storage.StorageType;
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
 * Reads the legacy config file into {@link ConfigValue} and deletes the file afterwards.
 */
@Deprecated
public class ConfigLoader {

	/**
	 * Returns the description version after applying the file, or null without touching
	 * ConfigValue when there is no file. The file is deleted at the end, so a later call after a
	 * successful run finds nothing and returns null. The method writes shared static state in
	 * ConfigValue, so code that reads those fields should run after it. Several steps also read
	 * fields set earlier in this same call, so the apply order matters where noted below.
	 */
	@SuppressWarnings("unchecked")
	public static String loadConfig(){
		// The manager is bound to the fixed path from ConfigPicker, and the same manager later
		// supplies the file handle that is deleted just before returning.
		final ConfigManager manager = new ConfigManager(ConfigPicker.CONFIG_FILE, false);

		// An absent file ends the call with null and leaves every ConfigValue field untouched.
		// This lets the caller tell it apart from a run that applied values and read a version.
		if(!manager.exists())
			return null;

		// Loading has to come before any read below, because every getter queries the loaded
		// content.
		manager.load();

		// The version comes from the file's description section rather than from a regular key. It
		// is held until the very end and returned only after all values have been applied and the
		// file deleted.
		final String version = manager.getDescription("version");

		// Read phase: each getter returns a boxed value, so a missing key can show up as null, and
		// nothing is written to ConfigValue until every key has been read. The local types follow
		// each key's kind: Boolean flags, Integer counts, Double, Float or Long numbers, String
		// text and raw names, and List<String> for list keys.
		final String language_file = manager.getConfigString("language-file");
		final Boolean beta = manager.getConfigBoolean("beta");
		final Boolean always_day = manager.getConfigBoolean("always-day");
		final Boolean ownbed_destroyable = manager.getConfigBoolean("ownbed-destroyable");
		final Boolean spectating = manager.getConfigBoolean("spectating");
		final Boolean no_drops = manager.getConfigBoolean("no-drops");
		final Boolean inventory_backup = manager.getConfigBoolean("inventory-backup");
		final Boolean scoreboard_enabled = manager.getConfigBoolean("scoreboard-enabled");
		final Boolean particles_ondeath = manager.getConfigBoolean("particles-ondeath");
		final Boolean prize_enabled = manager.getConfigBoolean("prize-enabled");
		// The list cast is unchecked, so its elements are not verified as strings here. They are
		// treated as strings wherever the list is iterated or used later.
		final List<String> prize_commands = (List<String>) manager.getListItems("prize-commands");
		final String lobbyvillager_prefix = manager.getConfigString("lobbyvillager-prefix");
		final String dealer_title = manager.getConfigString("dealer-title");
		final Boolean itemspawner_effect = manager.getConfigBoolean("itemspawner-effect");
		final Boolean itemspawner_sound = manager.getConfigBoolean("itemspawner-sound");
		final Boolean anticheat_enabled = manager.getConfigBoolean("anticheat-enabled");
		final Integer bed_drops_amount = manager.getConfigInt("bed-drops-amount");
		final String sign_line1 = manager.getConfigString("sign-line1");
		final String sign_line2 = manager.getConfigString("sign-line2");
		final String sign_line3 = manager.getConfigString("sign-line3");
		final String sign_line4 = manager.getConfigString("sign-line4");
		final Boolean sign_antispam_enabled = manager.getConfigBoolean("sign-antispam-enabled");
		final Double sign_antispam_delay = manager.getConfigDouble("sign-antispam-delay");
		final Boolean motd_enabled = manager.getConfigBoolean("motd-enabled");
		final String motd_line1 = manager.getConfigString("motd-line1");
		final String motd_line2 = manager.getConfigString("motd-line2");
		final Boolean autojoin_enabled = manager.getConfigBoolean("autojoin-enabled");
		final String autojoin_arena = manager.getConfigString("autojoin-arena");
		final Boolean deathmessage_remove = manager.getConfigBoolean("deathmessage-remove");
		final Boolean customchatmessage_enabled = manager.getConfigBoolean("customchatmessage-enabled");
		final String customchatmessage_message = manager.getConfigString("customchatmessage-message");
		final Boolean customchatmessage_onlyfor_players = manager.getConfigBoolean("customchatmessage-onlyfor-players");
		final Boolean spectator_autojoin = manager.getConfigBoolean("spectator-autojoin");
		final Boolean spectator_joinmessage = manager.getConfigBoolean("spectator-joinmessage");
		final Double regeneration_speed_percentage = manager.getConfigDouble("regeneration-speed-percentage");
		final Boolean leavemessage_at_end = manager.getConfigBoolean("leavemessage-at-end");
		final Boolean destroyable_farmland = manager.getConfigBoolean("destroyable-farmland");
		final Boolean deathmessage_private = manager.getConfigBoolean("deathmessage-private");
		final Boolean deathmessage_custom_enabled = manager.getConfigBoolean("deathmessage-custom-enabled");
		final List<String> deathmessage_custom_killed = (List<String>) manager.getListItems("deathmessage-custom-killed");
		final Boolean customchatmessage_spectator_enabled = manager.getConfigBoolean("customchatmessage-spectator-enabled");
		final String customchatmessage_spectator_message = manager.getConfigString("customchatmessage-spectator-message");
		final Boolean customchatmessage_spectator_public = manager.getConfigBoolean("customchatmessage-spectator-public");
		final Boolean no_rain = manager.getConfigBoolean("no-rain");
		final List<String> deathmessage_custom_void = (List<String>) manager.getListItems("deathmessage-custom-void");
		final Boolean teamchat_enabled = manager.getConfigBoolean("teamchat-enabled");
		final String teamchat_public_prefix = manager.getConfigString("teamchat-public-prefix");
		final Boolean dye_block = manager.getConfigBoolean("dye-block");
		final Boolean diein_water = manager.getConfigBoolean("diein-water");
		final Boolean diein_void = manager.getConfigBoolean("diein-void");
		// Unlike the other list keys, this whitelist is read as a single string and split by
		// Config.parseStringList. When applied, it becomes a HashSet.
		final List<String> placeableblock_whitelist = Config.parseStringList(manager.getConfigString("placeableblock-whitelist"));
		final String scoreboard_heart_alive = manager.getConfigString("scoreboard-heart-alive");
		final String scoreboard_heart_dead = manager.getConfigString("scoreboard-heart-dead");
		final Boolean chat_others_unvisible = manager.getConfigBoolean("chat-others-unvisible");
		final Boolean player_color = manager.getConfigBoolean("player-color");
		final List<String> hubcommands = (List<String>) manager.getListItems("hubcommands");
		final Boolean border = manager.getConfigBoolean("border");
		final String teleporter_item = manager.getConfigString("teleporter-item");
		final String minishop_item = manager.getConfigString("minishop-item");
		final String rescueplatform_item = manager.getConfigString("rescueplatform-item");
		final String tntsheep_item = manager.getConfigString("tntsheep-item");
		final String magneticshoes_item = manager.getConfigString("magneticshoes-item");
		final String trap_item = manager.getConfigString("trap-item");
		final String bridge_item = manager.getConfigString("bridge-item");
		final String guarddog_item = manager.getConfigString("guarddog-item");
		final Integer rescueplatform_width = manager.getConfigInt("rescueplatform-width");
		final String rescueplatform_material = manager.getConfigString("rescueplatform-material");
		final Double tntsheep_speed = manager.getConfigDouble("tntsheep-speed");
		final Integer bridge_maxlength = manager.getConfigInt("bridge-maxlength");
		final String bridge_material = manager.getConfigString("bridge-material");
		final String bed_block = manager.getConfigString("bed-block");
		final Boolean specialitem_requiredpermission = manager.getConfigBoolean("specialitem-requiredpermission");
		final Boolean lobby_join_leave_particles = manager.getConfigBoolean("lobby-join-leave-particles");
		final Boolean lobby_printmapinfo_enabled = manager.getConfigBoolean("lobby-printmapinfo-enabled");
		final List<String> lobby_printmapinfo_lines = (List<String>) manager.getListItems("lobby-printmapinfo-lines");
		final Boolean title_inchat = manager.getConfigBoolean("title-inchat");
		final Boolean teleporter_countdown_enabled = manager.getConfigBoolean("teleporter-countdown-enabled");
		final Integer teleporter_countdown = manager.getConfigInt("teleporter-countdown");
		final Boolean timer_enabled = manager.getConfigBoolean("timer-enabled");
		final Integer timer = manager.getConfigInt("timer");
		final Double tracker_delay = manager.getConfigDouble("tracker-delay");
		final List<String> effects_given_on_trap_trigger = (List<String>) manager.getListItems("effects-given-on-trap-trigger");
		final Boolean traps_resistant_to_explosions = manager.getConfigBoolean("traps-resistant-to-explosions");
		final Boolean allowcommand_stats = manager.getConfigBoolean("allowcommand-stats");
		final String teamchat_public_prefix_msg = manager.getConfigString("teamchat-public-prefix-msg");
		final String autojoin_way = manager.getConfigString("autojoin-way");
		final String autojoin_way_bungeecord_lobby = manager.getConfigString("autojoin-way-bungeecord-lobby");
		final Boolean arenavoting_enabled = manager.getConfigBoolean("arenavoting-enabled");
		final Boolean bed_onlydestroyablewith_tnt = manager.getConfigBoolean("bed-onlydestroyablewith-tnt");
		final String motd_arena = manager.getConfigString("motd-arena");
		final String entitytype_dealer = manager.getConfigString("entitytype-dealer");
		final String entitytype_hub = manager.getConfigString("entitytype-hub");
		final String entitytype_arenasguistatue = manager.getConfigString("entitytype-arenasguistatue");
		final String entitytype_teamselect = manager.getConfigString("entitytype-teamselect");
		final Boolean restart_oncearenaend = manager.getConfigBoolean("restart-oncearenaend");
		final Boolean allowcommand_stats_global = manager.getConfigBoolean("allowcommand-stats-global");
		final String lobby_countdowntitle_arena = manager.getConfigString("lobby-countdowntitle-arena");
		final String lobby_countdowntitle_5 = manager.getConfigString("lobby-countdowntitle-5");
		final String lobby_countdowntitle_4 = manager.getConfigString("lobby-countdowntitle-4");
		final String lobby_countdowntitle_3 = manager.getConfigString("lobby-countdowntitle-3");
		final String lobby_countdowntitle_2 = manager.getConfigString("lobby-countdowntitle-2");
		final String lobby_countdowntitle_1 = manager.getConfigString("lobby-countdowntitle-1");
		final Boolean cloudsystem_enabled = manager.getConfigBoolean("cloudsystem-enabled");
		final String cloudsystem_arena = manager.getConfigString("cloudsystem-arena");
		final String performance = manager.getConfigString("performance");
		final Boolean kick_outofarena = manager.getConfigBoolean("kick-outofarena");
		final Integer arenavoting_maxarenas = manager.getConfigInt("arenavoting-maxarenas");
		final Integer forcestart_time = manager.getConfigInt("forcestart-time");
		final String lobby_countdownstart_calculation = manager.getConfigString("lobby-countdownstart-calculation");
		final Integer auto_shorten_countdown_percent = manager.getConfigInt("auto-shorten-countdown-percent");
		final Integer auto_shorten_countdown_time = manager.getConfigInt("auto-shorten-countdown-time");
		final Integer lobby_leaveitem_time = manager.getConfigInt("lobby-leaveitem-time");
		final Boolean bed_block_dye = manager.getConfigBoolean("bed-block-dye");
		final Integer notbuildableradius_dealers = manager.getConfigInt("notbuildableradius-dealers");
		final Integer notbuildableradius_itemspawner = manager.getConfigInt("notbuildableradius-itemspawner");
		final Integer notbuildableradius_teamspawn = manager.getConfigInt("notbuildableradius-teamspawn");
		final Boolean notbuildableradius_enabled = manager.getConfigBoolean("notbuildableradius-enabled");
		final Boolean inventory_clear = manager.getConfigBoolean("inventory-clear");
		final Double minishop_speed = manager.getConfigDouble("minishop-speed");
		final String ranking_sortation = manager.getConfigString("ranking-sortation");
		final Boolean placeholderapi_enabled = manager.getConfigBoolean("placeholderapi-enabled");
		// This key is read as a whole subtree rather than a single value; when applied, its child
		// entries become a name-to-value map.
		final Tree players_in_mode_placeholders = manager.getPicker().getTree("players-in-mode-placeholders", false);
		final Boolean server_joinquitmessage_enabled = manager.getConfigBoolean("server-joinquitmessage-enabled");
		final Boolean actionbar_enabled = manager.getConfigBoolean("actionbar-enabled");
		final String lobby_countdowntitle_0 = manager.getConfigString("lobby-countdowntitle-0");
		// sql-enabled decides which of sql-type and storage-type is used to choose the storage
		// backend during the apply phase.
		final Boolean sql_enabled = manager.getConfigBoolean("sql-enabled");
		final String sql_type = manager.getConfigString("sql-type");
		final String storage_type = manager.getConfigString("storage-type");
		final String sql_host = manager.getConfigString("sql-host");
		final Integer sql_port = manager.getConfigInt("sql-port");
		final String sql_database = manager.getConfigString("sql-database");
		final String sql_user = manager.getConfigString("sql-user");
		final String sql_password = manager.getConfigString("sql-password");
		final Boolean bed_hologram_enabled = manager.getConfigBoolean("bed-hologram-enabled");
		final String bed_hologram_message_alive = manager.getConfigString("bed-hologram-message-alive");
		final Boolean drop_only_itemspawner = manager.getConfigBoolean("drop-only-itemspawner");
		final Boolean tab_removenonplayers = manager.getConfigBoolean("tab-removenonplayers");
		final Boolean destroyblock_builtbyplayers = manager.getConfigBoolean("destroyblock-builtbyplayers");
		final String dateformat = manager.getConfigString("dateformat");
		final String players_public_displayed_name = manager.getConfigString("players-public-displayed-name");
		final String ip_display = manager.getConfigString("ip-display");
		final String guarddog_type = manager.getConfigString("guarddog-type");
		final Boolean pvplevels_enabled = manager.getConfigBoolean("pvplevels-enabled");
		final Integer pvplevels_exp_win = manager.getConfigInt("pvplevels-exp-win");
		final Integer pvplevels_exp_lose = manager.getConfigInt("pvplevels-exp-lose");
		final Integer pvplevels_exp_beddestroy = manager.getConfigInt("pvplevels-exp-beddestroy");
		final Integer pvplevels_exp_killplayer = manager.getConfigInt("pvplevels-exp-killplayer");
		final Integer pvplevels_exp_killplayer_final = manager.getConfigInt("pvplevels-exp-killplayer-final");
		final Integer pvplevels_exp_killplayer_lastinteam = manager.getConfigInt("pvplevels-exp-killplayer-lastinteam");
		final Boolean signblock_enabled = manager.getConfigBoolean("signblock-enabled");
		final String signblock_material = manager.getConfigString("signblock-material");
		final String signblock_color_stopped = manager.getConfigString("signblock-color-stopped");
		final String signblock_color_lobby = manager.getConfigString("signblock-color-lobby");
		final String signblock_color_running = manager.getConfigString("signblock-color-running");
		final String signblock_color_reseting = manager.getConfigString("signblock-color-reseting");
		final Boolean lobby_team_onchange_wearcloth_enabled = manager.getConfigBoolean("lobby-team-onchange-wearcloth-enabled");
		final List<String> lobby_team_onchange_wearcloth_materials = (List<String>) manager.getListItems("lobby-team-onchange-wearcloth-materials");
		final Boolean tnt_autoignite = manager.getConfigBoolean("tnt-autoignite");
		final Float tnt_fuse_time = manager.getConfigFloat("tnt-fuse-time");
		final String bed_drops_type = manager.getConfigString("bed-drops-type");
		final Boolean forcestart_ignoreminplayers = manager.getConfigBoolean("forcestart-ignoreminplayers");
		final Boolean natural_mob_spawning_enabled = manager.getConfigBoolean("natural-mob-spawning-enabled");
		final List<String> natural_mob_spawning_reasons_whitelist = (List<String>) manager.getListItems("natural-mob-spawning-reasons-whitelist");
		final String entitytype_upgradedealer = manager.getConfigString("entitytype-upgradedealer");
		final String upgradedealer_title = manager.getConfigString("upgradedealer-title");
		final Integer upgrade_spawnsize = manager.getConfigInt("upgrade-spawnsize");
		final String gui_selectteam_teammaterial = manager.getConfigString("gui-selectteam-teammaterial");
		final String gui_selectteam_backgroundmaterial = manager.getConfigString("gui-selectteam-backgroundmaterial");
		final Boolean gui_selectteam_centered = manager.getConfigBoolean("gui_selectteam_centered");
		final String gui_achievements_material_unearned = manager.getConfigString("gui-achievements-material-unearned");
		final String gui_achievements_material_earned = manager.getConfigString("gui-achievements-material-earned");
		final String gui_achievements_backgroundmaterial = manager.getConfigString("gui-achievements-backgroundmaterial");
		final Boolean gui_achievements_centered = manager.getConfigBoolean("gui-achievements-centered");
		final String gui_spectatortp_backgroundmaterial = manager.getConfigString("gui-spectatortp-backgroundmaterial");
		final Boolean gui_spectatortp_centered = manager.getConfigBoolean("gui-spectatortp-centered");
		final Boolean hunger = manager.getConfigBoolean("hunger");
		final Double fall_damage_multiplier = manager.getConfigDouble("fall-damage-multiplier");
		final Boolean interacting = manager.getConfigBoolean("interacting");
		final List<String> earnachievement_message = (List<String>) manager.getListItems("earnachievement-message");
		final List<String> explosion_blocks_blacklist = (List<String>) manager.getListItems("explosion-blocks-blacklist");
		final Boolean lobby_endstats_enabled = manager.getConfigBoolean("lobby-endstats-enabled");
		final List<String> gui_selectteam_teammaterial_lore = (List<String>) manager.getListItems("gui-selectteam-teammaterial-lore");
		final String gui_selectteam_teammaterial_lore_eachplayer = manager.getConfigString("gui-selectteam-teammaterial-lore-eachplayer");
		final Boolean death_skipscreen = manager.getConfigBoolean("death-skipscreen");
		final Boolean rescueplatform_nodamage = manager.getConfigBoolean("rescueplatform-nodamage");
		final String scoreboard_ingame_teamsleft = manager.getConfigString("scoreboard-ingame-teamsleft");
		final String scoreboard_ingame_teamsleft_dead = manager.getConfigString("scoreboard-ingame-teamsleft-dead");
		final Boolean teambalance = manager.getConfigBoolean("teambalance");
		final Boolean death_spectate_enabled = manager.getConfigBoolean("death-spectate-enabled");
		final Boolean death_spectate_at_death_location = manager.getConfigBoolean("death-spectate-at-death-location");
		final Integer death_spectate_time = manager.getConfigInt("death-spectate-time");
		final List<String> spectator_changespeed_types = (List<String>) manager.getListItems("spectator-changespeed-types");
		final Boolean spectator_nightvision = manager.getConfigBoolean("spectator-nightvision");
		final Boolean diein_border_bottom = manager.getConfigBoolean("diein-border-bottom");
		final Boolean rescueplatform_autobreak_enabled = manager.getConfigBoolean("rescueplatform-autobreak-enabled");
		final Integer rescueplatform_autobreak_time = manager.getConfigInt("rescueplatform-autobreak-time");
		final Boolean tnt_canbreakblocks = manager.getConfigBoolean("tnt-canbreakblocks");
		final Boolean explosion_canbreakblocks = manager.getConfigBoolean("explosion-canbreakblocks");
		final Double spawnerhologram_height = manager.getConfigDouble("spawnerhologram-height");
		final Integer spawnerhologram_speed = manager.getConfigInt("spawnerhologram-speed");
		final Boolean tnt_canbreakblocks_breakby_player = manager.getConfigBoolean("tnt-canbreakblocks-breakby-player");
		final Boolean explosion_canbreakblocks_breakby_player = manager.getConfigBoolean("explosion-canbreakblocks-breakby-player");
		final Boolean placeableblock_whitelist_enabled = manager.getConfigBoolean("placeableblock-whitelist-enabled");
		final String cloudsystem_extra = manager.getConfigString("cloudsystem-extra");
		final Boolean lobbybreak_enabled = manager.getConfigBoolean("lobbybreak-enabled");
		final Integer lobbybreak_radius = manager.getConfigInt("lobbybreak-radius");
		final Boolean coins_enabled = manager.getConfigBoolean("coins-enabled");
		final Integer coins_give_win = manager.getConfigInt("coins-give-win");
		final Integer coins_give_lose = manager.getConfigInt("coins-give-lose");
		final Integer coins_give_beddestroy = manager.getConfigInt("coins-give-beddestroy");
		final Integer coins_give_killplayer = manager.getConfigInt("coins-give-killplayer");
		final Integer coins_give_killplayer_lastinteam = manager.getConfigInt("coins-give-killplayer-lastinteam");
		final String statssign_line1 = manager.getConfigString("statssign-line1");
		final String statssign_line2 = manager.getConfigString("statssign-line2");
		final String statssign_line3 = manager.getConfigString("statssign-line3");
		final String statssign_line4 = manager.getConfigString("statssign-line4");
		final Boolean giveitems_on_enabled = manager.getConfigBoolean("giveitems-on-enabled");
		final List<String> giveitems_on_roundstart = (List<String>) manager.getListItems("giveitems-on-roundstart");
		final List<String> giveitems_on_roundstart_armor = (List<String>) manager.getListItems("giveitems-on-roundstart-armor");
		final List<String> giveitems_on_respawn = (List<String>) manager.getListItems("giveitems-on-respawn");
		final List<String> giveitems_on_respawn_armor = (List<String>) manager.getListItems("giveitems-on-respawn-armor");
		final Boolean language_per_user = manager.getConfigBoolean("language-per-user");
		final Boolean endlobby_show_kick_time = manager.getConfigBoolean("endlobby-show-kick-time");
		final Integer endlobby_countdown_time = manager.getConfigInt("endlobby-countdown-time");
		final List<String> deathmessage_custom_explosion = (List<String>) manager.getListItems("deathmessage-custom-explosion");
		final List<String> deathmessage_custom_fall = (List<String>) manager.getListItems("deathmessage-custom-fall");
		final List<String> deathmessage_custom_fire = (List<String>) manager.getListItems("deathmessage-custom-fire");
		final List<String> deathmessage_custom_default = (List<String>) manager.getListItems("deathmessage-custom-default");
		final String sql_parameters = manager.getConfigString("sql-parameters");
		final Boolean scoreboard_ingame_display_emptyteams = manager.getConfigBoolean("scoreboard-ingame-display-emptyteams");
		final List<String> eachteam_sortation = (List<String>) manager.getListItems("eachteam-sortation");
		final String dealer_title_gui = manager.getConfigString("dealer-title-gui");
		final String upgradedealer_title_gui = manager.getConfigString("upgradedealer-title-gui");
		final Boolean armor_interactable = manager.getConfigBoolean("armor-interactable");
		final Boolean bed_interactable = manager.getConfigBoolean("bed-interactable");
		final Boolean chat_playing_private = manager.getConfigBoolean("chat-playing-private");
		final String executeon_roundstart = manager.getConfigString("executeon-roundstart");
		// The general explosive knockback multiplier is read alongside its y and xz variants. When
		// applied, it fills both axes first, so the per-axis keys can then override it.
		final Float explosive_multiplier_knockback = manager.getConfigFloat("explosive-multiplier-knockback");
		final Float explosive_add_knockback_y = manager.getConfigFloat("explosive-add-knockback-y");
		final Float explosive_multiplier_knockback_y = manager.getConfigFloat("explosive-multiplier-knockback-y");
		final Float explosive_multiplier_knockback_xz = manager.getConfigFloat("explosive-multiplier-knockback-xz");
		final Float explosive_multiplier_damage = manager.getConfigFloat("explosive-multiplier-damage");
		final String fireball_item = manager.getConfigString("fireball-item");
		final String magic_milk_item = manager.getConfigString("magic-milk-item");
		final String customchatmessage_message_placeholder_team_none = manager.getConfigString("customchatmessage-message-placeholder-team-none");
		final String customchatmessage_message_placeholder_teamcolor_none = manager.getConfigString("customchatmessage-message-placeholder-teamcolor-none");
		final Boolean villager_interact_openshop = manager.getConfigBoolean("villager-interact-openshop");
		final String villager_interact_runcommand = manager.getConfigString("villager-interact-runcommand");
		final Boolean villager_interact_runcommand_asop = manager.getConfigBoolean("villager-interact-runcommand-asop");
		final Boolean death_skipscreen_advanced = manager.getConfigBoolean("death-skipscreen-advanced");
		final Boolean death_spectate_respawnmsg_astitle = manager.getConfigBoolean("death-spectate-respawnmsg-astitle");
		final Boolean kick_outofarena_lobby = manager.getConfigBoolean("kick-outofarena-lobby");
		final Integer recalculate_ranking_auto_period = manager.getConfigInt("recalculate-ranking-auto-period");
		final Float fireball_yield = manager.getConfigFloat("fireball-yield");
		final Boolean bed_destroyableby_tnt = manager.getConfigBoolean("bed-destroyableby-tnt");
		final Boolean bridge_needsmaterials = manager.getConfigBoolean("bridge-needsmaterials");
		final String display_counting_time = manager.getConfigString("display-counting-time");
		final Boolean display_counting_time_entry_only_nonnull = manager.getConfigBoolean("display-counting-time-entry-only-nonnull");
		final String display_counting_time_entry_days = manager.getConfigString("display-counting-time-entry-days");
		final String display_counting_time_entry_hours = manager.getConfigString("display-counting-time-entry-hours");
		final String display_counting_time_entry_minutes = manager.getConfigString("display-counting-time-entry-minutes");
		final String display_counting_time_entry_seconds = manager.getConfigString("display-counting-time-entry-seconds");
		final String unusual_blockdrops_handling = manager.getConfigString("unusual-blockdrops-handling");
		final Boolean tab_removeplayers = manager.getConfigBoolean("tab-removeplayers");
		final Integer regeneration_amount_at_the_same_time = manager.getConfigInt("regeneration-amount-at-the-same-time");
		final List<String> giveeffects_on_respawn = (List<String>) manager.getListItems("giveeffects-on-respawn");
		final Boolean endlobby_flying = manager.getConfigBoolean("endlobby-flying");
		final Boolean smart_item_sharing_enabled = manager.getConfigBoolean("smart-item-sharing-enabled");
		final List<String> prize_loser_commands = (List<String>) manager.getListItems("prize-loser-commands");
		final Float fireball_multiplier_knockback = manager.getConfigFloat("fireball-multiplier-knockback");
		final Boolean fireball_jumping_enabled = manager.getConfigBoolean("fireball-jumping-enabled");
		final Float fireball_add_knockback_y = manager.getConfigFloat("fireball-add-knockback-y");
		final Float fireball_multiplier_knockback_y = manager.getConfigFloat("fireball-multiplier-knockback-y");
		final Float fireball_multiplier_knockback_xz = manager.getConfigFloat("fireball-multiplier-knockback-xz");
		final Float fireball_multiplier_damage = manager.getConfigFloat("fireball-multiplier-damage");
		final Boolean language_per_user_requires_permission = manager.getConfigBoolean("language-per-user-requires-permission");
		final Integer guarddog_health = manager.getConfigInt("guarddog-health");
		final Boolean guarddog_stay_at_base = manager.getConfigBoolean("guarddog-stay-at-base");
		final Boolean guarddog_prevent_team_damage = manager.getConfigBoolean("guarddog-prevent-team-damage");
		final Long magic_milk_duration = manager.getConfigLong("magic-milk-duration");
		final Boolean fireball_fly_straight = manager.getConfigBoolean("fireball-fly-straight");
		final Double fireball_fly_speed = manager.getConfigDouble("fireball-fly-speed");
		final Boolean explosion_raycheck = manager.getConfigBoolean("explosion-raycheck");
		final Boolean block_spreading_enabled = manager.getConfigBoolean("block-spreading-enabled");
		final Integer rescueplatform_y_difference = manager.getConfigInt("rescueplatform-y-difference");
		final Float tntsheep_fuse_time = manager.getConfigFloat("tntsheep-fuse-time");
		final Boolean drops_killer_auto_pickup = manager.getConfigBoolean("drops-killer-auto-pickup");
		final String placeholderapi_not_inside_arena = manager.getConfigString("placeholderapi-not-inside-arena");
		final String placeholderapi_no_team_color = manager.getConfigString("placeholderapi-no-team-color");
		final List<String> blocked_commands = (List<String>) manager.getListItems("blocked-commands");
		final Boolean destroyable_fire = manager.getConfigBoolean("destroyable-fire");
		final Boolean slimeworldmanager_enabled = manager.getConfigBoolean("slimeworldmanager-enabled");
		final Boolean endlobby_tptolobby = manager.getConfigBoolean("endlobby-tptolobby");
		final Boolean invisibility_hides_armor = manager.getConfigBoolean("invisibility-hides-armor");
		final Boolean spawnerhologram_hide_playerbase = manager.getConfigBoolean("spawnerhologram-hide-playerbase");
		final Boolean hex_support = manager.getConfigBoolean("hex-support");
		final Boolean teamchat_hint_enabled = manager.getConfigBoolean("teamchat-hint-enabled");
		final Boolean autojoin_only_send_back = manager.getConfigBoolean("autojoin-only-send-back");
		final Boolean block_forming_enabled = manager.getConfigBoolean("block-forming-enabled");
		// The chat listener priority is read as text. Applying it both stores the value and
		// changes the priority of the registered chat listener.
		final String chat_event_listener_priority = manager.getConfigString("chat-event-listener-priority");
		final String teamchest_block = manager.getConfigString("teamchest-block");
		final Boolean auto_cloning_enabled = manager.getConfigBoolean("auto-cloning-enabled");
		final Integer auto_cloning_lobby_arenas_count = manager.getConfigInt("auto-cloning-lobby-arenas-count");
		final Integer auto_cloning_max_per_arena = manager.getConfigInt("auto-cloning-max-per-arena");
		final String auto_cloning_world_prefix = manager.getConfigString("auto-cloning-world-prefix");
		final Integer invisibility_hides_armor_extra_particles_count = manager.getConfigInt("invisibility-hides-armor-extra-particles-count");
		final Boolean regeneration_region_efficient_beta = manager.getConfigBoolean("regeneration-region-efficient-beta");
		final String mongodb_host = manager.getConfigString("mongodb-host");
		final Integer mongodb_port = manager.getConfigInt("mongodb-port");
		final Boolean mongodb_use_ssl = manager.getConfigBoolean("mongodb-use-ssl");
		final String mongodb_database = manager.getConfigString("mongodb-database");
		final Boolean mongodb_authenticate = manager.getConfigBoolean("mongodb-authenticate");
		final String mongodb_user = manager.getConfigString("mongodb-user");
		final String mongodb_password = manager.getConfigString("mongodb-password");
		// This is the last read; from here on the method only writes ConfigValue.
		final String blocked_commands_mode = manager.getConfigString("blocked-commands-mode");

		// Apply phase: a null local means the key was absent or unreadable, and the matching
		// ConfigValue field then keeps whatever value it already holds. Plain flags and numbers
		// are copied unchanged and are not range-checked, except the regeneration amount further
		// down.
		if(language_file != null)
			ConfigValue.language_file = language_file;
		if(beta != null)
			ConfigValue.beta = beta;
		if(always_day != null)
			ConfigValue.always_day = always_day;
		if(ownbed_destroyable != null)
			ConfigValue.ownbed_destroyable = ownbed_destroyable;
		if(spectating != null)
			ConfigValue.spectating = spectating;
		if(no_drops != null)
			ConfigValue.no_drops = no_drops;
		if(inventory_backup != null)
			ConfigValue.inventory_backup = inventory_backup;
		if(scoreboard_enabled != null)
			ConfigValue.scoreboard_enabled = scoreboard_enabled;
		if(particles_ondeath != null)
			ConfigValue.particles_ondeath = particles_ondeath;
		if(prize_enabled != null)
			ConfigValue.prize_enabled = prize_enabled;
		// Unlike most keys, prize commands are always written: a null or empty list falls back to
		// a one-entry default command. For example, a file with an empty prize-commands list still
		// leaves exactly one command. The fallback is built with Collections.singletonList and is
		// immutable, while a list from the file is stored exactly as the manager returned it.
		if(prize_commands != null && prize_commands.size() >= 1)
			ConfigValue.prize_commands = prize_commands;
		else
			ConfigValue.prize_commands = Collections.singletonList("eco give {name} 15");
		// Display texts pass through ParseUtil.colorize once, here at load time, so readers of
		// these fields get the converted text. Raw values such as SQL settings, arena names, the
		// date format and the teams-left scoreboard strings are stored without it.
		if(lobbyvillager_prefix != null)
			ConfigValue.lobbyvillager_prefix = ParseUtil.colorize(lobbyvillager_prefix);
		if(dealer_title != null)
			ConfigValue.dealer_title = ParseUtil.colorize(dealer_title);
		if(itemspawner_effect != null)
			ConfigValue.itemspawner_effect = itemspawner_effect;
		if(itemspawner_sound != null)
			ConfigValue.itemspawner_sound = itemspawner_sound;
		if(anticheat_enabled != null)
			ConfigValue.anticheat_enabled = anticheat_enabled;
		if(bed_drops_amount != null)
			ConfigValue.bed_drops_amount = bed_drops_amount;
		if(sign_line1 != null)
			ConfigValue.sign_line1 = ParseUtil.colorize(sign_line1);
		if(sign_line2 != null)
			ConfigValue.sign_line2 = ParseUtil.colorize(sign_line2);
		if(sign_line3 != null)
			ConfigValue.sign_line3 = ParseUtil.colorize(sign_line3);
		if(sign_line4 != null)
			ConfigValue.sign_line4 = ParseUtil.colorize(sign_line4);
		// Database connection settings are copied verbatim, with no validation. Each key is
		// applied on its own, so a file with only sql-host keeps the previous port, database, user
		// and password.
		if(sql_host != null)
			ConfigValue.sql_host = sql_host;
		if(sql_port != null)
			ConfigValue.sql_port = sql_port;
		if(sql_database != null)
			ConfigValue.sql_database = sql_database;
		if(sql_user != null)
			ConfigValue.sql_user = sql_user;
		if(sql_password != null)
			ConfigValue.sql_password = sql_password;
		if(sign_antispam_enabled != null)
			ConfigValue.sign_antispam_enabled = sign_antispam_enabled;
		if(sign_antispam_delay != null)
			ConfigValue.sign_antispam_delay = sign_antispam_delay;
		if(motd_enabled != null)
			ConfigValue.motd_enabled = motd_enabled;
		if(motd_line1 != null)
			ConfigValue.motd_line1 = ParseUtil.colorize(motd_line1);
		if(motd_line2 != null)
			ConfigValue.motd_line2 = ParseUtil.colorize(motd_line2);
		if(autojoin_enabled != null)
			ConfigValue.autojoin_enabled = autojoin_enabled;
		if(autojoin_arena != null)
			ConfigValue.autojoin_arena = autojoin_arena;
		if(deathmessage_remove != null)
			ConfigValue.deathmessage_remove = deathmessage_remove;
		if(customchatmessage_enabled != null)
			ConfigValue.customchatmessage_enabled = customchatmessage_enabled;
		if(customchatmessage_message != null)
			ConfigValue.customchatmessage_message = ParseUtil.colorize(customchatmessage_message);
		if(customchatmessage_onlyfor_players != null)
			ConfigValue.customchatmessage_onlyfor_players = customchatmessage_onlyfor_players;
		if(spectator_autojoin != null)
			ConfigValue.spectator_autojoin = spectator_autojoin;
		if(spectator_joinmessage != null)
			ConfigValue.spectator_joinmessage = spectator_joinmessage;
		if(regeneration_speed_percentage != null)
			ConfigValue.regeneration_speed_percentage = regeneration_speed_percentage;
		if(leavemessage_at_end != null)
			ConfigValue.leavemessage_at_end = leavemessage_at_end;
		if(destroyable_farmland != null)
			ConfigValue.destroyable_farmland = destroyable_farmland;
		if(deathmessage_private != null)
			ConfigValue.deathmessage_private = deathmessage_private;
		if(deathmessage_custom_enabled != null)
			ConfigValue.deathmessage_custom_enabled = deathmessage_custom_enabled;
		// Custom death messages refill the existing list object instead of swapping in a new list:
		// it is cleared, then each entry is added colorized, in file order. A present but empty
		// list therefore empties the messages, while a missing key leaves the old entries in
		// place.
		if(deathmessage_custom_killed != null){
			// Clearing mutates the list object that ConfigValue already holds, so any other
			// reference to that same object sees the new contents too.
			ConfigValue.deathmessage_custom_killed.clear();
			for(String s : deathmessage_custom_killed)
				ConfigValue.deathmessage_custom_killed.add(ParseUtil.colorize(s));
		}
		// The spectator flag is written into its own field, separate from the one that
		// customchatmessage-enabled sets.
		if(customchatmessage_spectator_enabled != null)
			ConfigValue.customchatmessage_spectator_enabled = customchatmessage_spectator_enabled;
		// The spectator chat text is colorized like the player chat text, and its public flag is
		// stored on its own.
		if(customchatmessage_spectator_message != null)
			ConfigValue.customchatmessage_spectator_message = ParseUtil.colorize(customchatmessage_spectator_message);
		if(customchatmessage_spectator_public != null)
			ConfigValue.customchatmessage_spectator_public = customchatmessage_spectator_public;
		if(no_rain != null)
			ConfigValue.no_rain = no_rain;
		// This uses the same clear-and-refill as the killed messages, with each void death line
		// colorized.
		if(deathmessage_custom_void != null){
			ConfigValue.deathmessage_custom_void.clear();
			for(String s : deathmessage_custom_void)
				ConfigValue.deathmessage_custom_void.add(ParseUtil.colorize(s));
		}
		if(teamchat_enabled != null)
			ConfigValue.teamchat_enabled = teamchat_enabled;
		// Only the team chat public prefix is handled here. The separate prefix message key is
		// applied further down and is what the final placeholder step inspects.
		if(teamchat_public_prefix != null)
			ConfigValue.teamchat_public_prefix = ParseUtil.colorize(teamchat_public_prefix);
		if(dye_block != null)
			ConfigValue.dye_block = dye_block;
		if(diein_water != null)
			ConfigValue.diein_water = diein_water;
		if(diein_void != null)
			ConfigValue.diein_void = diein_void;
		// The parsed list is stored as a new HashSet, so duplicate block names collapse and order
		// is not kept.
		if(placeableblock_whitelist != null)
			ConfigValue.placeableblock_whitelist = new HashSet<>(placeableblock_whitelist);
		if(scoreboard_heart_alive != null)
			ConfigValue.scoreboard_heart_alive = ParseUtil.colorize(scoreboard_heart_alive);
		if(scoreboard_heart_dead != null)
			ConfigValue.scoreboard_heart_dead = ParseUtil.colorize(scoreboard_heart_dead);
		if(chat_others_unvisible != null)
			ConfigValue.chat_others_unvisible = chat_others_unvisible;
		if(player_color != null)
			ConfigValue.player_color = player_color;
		// Hub commands are always written: a null or empty list is replaced by four default
		// commands, and otherwise the file's list becomes a HashSet. For example, a list holding
		// "/hub" twice yields a set with one entry. Entries keep their case as written, unlike
		// blocked-commands further down, which are lowercased.
		if(hubcommands != null && hubcommands.size() >= 1)
			ConfigValue.hubcommands = new HashSet<>(hubcommands);
		else
			ConfigValue.hubcommands = new HashSet<>(Arrays.asList("/hub", "/leave", "/l", "/spawn"));
		if(border != null)
			ConfigValue.border = border;
		// Each special item string is deserialized by ItemParser twice, once to test for null and
		// once to get the stack that is stored. An unparsable item keeps the current item and logs
		// nothing, unlike the GUI materials further down, which log unknown materials.
		if(teleporter_item != null && ItemParser.deserialize(teleporter_item) != null)
			ConfigValue.teleporter_item = ItemParser.deserialize(teleporter_item);
		if(minishop_item != null && ItemParser.deserialize(minishop_item) != null)
			ConfigValue.minishop_item = ItemParser.deserialize(minishop_item);
		if(rescueplatform_item != null && ItemParser.deserialize(rescueplatform_item) != null)
			ConfigValue.rescueplatform_item = ItemParser.deserialize(rescueplatform_item);
		if(tntsheep_item != null && ItemParser.deserialize(tntsheep_item) != null)
			ConfigValue.tntsheep_item = ItemParser.deserialize(tntsheep_item);
		if(magneticshoes_item != null && ItemParser.deserialize(magneticshoes_item) != null)
			ConfigValue.magneticshoes_item = ItemParser.deserialize(magneticshoes_item);
		if(trap_item != null && ItemParser.deserialize(trap_item) != null)
			ConfigValue.trap_item = ItemParser.deserialize(trap_item);
		if(bridge_item != null && ItemParser.deserialize(bridge_item) != null)
			ConfigValue.bridge_item = ItemParser.deserialize(bridge_item);
		if(guarddog_item != null && ItemParser.deserialize(guarddog_item) != null)
			ConfigValue.guarddog_item = ItemParser.deserialize(guarddog_item);
		if(rescueplatform_width != null)
			ConfigValue.rescueplatform_width = rescueplatform_width;
		// Block keys are parsed into PersistentBlockData. A null result logs the raw text under
		// the "Main" tag and keeps the old block. bridge-material, bed-block and
		// signblock-material follow the same pattern.
		if(rescueplatform_material != null){
			final PersistentBlockData data = PersistentBlockData.parse(rescueplatform_material);

			if(data != null)
				ConfigValue.rescueplatform_material = data;
			else
				ConsoleLog.log("Unknown block data '" + rescueplatform_material + "'", "Main");
		}
		if(tntsheep_speed != null)
			ConfigValue.tntsheep_speed = tntsheep_speed;
		if(bridge_maxlength != null)
			ConfigValue.bridge_maxlength = bridge_maxlength;
		if(bridge_material != null){
			final PersistentBlockData data = PersistentBlockData.parse(bridge_material);

			if(data != null)
				ConfigValue.bridge_material = data;
			else
				ConsoleLog.log("Unknown block data '" + bridge_material + "'", "Main");
		}
		if(bed_block != null){
			final PersistentBlockData data = PersistentBlockData.parse(bed_block);

			if(data != null)
				ConfigValue.bed_block = data;
			else
				ConsoleLog.log("Unknown block data '" + bed_block + "'", "Main");
		}
		if(specialitem_requiredpermission != null)
			ConfigValue.specialitem_requiredpermission = specialitem_requiredpermission;
		if(lobby_join_leave_particles != null)
			ConfigValue.lobby_join_leave_particles = lobby_join_leave_particles;
		if(lobby_printmapinfo_enabled != null)
			ConfigValue.lobby_printmapinfo_enabled = lobby_printmapinfo_enabled;
		// Map info lines are always written: a null or empty list falls back to four fixed lines
		// built with Arrays.asList, which gives a fixed-size list. Lines from either source are
		// stored uncolorized.
		if(lobby_printmapinfo_lines != null && lobby_printmapinfo_lines.size() >= 1)
			ConfigValue.lobby_printmapinfo_lines = lobby_printmapinfo_lines;
		else
			ConfigValue.lobby_printmapinfo_lines = java.util.Arrays.asList("&7&m=================",
					"&3%Lobby_PrintMapInfo_ArenaName%: &b{arena}",
					"&3%Lobby_PrintMapInfo_BuildBy%: &b{madeby}",
					"&7&m=================");
		if(title_inchat != null)
			ConfigValue.title_inchat = title_inchat;
		if(teleporter_countdown_enabled != null)
			ConfigValue.teleporter_countdown_enabled = teleporter_countdown_enabled;
		if(teleporter_countdown != null)
			ConfigValue.teleporter_countdown = teleporter_countdown;
		if(timer_enabled != null)
			ConfigValue.timer_enabled = timer_enabled;
		if(timer != null)
			ConfigValue.timer = timer;
		if(tracker_delay != null)
			ConfigValue.tracker_delay = tracker_delay;
		// Trap effects are rebuilt whenever the key exists: a new empty list is stored first, then
		// each well-formed entry is added. An entry must have exactly three colon-separated parts,
		// type:duration:level, where the two numbers are integers. For example, "SPEED:200:2"
		// becomes a SPEED effect of 200 ticks with amplifier 1. "SPEED:200" splits into 2 parts,
		// so it is logged and skipped.
		if(effects_given_on_trap_trigger != null){
			ConfigValue.effects_given_on_trap_trigger = new ArrayList<>();

			for(String s : effects_given_on_trap_trigger){
				String[] splited = s.split(":");

				if(splited.length == 3){
					// check if is valid int
					if(!NumberUtil.isInteger(splited[1]) || !NumberUtil.isInteger(splited[2])){
						ConsoleLog.log("\"effects-given-on-trap-trigger\": " + splited[1] + " or " + splited[2] + " isn't a valid number", "Main");
						continue;
					}

					// The effect name is looked up through Bukkit's PotionEffectType.getByName. An
					// unknown name returns null, and the entry is logged and skipped.
					PotionEffectType effectType = PotionEffectType.getByName(splited[0]);

					if(effectType == null){
						ConsoleLog.log("\"effects-given-on-trap-trigger\": " + splited[0] + " isn't a valid effect type", "Main");
						continue;
					}

					// Subtracting one turns the 1-based level in the file into Bukkit's 0-based
					// amplifier: level 1 gives amplifier 0, level 3 gives amplifier 2.
					ConfigValue.effects_given_on_trap_trigger.add(new PotionEffect(effectType, Integer.parseInt(splited[1]), Integer.parseInt(splited[2]) - 1));
				}else
					ConsoleLog.log("\"effects-given-on-trap-trigger\": \"" + s + "\" has " + splited.length + " :, but 3 are needed", "Main");
			}
		}
		if(traps_resistant_to_explosions != null)
			ConfigValue.traps_resistant_to_explosions = traps_resistant_to_explosions;
		if(allowcommand_stats != null)
			ConfigValue.allowcommand_stats = allowcommand_stats;
		if(teamchat_public_prefix_msg != null)
			ConfigValue.teamchat_public_prefix_msg = ParseUtil.colorize(teamchat_public_prefix_msg);
		// The send-back way, the cloud system extra and the blocked-commands mode are applied only
		// when the name resolves through fromName. An unknown name is dropped without a log
		// message, and the previous value stays.
		if(autojoin_way != null){
			final Config.AutoJoin_SendBackWay way = Config.AutoJoin_SendBackWay.fromName(autojoin_way);

			if(way != null)
				ConfigValue.autojoin_way = way;
		}
		if(autojoin_way_bungeecord_lobby != null)
			ConfigValue.autojoin_way_bungeecord_lobby = autojoin_way_bungeecord_lobby;
		if(arenavoting_enabled != null)
			ConfigValue.arenavoting_enabled = arenavoting_enabled;
		if(bed_onlydestroyablewith_tnt != null)
			ConfigValue.bed_onlydestroyablewith_tnt = bed_onlydestroyablewith_tnt;
		if(motd_arena != null)
			ConfigValue.motd_arena = motd_arena;
		// Config.parseEntityType turns the text into a pair. A null result leaves the setting
		// unchanged and logs nothing. The team select and upgrade dealer entity keys follow the
		// same pattern.
		if(entitytype_dealer != null){
			final Pair<Object, Integer> values = Config.parseEntityType(entitytype_dealer);

			if(values != null)
				ConfigValue.entitytype_dealer = values;
		}
		// Two keys feed one field, and entitytype-arenasguistatue wins when both are present.
		// entitytype-hub is used only when the statue key is missing: hub set and statue unset
		// applies the hub value to entitytype_arenasguistatue.
		if(entitytype_hub != null || entitytype_arenasguistatue != null){
			final Pair<Object, Integer> values = Config.parseEntityType(entitytype_arenasguistatue != null ? entitytype_arenasguistatue : entitytype_hub);

			if(values != null)
				ConfigValue.entitytype_arenasguistatue = values;
		}
		if(entitytype_teamselect != null){
			final Pair<Object, Integer> values = Config.parseEntityType(entitytype_teamselect);

			if(values != null)
				ConfigValue.entitytype_teamselect = values;
		}
		if(restart_oncearenaend != null)
			ConfigValue.restart_oncearenaend = restart_oncearenaend;
		if(allowcommand_stats_global != null)
			ConfigValue.allowcommand_stats_global = allowcommand_stats_global;
		if(lobby_countdowntitle_arena != null)
			ConfigValue.lobby_countdowntitle_arena = ParseUtil.colorize(lobby_countdowntitle_arena);
		// The countdown title map is emptied every time, so afterwards it holds only the titles
		// present in the file, keyed by countdown second 0 to 5. A title missing from the file is
		// not restored from a default. Key 0 is put further down, after this clear; moving that
		// step above this line would lose it.
		ConfigValue.lobby_countdowntitles.clear();
		if(lobby_countdowntitle_5 != null)
			ConfigValue.lobby_countdowntitles.put(5, ParseUtil.colorize(lobby_countdowntitle_5));
		if(lobby_countdowntitle_4 != null)
			ConfigValue.lobby_countdowntitles.put(4, ParseUtil.colorize(lobby_countdowntitle_4));
		if(lobby_countdowntitle_3 != null)
			ConfigValue.lobby_countdowntitles.put(3, ParseUtil.colorize(lobby_countdowntitle_3));
		if(lobby_countdowntitle_2 != null)
			ConfigValue.lobby_countdowntitles.put(2, ParseUtil.colorize(lobby_countdowntitle_2));
		if(lobby_countdowntitle_1 != null)
			ConfigValue.lobby_countdowntitles.put(1, ParseUtil.colorize(lobby_countdowntitle_1));
		if(cloudsystem_enabled != null)
			ConfigValue.cloudsystem_enabled = cloudsystem_enabled;
		if(cloudsystem_arena != null)
			ConfigValue.cloudsystem_arena = cloudsystem_arena;
		// Performance, public display name format and unusual block drops each resolve through
		// their enum's fromName. An unknown name is logged, and the old value stays.
		if(performance != null){
			final ConfigValue.PerformanceLevel level = ConfigValue.PerformanceLevel.fromName(performance);

			if(level != null)
				ConfigValue.performance = level;
			else
				ConsoleLog.log("Unknown PerformanceLevel '" + performance + "'", "Main");
		}
		if(kick_outofarena != null)
			ConfigValue.kick_outofarena = kick_outofarena;
		if(arenavoting_maxarenas != null)
			ConfigValue.arenavoting_maxarenas = arenavoting_maxarenas;
		if(forcestart_time != null)
			ConfigValue.forcestart_time = forcestart_time;
		if(lobby_countdownstart_calculation != null)
			ConfigValue.lobby_countdownstart_calculation = lobby_countdownstart_calculation;
		if(auto_shorten_countdown_percent != null)
			ConfigValue.auto_shorten_countdown_percent = auto_shorten_countdown_percent;
		if(auto_shorten_countdown_time != null)
			ConfigValue.auto_shorten_countdown_time = auto_shorten_countdown_time;
		if(lobby_leaveitem_time != null)
			ConfigValue.lobby_leaveitem_time = lobby_leaveitem_time;
		if(bed_block_dye != null)
			ConfigValue.bed_block_dye = bed_block_dye;
		if(notbuildableradius_dealers != null)
			ConfigValue.notbuildableradius_dealers = notbuildableradius_dealers;
		if(notbuildableradius_itemspawner != null)
			ConfigValue.notbuildableradius_itemspawner = notbuildableradius_itemspawner;
		if(notbuildableradius_teamspawn != null)
			ConfigValue.notbuildableradius_teamspawn = notbuildableradius_teamspawn;
		if(notbuildableradius_enabled != null)
			ConfigValue.notbuildableradius_enabled = notbuildableradius_enabled;
		if(inventory_clear != null)
			ConfigValue.inventory_clear = inventory_clear;
		if(minishop_speed != null)
			ConfigValue.minishop_speed = minishop_speed;
		// The stat set parser returns an Optional. An empty result logs the text and keeps the
		// previous ranking sortation.
		if(ranking_sortation != null){
			final Optional<PlayerStatSet> optStatSet = Hooks.PlayerStatSetParser.parse(ranking_sortation);

			if(optStatSet.isPresent())
				ConfigValue.ranking_sortation = optStatSet.get();
			else
				ConsoleLog.log("Unknown stat set \"" + ranking_sortation + "\"", "Main");
		}
		if(placeholderapi_enabled != null)
			ConfigValue.placeholderapi_enabled = placeholderapi_enabled;
		// The placeholder map replaces the previous one as a whole. Each child of the subtree is
		// cast to the config manager's Config entry and stored under its name with its raw value.
		// Every child must be such an entry, or the cast throws. For example, a subtree with two
		// children yields a two-entry map, and a later child with the same name overwrites an
		// earlier one.
		if(players_in_mode_placeholders != null){
			final Map<String, Object> map = new HashMap<>();

			for(Object object : players_in_mode_placeholders.getConfigChilds())
				map.put(((de.ralvoria.bedwars.libraries.configmanager2.objects.Config) object).getName(), ((de.ralvoria.bedwars.libraries.configmanager2.objects.Config) object).getValue());
			ConfigValue.player_picker_placeholder = map;
		}
		if(server_joinquitmessage_enabled != null)
			ConfigValue.server_joinquitmessage_enabled = server_joinquitmessage_enabled;
		if(actionbar_enabled != null)
			ConfigValue.actionbar_enabled = actionbar_enabled;
		// The title for second 0 goes into the map cleared above. This placement works only
		// because the clear already happened earlier in this call.
		if(lobby_countdowntitle_0 != null)
			ConfigValue.lobby_countdowntitles.put(0, ParseUtil.colorize(lobby_countdowntitle_0));

		// parse storage type
		{
			// The source key depends on sql-enabled: when it is true, the sql-type name is used
			// and storage-type is ignored; when it is false or missing, storage-type is used. For
			// example, sql-enabled true with no sql-type leaves type null, so the storage type
			// stays unchanged even if storage-type is set.
			final String type;

			if(sql_enabled != null && sql_enabled)
				type = sql_type;
			else
				type = storage_type;
			if(type != null){
				final StorageType storageType = StorageType.fromName(type);

				// An unknown storage name is logged, and the previous storage type is kept.
				if(storageType != null)
					ConfigValue.storage_type = storageType;
				else
					ConsoleLog.log("Unknown Storage Type \"" + type + "\"", "Main");
			}
		}

		if(bed_hologram_enabled != null)
			ConfigValue.bed_hologram_enabled = bed_hologram_enabled;
		if(bed_hologram_message_alive != null)
			ConfigValue.bed_hologram_message_alive = ParseUtil.colorize(bed_hologram_message_alive);
		if(drop_only_itemspawner != null)
			ConfigValue.drop_only_itemspawner = drop_only_itemspawner;
		if(tab_removenonplayers != null)
			ConfigValue.tab_removenonplayers = tab_removenonplayers;
		if(destroyblock_builtbyplayers != null)
			ConfigValue.destroyblock_builtbyplayers = destroyblock_builtbyplayers;
		if(dateformat != null)
			ConfigValue.dateformat = dateformat;
		if(players_public_displayed_name != null){
			final ConfigValue.PublicDisplayNameFormat nameFormat = ConfigValue.PublicDisplayNameFormat.fromName(players_public_displayed_name);

			if(nameFormat != null)
				ConfigValue.players_public_displayed_name = nameFormat;
			else
				ConsoleLog.log("Unknown PlayersPublicDisplayName type '" + players_public_displayed_name + "'", "Main");
		}
		if(ip_display != null)
			ConfigValue.ip_display = ip_display;
		// The guard dog entity type is resolved by ParseUtil.parseEntityType. Unlike the dealer
		// entity keys above, an unknown name here is logged.
		if(guarddog_type != null){
			final EntityType type = ParseUtil.parseEntityType(guarddog_type);

			if(type != null)
				ConfigValue.guarddog_type = type;
			else
				ConsoleLog.log("Unknown entitytype '" + guarddog_type + "'", "Main");
		}
		if(pvplevels_enabled != null)
			ConfigValue.pvplevels_enabled = pvplevels_enabled;
		if(pvplevels_exp_win != null)
			ConfigValue.pvplevels_exp_win = pvplevels_exp_win;
		if(pvplevels_exp_lose != null)
			ConfigValue.pvplevels_exp_lose = pvplevels_exp_lose;
		if(pvplevels_exp_beddestroy != null)
			ConfigValue.pvplevels_exp_beddestroy = pvplevels_exp_beddestroy;
		if(pvplevels_exp_killplayer != null)
			ConfigValue.pvplevels_exp_killplayer = pvplevels_exp_killplayer;
		// The final-kill experience value is applied further down, after the blocked commands,
		// rather than with these pvp level keys.
		if(pvplevels_exp_killplayer_lastinteam != null)
			ConfigValue.pvplevels_exp_killplayer_lastinteam = pvplevels_exp_killplayer_lastinteam;
		if(signblock_enabled != null)
			ConfigValue.signblock_enabled = signblock_enabled;
		if(signblock_material != null){
			final PersistentBlockData data = PersistentBlockData.parse(signblock_material);

			if(data != null)
				ConfigValue.signblock_material = data;
			else
				ConsoleLog.log("Unknown block data '" + signblock_material + "'", "Main");
		}
		// Each of the four sign block colors is parsed into a DyeColor on its own. An unknown
		// color name is logged and leaves only that state's color unchanged.
		if(signblock_color_stopped != null){
			final DyeColor color = ParseUtil.parseDyeColor(signblock_color_stopped);

			if(color != null)
				ConfigValue.signblock_color_stopped = color;
			else
				ConsoleLog.log("Unknown color '" + signblock_color_stopped + "'", "Main");
		}
		if(signblock_color_lobby != null){
			final DyeColor color = ParseUtil.parseDyeColor(signblock_color_lobby);

			if(color != null)
				ConfigValue.signblock_color_lobby = color;
			else
				ConsoleLog.log("Unknown color '" + signblock_color_lobby + "'", "Main");
		}
		if(signblock_color_running != null){
			final DyeColor color = ParseUtil.parseDyeColor(signblock_color_running);

			if(color != null)
				ConfigValue.signblock_color_running = color;
			else
				ConsoleLog.log("Unknown color '" + signblock_color_running + "'", "Main");
		}
		if(signblock_color_reseting != null){
			final DyeColor color = ParseUtil.parseDyeColor(signblock_color_reseting);

			if(color != null)
				ConfigValue.signblock_color_reseting = color;
			else
				ConsoleLog.log("Unknown color '" + signblock_color_reseting + "'", "Main");
		}
		if(lobby_team_onchange_wearcloth_enabled != null)
			ConfigValue.lobby_team_onchange_wearcloth_enabled = lobby_team_onchange_wearcloth_enabled;
		// Wear-cloth items are rebuilt into a new list whenever the key exists, so an empty list
		// in the file clears them. Each entry is deserialized once; unknown entries are logged and
		// left out, and the rest keep file order.
		if(lobby_team_onchange_wearcloth_materials != null){
			ConfigValue.lobby_team_onchange_wearcloth_materials = new ArrayList<>();

			for(String s : lobby_team_onchange_wearcloth_materials){
				final ItemStack item = ItemParser.deserialize(s);

				if(item != null)
					ConfigValue.lobby_team_onchange_wearcloth_materials.add(item);
				else
					ConsoleLog.log("Unknown material '" + s + "'", "Main");
			}
		}
		if(tnt_autoignite != null)
			ConfigValue.tnt_autoignite = tnt_autoignite;
		if(tnt_fuse_time != null)
			ConfigValue.tnt_fuse_time = tnt_fuse_time;
		if(bed_drops_type != null)
			ConfigValue.bed_drops_type = bed_drops_type;
		if(forcestart_ignoreminplayers != null)
			ConfigValue.forcestart_ignoreminplayers = forcestart_ignoreminplayers;
		if(natural_mob_spawning_enabled != null)
			ConfigValue.natural_mob_spawning_enabled = natural_mob_spawning_enabled;
		if(entitytype_upgradedealer != null){
			final Pair<Object, Integer> values = Config.parseEntityType(entitytype_upgradedealer);

			if(values != null)
				ConfigValue.entitytype_upgradedealer = values;
		}
		if(upgradedealer_title != null)
			ConfigValue.upgradedealer_title = ParseUtil.colorize(upgradedealer_title);
		if(upgrade_spawnsize != null)
			ConfigValue.upgrade_spawnsize = upgrade_spawnsize;
		// GUI materials are deserialized once each. When ItemParser returns null, the material is
		// logged as unknown and the previous stack is kept.
		if(gui_selectteam_teammaterial != null){
			final ItemStack item = ItemParser.deserialize(gui_selectteam_teammaterial);

			if(item != null)
				ConfigValue.gui_selectteam_teammaterial = item;
			else
				ConsoleLog.log("Unknown material '" + gui_selectteam_teammaterial + "'", "Main");
		}
		if(gui_selectteam_backgroundmaterial != null){
			final ItemStack item = ItemParser.deserialize(gui_selectteam_backgroundmaterial);

			if(item != null)
				ConfigValue.gui_selectteam_backgroundmaterial = item;
			else
				ConsoleLog.log("Unknown material '" + gui_selectteam_backgroundmaterial + "'", "Main");
		}
		if(gui_selectteam_centered != null)
			ConfigValue.gui_selectteam_centered = gui_selectteam_centered;
		if(gui_achievements_material_unearned != null){
			final ItemStack item = ItemParser.deserialize(gui_achievements_material_unearned);

			if(item != null)
				ConfigValue.gui_achievements_material_unearned = item;
			else
				ConsoleLog.log("Unknown material '" + gui_achievements_material_unearned + "'", "Main");
		}
		if(gui_achievements_material_earned != null){
			final ItemStack item = ItemParser.deserialize(gui_achievements_material_earned);

			if(item != null)
				ConfigValue.gui_achievements_material_earned = item;
			else
				ConsoleLog.log("Unknown material '" + gui_achievements_material_earned + "'", "Main");
		}
		if(gui_achievements_backgroundmaterial != null){
			final ItemStack item = ItemParser.deserialize(gui_achievements_backgroundmaterial);

			if(item != null)
				ConfigValue.gui_achievements_backgroundmaterial = item;
			else
				ConsoleLog.log("Unknown material '" + gui_achievements_backgroundmaterial + "'", "Main");
		}
		if(gui_achievements_centered != null)
			ConfigValue.gui_achievements_centered = gui_achievements_centered;
		if(gui_spectatortp_backgroundmaterial != null){
			final ItemStack item = ItemParser.deserialize(gui_spectatortp_backgroundmaterial);

			if(item != null)
				ConfigValue.gui_spectatortp_backgroundmaterial = item;
			else
				ConsoleLog.log("Unknown material '" + gui_spectatortp_backgroundmaterial + "'", "Main");
		}
		if(gui_spectatortp_centered != null)
			ConfigValue.gui_spectatortp_centered = gui_spectatortp_centered;
		if(hunger != null)
			ConfigValue.hunger = hunger;
		if(fall_damage_multiplier != null)
			ConfigValue.fall_damage_multiplier = fall_damage_multiplier;
		if(interacting != null)
			ConfigValue.interacting = interacting;
		// Achievement messages are replaced only by a non-empty list. An empty list keeps the
		// current messages rather than clearing them, and no default is written.
		if(earnachievement_message != null && earnachievement_message.size() >= 1)
			ConfigValue.earnachievement_message = earnachievement_message;
		// The blacklist is rebuilt only from a non-empty list. Empty strings are skipped without
		// logging, and names that MaterialParser cannot resolve are logged. For example, ["",
		// "STONE", "NOPE"] yields a one-element list if STONE resolves, and logs NOPE.
		if(explosion_blocks_blacklist != null && explosion_blocks_blacklist.size() >= 1){
			ConfigValue.explosion_blocks_blacklist = new ArrayList<>();

			for(String s : explosion_blocks_blacklist){
				if(s.equals(""))
					continue;

				final Material mat = MaterialParser.parse(s);

				if(mat != null)
					ConfigValue.explosion_blocks_blacklist.add(mat);
				else
					ConsoleLog.log("Unknown material '" + s + "'", "Main");
			}
		}
		if(lobby_endstats_enabled != null)
			ConfigValue.lobby_endstats_enabled = lobby_endstats_enabled;
		// As with achievement messages, the team lore is replaced only by a non-empty list, and an
		// empty one leaves the current lore.
		if(gui_selectteam_teammaterial_lore != null && gui_selectteam_teammaterial_lore.size() >= 1)
			ConfigValue.gui_selectteam_teammaterial_lore = gui_selectteam_teammaterial_lore;
		if(gui_selectteam_teammaterial_lore_eachplayer != null)
			ConfigValue.gui_selectteam_teammaterial_lore_eachplayer = ParseUtil.colorize(gui_selectteam_teammaterial_lore_eachplayer);
		if(death_skipscreen != null)
			ConfigValue.death_skipscreen = death_skipscreen;
		if(rescueplatform_nodamage != null)
			ConfigValue.rescueplatform_nodamage = rescueplatform_nodamage;
		// The teams-left scoreboard strings are stored uncolorized, unlike the heart symbols
		// above.
		if(scoreboard_ingame_teamsleft != null)
			ConfigValue.scoreboard_ingame_teamsleft = scoreboard_ingame_teamsleft;
		if(scoreboard_ingame_teamsleft_dead != null)
			ConfigValue.scoreboard_ingame_teamsleft_dead = scoreboard_ingame_teamsleft_dead;
		if(teambalance != null)
			ConfigValue.teambalance = teambalance;
		if(death_spectate_enabled != null)
			ConfigValue.death_spectate_enabled = death_spectate_enabled;
		if(death_spectate_at_death_location != null)
			ConfigValue.death_spectate_at_death_location = death_spectate_at_death_location;
		if(death_spectate_time != null)
			ConfigValue.death_spectate_time = death_spectate_time;
		// Spectator speed types are cleared in place and refilled. Each entry is split on colons
		// and needs at least a name and a float; any extra parts are ignored. For example,
		// "&bFast:1.5" adds a type named by the colorized "&bFast" with speed 1.5. "Fast" alone
		// logs the missing parameter, and "Fast:quick" logs the bad number.
		if(spectator_changespeed_types != null){
			ConfigValue.spectator_changespeed_types.clear();

			for(String s : spectator_changespeed_types){
				final String[] splited = s.split(":");

				if(splited.length >= 2){
					if(NumberUtil.isFloat(splited[1])){
						// The speed is parsed only after NumberUtil.isFloat accepted the text, and
						// only the name part is colorized.
						final SpectatorSpeed.SpeedType speedType = new SpectatorSpeed.SpeedType(ParseUtil.colorize(splited[0]), Float.parseFloat(splited[1]));

						ConfigValue.spectator_changespeed_types.add(speedType);
					}else
						ConsoleLog.log("Speed value in a SpeedType isn't a number", "Main");
				}else
					ConsoleLog.log("SpeedTypes requires at least 2 paramter", "Main");
			}
		}
		if(spectator_nightvision != null)
			ConfigValue.spectator_nightvision = spectator_nightvision;
		if(diein_border_bottom != null)
			ConfigValue.diein_border_bottom = diein_border_bottom;
		if(rescueplatform_autobreak_enabled != null)
			ConfigValue.rescueplatform_autobreak_enabled = rescueplatform_autobreak_enabled;
		if(rescueplatform_autobreak_time != null)
			ConfigValue.rescueplatform_autobreak_time = rescueplatform_autobreak_time;
		// The explosion key takes precedence, and the TNT key is consulted only when the explosion
		// key is missing. For example, explosion-canbreakblocks false with tnt-canbreakblocks true
		// stores false; with only the TNT key set to true, true is stored.
		if(explosion_canbreakblocks != null)
			ConfigValue.explosion_canbreakblocks = explosion_canbreakblocks;
		else if(tnt_canbreakblocks != null)
			ConfigValue.explosion_canbreakblocks = tnt_canbreakblocks;
		// The height is read as a Double and stored through floatValue, so extra precision is
		// dropped: 1.23456789012 becomes about 1.2345679.
		if(spawnerhologram_height != null)
			ConfigValue.spawnerhologram_height = spawnerhologram_height.floatValue();
		if(spawnerhologram_speed != null)
			ConfigValue.spawnerhologram_speed = spawnerhologram_speed;
		// This uses the same precedence as above: the explosion player-break key wins, and the TNT
		// player-break key is the fallback.
		if(explosion_canbreakblocks_breakby_player != null)
			ConfigValue.explosion_canbreakblocks_breakby_player = explosion_canbreakblocks_breakby_player;
		else if(tnt_canbreakblocks_breakby_player != null)
			ConfigValue.explosion_canbreakblocks_breakby_player = tnt_canbreakblocks_breakby_player;
		if(placeableblock_whitelist_enabled != null)
			ConfigValue.placeableblock_whitelist_enabled = placeableblock_whitelist_enabled;
		if(cloudsystem_extra != null){
			final ConfigValue.CloudSystemExtra extra = ConfigValue.CloudSystemExtra.fromName(cloudsystem_extra);

			if(extra != null)
				ConfigValue.cloudsystem_extra = extra;
		}
		if(lobbybreak_enabled != null)
			ConfigValue.lobbybreak_enabled = lobbybreak_enabled;
		if(lobbybreak_radius != null)
			ConfigValue.lobbybreak_radius = lobbybreak_radius;
		if(coins_enabled != null)
			ConfigValue.coins_enabled = coins_enabled;
		if(coins_give_win != null)
			ConfigValue.coins_give_win = coins_give_win;
		if(coins_give_lose != null)
			ConfigValue.coins_give_lose = coins_give_lose;
		if(coins_give_beddestroy != null)
			ConfigValue.coins_give_beddestroy = coins_give_beddestroy;
		if(coins_give_killplayer != null)
			ConfigValue.coins_give_killplayer = coins_give_killplayer;
		if(coins_give_killplayer_lastinteam != null)
			ConfigValue.coins_give_killplayer_lastinteam = coins_give_killplayer_lastinteam;
		if(statssign_line1 != null)
			ConfigValue.statssign_line1 = ParseUtil.colorize(statssign_line1);
		if(statssign_line2 != null)
			ConfigValue.statssign_line2 = ParseUtil.colorize(statssign_line2);
		if(statssign_line3 != null)
			ConfigValue.statssign_line3 = ParseUtil.colorize(statssign_line3);
		if(statssign_line4 != null)
			ConfigValue.statssign_line4 = ParseUtil.colorize(statssign_line4);
		if(giveitems_on_enabled != null)
			ConfigValue.giveitems_on_enabled = giveitems_on_enabled;
		// The round-start and respawn item and armor lists are each cleared in place and refilled
		// with each entry's ItemParser.deserialize result, in file order. All four lists follow
		// this pattern.
		if(giveitems_on_roundstart != null){
			ConfigValue.giveitems_on_roundstart.clear();

			for(String s : giveitems_on_roundstart)
				ConfigValue.giveitems_on_roundstart.add(ItemParser.deserialize(s));
		}
		if(giveitems_on_roundstart_armor != null){
			ConfigValue.giveitems_on_roundstart_armor.clear();

			for(String s : giveitems_on_roundstart_armor)
				ConfigValue.giveitems_on_roundstart_armor.add(ItemParser.deserialize(s));
		}
		if(giveitems_on_respawn != null){
			ConfigValue.giveitems_on_respawn.clear();

			for(String s : giveitems_on_respawn)
				ConfigValue.giveitems_on_respawn.add(ItemParser.deserialize(s));
		}
		if(giveitems_on_respawn_armor != null){
			ConfigValue.giveitems_on_respawn_armor.clear();

			for(String s : giveitems_on_respawn_armor)
				ConfigValue.giveitems_on_respawn_armor.add(ItemParser.deserialize(s));
		}
		if(language_per_user != null)
			ConfigValue.language_per_user = language_per_user;
		if(endlobby_show_kick_time != null)
			ConfigValue.endlobby_show_kick_time = endlobby_show_kick_time;
		if(endlobby_countdown_time != null)
			ConfigValue.endlobby_countdown_time = endlobby_countdown_time;
		// Explosion, fall, fire and default death messages repeat the clear-and-colorize refill
		// used for the killed and void messages.
		if(deathmessage_custom_explosion != null){
			ConfigValue.deathmessage_custom_explosion.clear();
			for(String s : deathmessage_custom_explosion)
				ConfigValue.deathmessage_custom_explosion.add(ParseUtil.colorize(s));
		}
		if(deathmessage_custom_fall != null){
			ConfigValue.deathmessage_custom_fall.clear();
			for(String s : deathmessage_custom_fall)
				ConfigValue.deathmessage_custom_fall.add(ParseUtil.colorize(s));
		}
		if(deathmessage_custom_fire != null){
			ConfigValue.deathmessage_custom_fire.clear();
			for(String s : deathmessage_custom_fire)
				ConfigValue.deathmessage_custom_fire.add(ParseUtil.colorize(s));
		}
		if(deathmessage_custom_default != null){
			ConfigValue.deathmessage_custom_default.clear();
			for(String s : deathmessage_custom_default)
				ConfigValue.deathmessage_custom_default.add(ParseUtil.colorize(s));
		}
		if(sql_parameters != null)
			ConfigValue.sql_parameters = sql_parameters;
		if(scoreboard_ingame_display_emptyteams != null)
			ConfigValue.scoreboard_ingame_display_emptyteams = scoreboard_ingame_display_emptyteams;
		{
			// Team order starts with the valid names from eachteam-sortation, in file order,
			// logging unknown names, and then appends every other Team in Team.values() order. For
			// example, a file listing only BLUE and RED yields BLUE, RED, then each remaining
			// team. The contains check guards only the fill loop, so a name listed twice in the
			// file appears twice. The field is always replaced; without the key it is simply every
			// team in enum order.
			final List<Team> sortation = new ArrayList<>();

			if(eachteam_sortation != null){
				for(String s : eachteam_sortation){
					// Team.getByName returns null for an unknown name, which is then logged rather
					// than added.
					final Team team = Team.getByName(s);

					if(team != null)
						sortation.add(team);
					else
						ConsoleLog.log("eachteam-sortation: " + s + " isn't a valid team!", "Main");
				}
			}

			// add all other teams that were not added yet
			for(Team team : Team.values()){
				if(!sortation.contains(team))
					sortation.add(team);
			}

			ConfigValue.eachteam_sortation = sortation;
		}
		if(dealer_title_gui != null)
			ConfigValue.dealer_title_gui = ParseUtil.colorize(dealer_title_gui);
		if(upgradedealer_title_gui != null)
			ConfigValue.upgradedealer_title_gui = ParseUtil.colorize(upgradedealer_title_gui);
		if(armor_interactable != null)
			ConfigValue.armor_interactable = armor_interactable;
		if(bed_interactable != null)
			ConfigValue.bed_interactable = bed_interactable;
		if(chat_playing_private != null)
			ConfigValue.chat_playing_private = chat_playing_private;
		if(executeon_roundstart != null)
			ConfigValue.executeon_roundstart = executeon_roundstart;
		// The general multiplier fills both the y and the xz field in one chained assignment. The
		// two per-axis keys are applied after it, so they override it. For example, knockback 2.0
		// with knockback-y 1.5 gives y 1.5 and xz 2.0. Reordering these steps would let the
		// general value overwrite the specific ones.
		if(explosive_multiplier_knockback != null)
			ConfigValue.explosive_multiplier_knockback_y = ConfigValue.explosive_multiplier_knockback_xz = explosive_multiplier_knockback;
		if(explosive_multiplier_knockback_y != null)
			ConfigValue.explosive_multiplier_knockback_y = explosive_multiplier_knockback_y;
		if(explosive_multiplier_knockback_xz != null)
			ConfigValue.explosive_multiplier_knockback_xz = explosive_multiplier_knockback_xz;
		if(explosive_multiplier_damage != null)
			ConfigValue.explosive_multiplier_damage = explosive_multiplier_damage;
		// Fireball and magic milk items deserialize once each and log unknown materials, keeping
		// the previous stack.
		if(fireball_item != null){
			final ItemStack item = ItemParser.deserialize(fireball_item);

			if(item != null)
				ConfigValue.fireball_item = item;
			else
				ConsoleLog.log("Unknown material '" + fireball_item + "'", "Main");
		}
		if(magic_milk_item != null){
			final ItemStack item = ItemParser.deserialize(magic_milk_item);

			if(item != null)
				ConfigValue.magic_milk_item = item;
			else
				ConsoleLog.log("Unknown material '" + magic_milk_item + "'", "Main");
		}
		if(customchatmessage_message_placeholder_team_none != null)
			ConfigValue.customchatmessage_message_placeholder_team_none = ParseUtil.colorize(customchatmessage_message_placeholder_team_none);
		if(customchatmessage_message_placeholder_teamcolor_none != null)
			ConfigValue.customchatmessage_message_placeholder_teamcolor_none = ParseUtil.colorize(customchatmessage_message_placeholder_teamcolor_none);
		if(villager_interact_openshop != null)
			ConfigValue.villager_interact_openshop = villager_interact_openshop;
		if(villager_interact_runcommand != null)
			ConfigValue.villager_interact_runcommand = villager_interact_runcommand;
		if(villager_interact_runcommand_asop != null)
			ConfigValue.villager_interact_runcommand_asop = villager_interact_runcommand_asop;
		if(death_skipscreen_advanced != null)
			ConfigValue.death_skipscreen_advanced = death_skipscreen_advanced;
		if(death_spectate_respawnmsg_astitle != null)
			ConfigValue.death_spectate_respawnmsg_astitle = death_spectate_respawnmsg_astitle;
		if(kick_outofarena_lobby != null)
			ConfigValue.kick_outofarena_lobby = kick_outofarena_lobby;
		if(recalculate_ranking_auto_period != null)
			ConfigValue.recalculate_ranking_auto_period = recalculate_ranking_auto_period;
		if(fireball_yield != null)
			ConfigValue.fireball_yield = fireball_yield;
		if(bed_destroyableby_tnt != null)
			ConfigValue.bed_destroyableby_tnt = bed_destroyableby_tnt;
		if(bridge_needsmaterials != null)
			ConfigValue.bridge_needsmaterials = bridge_needsmaterials;
		if(display_counting_time != null)
			ConfigValue.display_counting_time = display_counting_time;
		if(display_counting_time_entry_only_nonnull != null)
			ConfigValue.display_counting_time_entry_only_nonnull = display_counting_time_entry_only_nonnull;
		if(display_counting_time_entry_days != null)
			ConfigValue.display_counting_time_entry_days = display_counting_time_entry_days;
		if(display_counting_time_entry_hours != null)
			ConfigValue.display_counting_time_entry_hours = display_counting_time_entry_hours;
		if(display_counting_time_entry_minutes != null)
			ConfigValue.display_counting_time_entry_minutes = display_counting_time_entry_minutes;
		if(display_counting_time_entry_seconds != null)
			ConfigValue.display_counting_time_entry_seconds = display_counting_time_entry_seconds;
		if(slimeworldmanager_enabled != null)
			ConfigValue.slimeworldmanager_enabled = slimeworldmanager_enabled;
		if(unusual_blockdrops_handling != null){
			final ConfigValue.UnusualBlockDropHandling drop = ConfigValue.UnusualBlockDropHandling.fromName(unusual_blockdrops_handling);

			if(drop != null)
				ConfigValue.unusual_blockdrops_handling = drop;
			else
				ConsoleLog.log("'" + unusual_blockdrops_handling + "' is not a valid option", "Main");
		}
		if(tab_removeplayers != null)
			ConfigValue.tab_removeplayers = tab_removeplayers;
		// A count of zero or less is refused with a log message, and the previous value stays. For
		// example, 0 keeps the old count, while 3 is stored.
		if(regeneration_amount_at_the_same_time != null){
			if(regeneration_amount_at_the_same_time <= 0)
				ConsoleLog.log("\"regeneration-amount-at-the-same-time\" has to be more than 0, otherwise it'll break the regeneration system", "Main");
			else
				ConfigValue.regeneration_amount_at_the_same_time = regeneration_amount_at_the_same_time;
		}
		// Respawn effects follow the same type:duration:level rules as the trap effects above,
		// including the amplifier one lower than the level. Like them, they are rebuilt into a new
		// list whenever the key is present.
		if(giveeffects_on_respawn != null){
			ConfigValue.giveeffects_on_respawn = new ArrayList<>();

			for(String s : giveeffects_on_respawn){
				String[] splited = s.split(":");

				if(splited.length == 3){
					// check if is valid int
					if(!NumberUtil.isInteger(splited[1]) || !NumberUtil.isInteger(splited[2])){
						ConsoleLog.log("\"giveeffects-on-respawn\": " + splited[1] + " or " + splited[2] + " isn't a valid number", "Main");
						continue;
					}

					PotionEffectType effectType = PotionEffectType.getByName(splited[0]);

					if(effectType == null){
						ConsoleLog.log("\"giveeffects-on-respawn\": " + splited[0] + " isn't a valid effect type", "Main");
						continue;
					}

					// For example, "REGENERATION:100:1" adds regeneration for 100 ticks with
					// amplifier 0.
					ConfigValue.giveeffects_on_respawn.add(new PotionEffect(effectType, Integer.parseInt(splited[1]), Integer.parseInt(splited[2]) - 1));
				}else
					ConsoleLog.log("\"giveeffects-on-respawn\": \"" + s + "\" has " + splited.length + " :, but 3 are needed", "Main");
			}
		}
		if(endlobby_flying != null)
			ConfigValue.endlobby_flying = endlobby_flying;
		if(smart_item_sharing_enabled != null)
			ConfigValue.smart_item_sharing_enabled = smart_item_sharing_enabled;
		// Loser commands are always written: a null or empty list falls back to a single default
		// command, mirroring prize-commands above.
		if(prize_loser_commands != null && prize_loser_commands.size() >= 1)
			ConfigValue.prize_loser_commands = prize_loser_commands;
		else
			ConfigValue.prize_loser_commands = Collections.singletonList("eco give {name} 5");
		if(fireball_jumping_enabled != null)
			ConfigValue.fireball_jumping_enabled = fireball_jumping_enabled;
		// This uses the same ordering as the explosive knockback: the general fireball multiplier
		// sets both axes, then the y and xz keys override it.
		if(fireball_multiplier_knockback != null)
			ConfigValue.fireball_multiplier_knockback_y = ConfigValue.fireball_multiplier_knockback_xz = fireball_multiplier_knockback;
		if(fireball_multiplier_knockback_y != null)
			ConfigValue.fireball_multiplier_knockback_y = fireball_multiplier_knockback_y;
		if(fireball_multiplier_knockback_xz != null)
			ConfigValue.fireball_multiplier_knockback_xz = fireball_multiplier_knockback_xz;
		if(fireball_multiplier_damage != null)
			ConfigValue.fireball_multiplier_damage = fireball_multiplier_damage;
		if(language_per_user_requires_permission != null)
			ConfigValue.language_per_user_requires_permission = language_per_user_requires_permission;
		if(guarddog_health != null)
			ConfigValue.guarddog_health = guarddog_health;
		if(guarddog_stay_at_base != null)
			ConfigValue.guarddog_stay_at_base = guarddog_stay_at_base;
		if(guarddog_prevent_team_damage != null)
			ConfigValue.guarddog_prevent_team_damage = guarddog_prevent_team_damage;
		if(magic_milk_duration != null)
			ConfigValue.magic_milk_duration = magic_milk_duration;
		if(fireball_fly_straight != null)
			ConfigValue.fireball_fly_straight = fireball_fly_straight;
		if(fireball_fly_speed != null)
			ConfigValue.fireball_fly_speed = fireball_fly_speed;
		if(explosion_raycheck != null)
			ConfigValue.explosion_raycheck = explosion_raycheck;
		if(block_spreading_enabled != null)
			ConfigValue.block_spreading_enabled = block_spreading_enabled;
		if(rescueplatform_y_difference != null)
			ConfigValue.rescueplatform_y_difference = rescueplatform_y_difference;
		if(tntsheep_fuse_time != null)
			ConfigValue.tntsheep_fuse_time = tntsheep_fuse_time;
		if(drops_killer_auto_pickup != null)
			ConfigValue.drops_killer_auto_pickup = drops_killer_auto_pickup;
		if(placeholderapi_not_inside_arena != null)
			ConfigValue.placeholderapi_not_inside_arena = placeholderapi_not_inside_arena;
		if(placeholderapi_no_team_color != null)
			ConfigValue.placeholderapi_no_team_color = placeholderapi_no_team_color;
		// Blocked commands are lowercased into a set, so entries that differ only in case
		// collapse. For example, "/Spawn" and "/spawn" become the single entry "/spawn".
		if(blocked_commands != null)
			ConfigValue.blocked_commands = blocked_commands.stream().map(String::toLowerCase).collect(Collectors.toSet());
		if(pvplevels_exp_killplayer_final != null)
			ConfigValue.pvplevels_exp_killplayer_final = pvplevels_exp_killplayer_final;
		if(destroyable_fire != null)
			ConfigValue.destroyable_fire = destroyable_fire;
		if(endlobby_tptolobby != null)
			ConfigValue.endlobby_tptolobby = endlobby_tptolobby;
		if(invisibility_hides_armor != null)
			ConfigValue.invisibility_hides_armor = invisibility_hides_armor;
		if(spawnerhologram_hide_playerbase != null)
			ConfigValue.spawnerhologram_hide_playerbase = spawnerhologram_hide_playerbase;
		if(hex_support != null)
			ConfigValue.hex_support = hex_support;
		if(teamchat_hint_enabled != null)
			ConfigValue.teamchat_hint_enabled = teamchat_hint_enabled;
		if(autojoin_only_send_back != null)
			ConfigValue.autojoin_only_send_back = autojoin_only_send_back;
		if(block_forming_enabled != null)
			ConfigValue.block_forming_enabled = block_forming_enabled;
		// The priority is stored first and then applied to the chat listener's registration
		// through ParseUtil.changeEventPriority. When that call returns false, a SecurityException
		// is created and only its stack trace is printed. It is not thrown, so loading continues
		// with the stored priority.
		if(chat_event_listener_priority != null){
			final EventPriority priority = ParseUtil.parseEventPriority(chat_event_listener_priority);

			if(priority != null){
				ConfigValue.chat_event_listener_priority = priority;

				if(!ParseUtil.changeEventPriority(AsyncPlayerChatEvent.class, ChatListener.class, priority))
					new SecurityException("Chat priority change failed :(").printStackTrace();
			}else
				ConsoleLog.log("\"chat-event-listener-priority\": Invalid priority \"" + chat_event_listener_priority + "\"", "Main");
		}
		if(teamchest_block != null){
			// The team chest block goes through ItemType.fromName and keeps only its Material. An
			// unknown name is logged, and the previous block stays.
			final ItemType type = ItemType.fromName(teamchest_block);

			if(type != null)
				ConfigValue.teamchest_block = type.getMaterial();
			else
				ConsoleLog.log("\"teamchest-block\": Invalid material \"" + teamchest_block + "\"", "Main");
		}
		if(auto_cloning_enabled != null)
			ConfigValue.auto_cloning_enabled = auto_cloning_enabled;
		if(auto_cloning_lobby_arenas_count != null)
			ConfigValue.auto_cloning_lobby_arenas_count = auto_cloning_lobby_arenas_count;
		if(auto_cloning_max_per_arena != null)
			ConfigValue.auto_cloning_max_per_arena = auto_cloning_max_per_arena;
		if(auto_cloning_world_prefix != null)
			ConfigValue.auto_cloning_world_prefix = auto_cloning_world_prefix;
		if(explosive_add_knockback_y != null)
			ConfigValue.explosive_add_knockback_y = explosive_add_knockback_y;
		if(fireball_add_knockback_y != null)
			ConfigValue.fireball_add_knockback_y = fireball_add_knockback_y;
		if(invisibility_hides_armor_extra_particles_count != null)
			ConfigValue.invisibility_hides_armor_extra_particles_count = invisibility_hides_armor_extra_particles_count;
		// Spawn reason names are uppercased into a set, so case in the file does not matter and
		// repeated names collapse. For example, "natural" and "NATURAL" become the single entry
		// "NATURAL".
		if(natural_mob_spawning_reasons_whitelist != null)
			ConfigValue.natural_mob_spawning_reasons_whitelist = natural_mob_spawning_reasons_whitelist.stream().map(String::toUpperCase).collect(Collectors.toSet());
		if(regeneration_region_efficient_beta != null)
			ConfigValue.regeneration_region_efficient_beta = regeneration_region_efficient_beta;
		// MongoDB settings are copied verbatim and key by key, like the SQL settings above.
		if(mongodb_host != null)
			ConfigValue.mongodb_host = mongodb_host;
		if(mongodb_port != null)
			ConfigValue.mongodb_port = mongodb_port;
		if(mongodb_use_ssl != null)
			ConfigValue.mongodb_use_ssl = mongodb_use_ssl;
		if(mongodb_database != null)
			ConfigValue.mongodb_database = mongodb_database;
		if(mongodb_authenticate != null)
			ConfigValue.mongodb_authenticate = mongodb_authenticate;
		if(mongodb_user != null)
			ConfigValue.mongodb_user = mongodb_user;
		if(mongodb_password != null)
			ConfigValue.mongodb_password = mongodb_password;
		// fromName is called twice here, once to test the name and once to get the stored value.
		if(blocked_commands_mode != null && ConfigValue.BlockedCommandsMode.fromName(blocked_commands_mode) != null)
			ConfigValue.blocked_commands_mode = ConfigValue.BlockedCommandsMode.fromName(blocked_commands_mode);

		// This step reads ConfigValue rather than the locals, so it sees the colorized values
		// applied above, or the existing values when those keys were missing. It must stay after
		// both fields are assigned. Both fields change only when the message lacks {public-prefix}
		// and the prefix message has no trailing space. For example, message "X" with prefix "!"
		// becomes "{public-prefix}X" and "! ", and a second run changes nothing.
		if(!ConfigValue.customchatmessage_message.contains("{public-prefix}") && !ConfigValue.teamchat_public_prefix_msg.endsWith(" ")){
			// prepend the public prefix placeholder and mark the team chat's public prefix with a trailing space
			ConfigValue.customchatmessage_message = ("{public-prefix}") + ConfigValue.customchatmessage_message;
			ConfigValue.teamchat_public_prefix_msg = ConfigValue.teamchat_public_prefix_msg + " ";
		}

		// The file is removed only after every value has been applied. If an exception is thrown
		// earlier in the method, the file stays on disk and a later call reads it again.
		manager.getFile().delete();
		return version;
	}
}
