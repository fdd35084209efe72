/*
 * Holds the plugin's settings as public static fields initialised with their defaults, so other
 * code reads and overwrites configuration directly on this class. Most fields carry a
 * runtime-retained ConfigComment with description lines and flags. The first field of each group
 * also carries a ConfigSection title, so both annotations can be found by reflection over the
 * fields. Nested enums supply named choices with fromName lookups that return null on unknown
 * input, and PerformanceLevel bundles fixed timing values per level. All defaults are built once
 * during class initialization, including item stacks and a registry lookup.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.ChangeSpeedItemHandler;
import de.ralvoria.bedwars.ConfigManager2;
import de.ralvoria.bedwars.Registries;
import de.ralvoria.bedwars.SkinData;
import de.ralvoria.bedwars.VillagerData;
import de.ralvoria.bedwars.SkinVariant;
import de.ralvoria.bedwars.StatsUuidIndex;
import de.ralvoria.bedwars.Arena2;
import de.ralvoria.bedwars.NumberUtil;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.ItemBuilder;
import de.ralvoria.bedwars.ItemType;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.PersistentBlockData;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventPriority;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Descriptions refer to fields by their names with underscores turned into hyphens, for example
 * inventory_backup as "inventory-backup" and giveitems_on_enabled as "giveitems-on-enabled". A
 * renamed field therefore leaves those cross-references pointing at a name that no longer exists.
 * The fields are not final, so the defaults can be overwritten at runtime. Nothing here
 * synchronizes access, so every reader sees whatever value was last assigned.
 */
public class ConfigValue {

	/**
	 * Only a file name is stored, not a path. editable=false overrides the annotation's default of
	 * true, a flag this class also sets on command strings, arena names, hosts and credentials.
	 */
	@ConfigComment(lines={
			"The messages, which the plugin is sending to the player, will be taken of that file (located in the 'languages' folder)",
			"If 'language-per-player' is also enabled then this language is also automatically the default language for players whose language hasn't been created"}, editable=false)
	public static String language_file = "english.yml";

    /**
     * Stored independently of language_per_user_requires_permission below. The description makes
     * that second flag depend on this one, but nothing in this class ties the two values together,
     * so code reading them has to check both.
     */
    @ConfigComment(lines = {
            "Enabling this will cause the plugin to load every messages file of the 'folder'",
            "The plugin will then automatically send the message in the language of the player",
            "The RAM usage will increase as every message from every language has to be kept in memory",
            "A few messages, such as those in the scoreboard, may remain in the same language as 'language-file'",
    })
    public static boolean language_per_user = false;

    @ConfigComment(lines = {
            "An addition to \"language-per-user\": Players require the permission mbedwars.langperuser for it to work",
            "\"language-per-user\" must be set to true as well when using this feature",
    })
    public static boolean language_per_user_requires_permission = false;

	@ConfigComment(lines="If this config is enabled then only people with the permission 'mbedwars.beta' will be able to join")
	public static boolean beta = false;

	/**
	 * The fixed time of 5000 named in the description is a Minecraft world time in ticks, measured
	 * within the 24000-tick day cycle.
	 */
	@ConfigComment(lines={
			"If this config is enabled then the world's time will be fixed to 5000 (day light)",
			"This effect is only noticable for playing players and spectators"})
	public static boolean always_day = true;
    
	@ConfigComment(lines="If this config is enabled then the world won't rain for playing players and spectators anymore")
	public static boolean no_rain = true;
    
    /**
     * The description ranks this above inventory_clear: when this is true, inventory_clear has no
     * effect. The two booleans together give three outcomes: restore the saved inventory, clear
     * it, or leave it as it is.
     */
    @ConfigComment(lines = {
    		"Enabling this config causes the plugin to save the players inventory before they enter an arena",
    		"Once they leave the arena their inventory will be replaced by the saved one",
    		"If disabled then their inventory won't change causing them to keep the items they got from bedwars",
    		"Because of that it's not recommended to disable it, unless you decide to e.g. use \"inventory-clear\" or don't want the plugin to replace the items from your hub",
    })
    public static boolean inventory_backup = true;
    
	@ConfigComment(lines={
			"Enable/disable if it shall clear the players inventory after he left an arena",
			"This config has no effect when \"inventory-backup\" is enabled"})
	public static boolean inventory_clear = true;

	@ConfigComment(lines="If this config is enabled, people can't change their gamemode to creative or enable flying")
	public static boolean anticheat_enabled = false;

	@ConfigComment(lines="Setting this to false causes the \"player x left the arena\" message to not getting displayed when he forcefully left because he got destroyed")
	public static boolean leavemessage_at_end = true;
	
	/**
	 * A HashSet, so order is not kept and a repeated entry collapses into one. Entries include the
	 * leading slash as typed in chat. Arrays.asList only seeds the set, and the set itself is
	 * resizable.
	 */
	@ConfigComment(lines="Players will leave the round if they're using one of these commands", editable=false, collection=true)
	public static Set<String> hubcommands = new HashSet<>(Arrays.asList("/hub", "/leave", "/l", "/spawn"));

	/**
	 * The only field in this class whose ConfigComment sets metrics=true.
	 */
	@ConfigComment(lines={
			"Decide whether you agree with sharing certain details that may be used for statistics of global interest",
			"We use them to identify the aspects on which we should put more focus on (such as bugs etc) and to possibly share them with the community",
			"Note that disabling this config won't disable the update checker and the depdendency downloader, as they are required for the general functionality of the plugin",
			"We collect the following info:"}, metrics=true)
	public static boolean metrics = true;

    @ConfigComment(lines = {
            "Whether or not a player alone on a team (with a bed) is able to rejoin a game if they get disconnected/leave",
    })
    public static boolean solo_rejoin_enabled = false;

    /**
     * Whole seconds as an int. At the default of 30, a disconnected solo player has half a minute,
     * 600 ticks at 20 ticks per second, before elimination. Per its description, this only matters
     * while solo_rejoin_enabled is true.
     */
    @ConfigComment(lines = {
            "How many seconds a solo player has to rejoin before their bed will automatically be destroyed, and their team eliminated.",
    })
    public static int solo_rejoin_time = 30;

	@ConfigComment(lines="If this config is enabled, the player's name will be colored (works via packets (you won't see the color of players if they're in an other team))")
	public static boolean player_color = true;

	@ConfigComment(lines="If this config is enabled, players will see a border if they're near of it")
	public static boolean border = true;

	@ConfigComment(lines="The server will automatically restart itself if this config is enabled and when an arena ends")
	public static boolean restart_oncearenaend = false;

	/**
	 * The twelve-block distance quoted in the description is not a field of this class. This
	 * setting only switches the kick on or off; it does not change that distance.
	 */
	@ConfigComment(lines="Players will get kicked if they're teleporting themselves more than 12 blocks away from their location while they're in a playing round")
	public static boolean kick_outofarena = true;

	@ConfigComment(lines="Players will get kicked if they're teleporting themself within a lobby")
	public static boolean kick_outofarena_lobby = true;

    @ConfigComment(lines={
            "Disabling this will remove the message which is coming when a player is entering or leaving the server",
            "If true, this plugin won't make any changes to these messages"})
    public static boolean server_joinquitmessage_enabled = true;

    @ConfigComment(lines={"Setting this to false will (almost) completely disable the use of actionbar messages"})
    public static boolean actionbar_enabled = true;

    /**
     * tab_removenonplayers and tab_removeplayers are separate booleans covering opposite
     * directions of hiding. The first stops playing players from seeing outsiders; the second
     * stops outsiders from seeing players. Both may be true at once, and both default to false.
     */
    @ConfigComment(lines={
    		"Will hide players that aren't in the round from playing players",
    		"Spectators are also getting hidden",
    		"Spectators will only see themself and players inside the round"})
    public static boolean tab_removenonplayers = false;

    @ConfigComment(lines={
    		"Will hide playing players and spectators for non-playing players",
    		"Nobody will see spectators when this is enabled"})
    public static boolean tab_removeplayers = false;

    @ConfigComment(lines={
            "With this config set to false, no mobs (animals and monsters) are going to spawn within the arenas",
            "Most plugins shouldn't be affected by this"})
    public static boolean natural_mob_spawning_enabled = false;

    /**
     * Spawn reasons are held as plain strings rather than CreatureSpawnEvent.SpawnReason
     * constants. A name the running server version lacks can therefore sit in the set without
     * failing to resolve, and matching an actual reason has to compare by its name. The defaults
     * cover commands, plugin spawns, eggs, slime splits, shoulder entities, shearing and
     * explosions.
     */
    @ConfigComment(lines = {
            "Define the cases in which it's okay that a mob spawns",
            "Complete list: https://hub.spigotmc.org/javadocs/spigot/org/bukkit/event/entity/CreatureSpawnEvent.SpawnReason.html",
            "Note that not all spawn reasons exist in older versions",
    }, editable=false)
    public static Set<String> natural_mob_spawning_reasons_whitelist = new HashSet<>(Arrays.asList(
            "COMMAND",
            "CUSTOM",
            "DEFAULT",
            "SPAWNER_EGG",
            "SLIME_SPLIT",
            "SHOULDER_ENTITY",
            "SHEARED",
            "EXPLOSION"
    ));

	/**
	 * A radius in blocks measured from the bed location. At 15, the base reaches 15 blocks out
	 * from the bed. spawnerhologram_hide_playerbase reuses this same radius, per its description.
	 */
	@ConfigComment(lines="This config is required if you are using upgrades, as it sets the radius of a base's size. The center point is the bed location")
	public static int upgrade_spawnsize = 15;

	@ConfigComment(lines="If this config is disabled then the hunger level of the players won't change (Only ingame)")
	public static boolean hunger = true;

	/**
	 * Stored as a double, unlike the float explosive and fireball multipliers further down, so
	 * code combining these values deals with mixed numeric types.
	 */
	@ConfigComment(lines="Increasing this value will increase the amount of the damage players will take from falling")
	public static double fall_damage_multiplier = 1;

	@ConfigComment(lines={
			"Disabling this causes the player to not being able to interact with specific materials",
			"These include: workbench, anvil, furnace, beacon, hopper and enchanting table"})
	public static boolean interacting = false;

	/**
	 * The lines keep raw & colour codes and a %Achievement_get_title% message key, unlike the
	 * stats sign defaults, which are colour-translated when the class loads. {name} and
	 * {description} are filled per achievement. The list comes from Arrays.asList, so entries can
	 * be replaced in place, but adding or removing throws UnsupportedOperationException.
	 */
	@ConfigComment(lines={
			"The message that'll be sent when a player is receiving an achievement",
			"Placeholders: {name}, {description}"})
	public static List<String> earnachievement_message = Arrays.asList(
			"&7&m=========================",
			"&6           &l%Achievement_get_title%",
			"&f{name}: ",
			"&d {description}",
			"&7&m=========================");
    
	@ConfigComment(lines={
			"Disable/enable the auto teambalance in the lobby",
			"It tries to make the teams as fair as possible",
	})
	public static boolean teambalance = true;

	/**
	 * Master switch for the four giveitems_on_* item lists below. giveeffects_on_respawn is
	 * described as independent of it.
	 */
	@ConfigComment(lines="If this config is enabled then the configs which start with 'giveitems-on-' will work")
	public static boolean giveitems_on_enabled = false;

	/**
	 * Each item list here is a resizable ArrayList copied from an Arrays.asList seed, so entries
	 * can be added or removed at runtime. The apple entries pass a second argument to
	 * ItemBuilder.create, 5 here and 4 in the respawn list, while the other items use the
	 * one-argument form.
	 */
	@ConfigComment(lines={
			"Specify here which items should be given on round start",
			"'giveitems-on-enabled' has to be enabled for that!"})
	public static List<ItemStack> giveitems_on_roundstart = new ArrayList<>(Arrays.asList(
            ItemBuilder.create(ItemType.WOODEN_SWORD),
			ItemBuilder.create(ItemType.APPLE, 5)
	));

	/**
	 * Holds boots, leggings and a helmet. Per the description, these go into the armour slots
	 * rather than the main inventory.
	 */
	@ConfigComment(lines={
			"Specify here which armor items should be set to the inventory slots on round start",
			"'giveitems-on-enabled' has to be enabled for that!"})
	public static List<ItemStack> giveitems_on_roundstart_armor = new ArrayList<>(Arrays.asList(
            ItemBuilder.create(ItemType.LEATHER_BOOTS),
            ItemBuilder.create(ItemType.LEATHER_LEGGINGS),
            ItemBuilder.create(ItemType.LEATHER_HELMET)
    ));

	@ConfigComment(lines={
			"Specify here which items should be given on respawn",
			"'giveitems-on-enabled' has to be enabled for that!"})
	public static List<ItemStack> giveitems_on_respawn = new ArrayList<>(Arrays.asList(
            ItemBuilder.create(ItemType.WOODEN_AXE),
            ItemBuilder.create(ItemType.APPLE, 4)
    ));

	/**
	 * A single helmet in a resizable ArrayList built from Collections.singletonList. Unlike the
	 * singleton it was copied from, this list accepts further armour pieces at runtime.
	 */
	@ConfigComment(lines={
			"Specify here which armor items should be set to the inventory slots on respawn",
			"'giveitems-on-enabled' has to be enabled for that!"})
	public static List<ItemStack> giveitems_on_respawn_armor = new ArrayList<>(Collections.singletonList(
            ItemBuilder.create(ItemType.LEATHER_HELMET)
    ));

    /**
     * PotionEffect takes a duration in ticks and a zero-based amplifier. So 140 ticks with
     * amplifier 1 is seven seconds of Resistance II, and 200 ticks with amplifier 2 is ten seconds
     * of Haste III. The list comes from Arrays.asList and is fixed-size: add or remove throws, set
     * does not.
     */
    @ConfigComment(lines = {
            "Specify here which potion effects the player shall gain after he respawns",
            "\"giveitems-on-enabled\" has no effect to this",
            "Usage: <potion effect name>:<duration in ticks (20 ticks = 1 sec):<level>",
    })
	public static List<PotionEffect> giveeffects_on_respawn = Arrays.asList(
            new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 140, 1),
            new PotionEffect(PotionEffectType.FAST_DIGGING, 200, 2)
    );

	@ConfigComment(lines="If false, players won't be able to move or drop the armor in their inventory")
	public static boolean armor_interactable = true;

	@ConfigComment(lines="This command gets executed when a round starts", editable=false)
	public static String executeon_roundstart = "";

	/**
	 * BlockedCommandsMode.fromName, declared at the end of this class, matches only the exact
	 * upper-case constant name. In WHITELIST mode, the same blocked_commands set serves as the
	 * allowed list, so its contents change meaning with this setting.
	 */
	@ConfigComment(lines={
			"Configure the way commands added to \"blocked-commands\" will be treated",
			"You may choose between:",
			" - DISABLED: The config has no effect",
			" - BLACKLIST: The specific commands will be permitted",
			" - WHITELIST: All commands, apart from these, will be blocked"})
	public static BlockedCommandsMode blocked_commands_mode = BlockedCommandsMode.BLACKLIST;

	/**
	 * Entries are stored lower case with their slash. The case-insensitive, argument-ignoring
	 * matching in the description happens in the code that checks commands; this set's own
	 * contains is exact and case-sensitive.
	 */
	@ConfigComment(lines={
			"These commands will be blocked / permitted for players and spectators",
			"Configure the exact behaviour using the \"blocked-commands-mode\" config",
			"Syntax: /<command>",
			"Example: /tpa",
			" -> This will block all variants of \"/tpa\", including \"/TpA\" or \"/tpa player123\""}, editable=false, collection=true)
	public static Set<String> blocked_commands = new HashSet<>(Arrays.asList("/tpa", "/tpahere", "/tpaccept", "/enderchest", "/sethome", "/lock"));

    @ConfigComment(lines = {
            "The armor is naturally visible when having the invisibility potion effect",
            "This config allows you to hide the players armor when set to true"
    })
    public static boolean invisibility_hides_armor = true;

    /**
     * An int count of extra particles. 0 adds none, and the default of 4 applies only while
     * invisibility_hides_armor is in effect.
     */
    @ConfigComment(lines = {
            "To retain visibility of the player in case \"invisibility-hides-armor\" is enabled, you may spawn further potion particles while a player is invisible",
            "The greater the value, the more particles are being spawned",
    })
    public static int invisibility_hides_armor_extra_particles_count = 4;

    /**
     * The hex format counts its markers too: &#AB01DE is an ampersand and a hash sign plus six hex
     * digits, eight characters in all. This is the only field whose ConfigComment sets
     * hexColors=true.
     */
    @ConfigComment(lines = {
            "You can optionally use rgb colors within your messages by enabling this config",
            "Make sure that this feature is only supported in 1.16+ and that it can possibly cause a slighty larger CPU usage due to the needed parsing of the hex strings",
            "To insert a rgb color, simply include a hex string of the following format: e.g. &#AB01DE",
            "The whole hex string must have a length of 8 characters. It doesn't mather whether the characters are uppercased or not",
    }, hexColors = true)
    public static boolean hex_support = true;

    /**
     * Resolved through ItemType rather than a Material constant written directly. The field's
     * Material type accepts any material, so the description's restriction to ENDER_CHEST or CHEST
     * has to be applied where values are assigned.
     */
    @ConfigComment(lines = {
            "Specify which chest variant shall be used as the team chest",
            "You may decide between ENDER_CHEST and CHEST",
    })
    public static Material teamchest_block = ItemType.ENDER_CHEST.getMaterial();
    
    @ConfigComment(lines = {
    		"[FOR DEVS] Define whether MBedwars should respect other plugin's event cancellations",
    		"The events that are being affected by this config are: BlockPlace, BlockBreak, EntityDamage, EntityDamageByEntity",
    		"If this is set to true, then the plugin will not execute any actions if one of the events has been cancelled by another plugin",
    		"It is recommended to keep this at false, as it may otherwise cause unexpected behaviour",
    		"One purpose of this config is to fix potential conflicts with anti cheats"
    })
    public static boolean respect_event_cancellations = false;
	
	
	/* Lobby */
	@ConfigSection(title="LOBBY")
	
	@ConfigComment(lines="The countdown time that should be set when using forcestart")
	public static int forcestart_time = 10;
	
	@ConfigComment(lines={
			"false: The force-start lobby item and the command \"/bw forcestart\" requires the minimum players count to be fulfilled",
			"true: The force-start lobby item and the command \"/bw forcestart\" may be used, even if they are the only ones in the arena"})
	public static boolean forcestart_ignoreminplayers = false;
	
	/**
	 * A text formula rather than a number, with {teams} and {teamplayers} placeholders replaced
	 * before evaluation. With 4 teams and 2 team players, it reads (2 + 4) * 10 + 1, which
	 * evaluates to 61.
	 */
	@ConfigComment(lines={
			"This calculation is being used when the countdown in the lobby is starting.",
			"Changing this value to low is dangerous.",
			"Placeholder: {teams}, {teamplayers}"}, editable=false)
	public static String lobby_countdownstart_calculation = "({teamplayers} + {teams}) * 10 + 1";

    /**
     * 0 is the instant case named in the description. Any positive value is a wait in seconds,
     * during which a second click cancels the leave.
     */
    @ConfigComment(lines = {
            "How many seconds a player has to wait before before being sent back to the lobby after",
            "clicking the leave item. They can cancel the leave by clicking again in this time.",
            "Set to 0 to make it instant",
    })
    public static int lobby_leaveitem_time = 0;

	/**
	 * auto_shorten_countdown_percent is a whole-number percentage, and auto_shorten_countdown_time
	 * is the seconds the countdown drops to once that share is reached. With 8 slots, 70 percent
	 * falls at 5.6 players, so how the reading code rounds decides whether 5 or 6 players trigger
	 * it.
	 */
	@ConfigComment(lines="The percentage of players needed an an arenas lobby for the countdown to automatically shorten")
	public static int auto_shorten_countdown_percent = 70;

	@ConfigComment(lines="The the amount of seconds the arena should wait to start once auto-shorten-countdown-percent is reached")
	public static int auto_shorten_countdown_time = 15;

    @ConfigComment(lines = "If true, particle animations will be played when a player joins or leaves an arenas lobby")
    public static boolean lobby_join_leave_particles = true;

	@ConfigComment(lines="If this config is enabled, the lines by the config 'lobby-printmapinfo-lines' will be printed in the lobby in the 10th second")
	public static boolean lobby_printmapinfo_enabled = true;

	/**
	 * Starts as an empty resizable ArrayList, so no map-info lines exist until some are assigned.
	 */
	@ConfigComment(lines={
			"The lines which will be printed before the game begins",
			"Placeholder: {arena}, {madeby}, {players}, {maxplayers}, {teams}, {teamsize}",
			"You can use ^# to create space"})
	public static List<String> lobby_printmapinfo_lines = new ArrayList<>();

	@ConfigComment(lines={
			"This message will be displayed at the same time as the printmapinfo",
			"Placeholder: {arena}, {players}, {maxplayers}, {author}"})
	public static String lobby_countdowntitle_arena = ChatColor.AQUA + "{arena}";

	/**
	 * Keys are the remaining seconds from 5 down to 0, and values are coloured title strings. The
	 * colour moves from yellow through gold and red to dark red as the count nears zero. The map
	 * is filled by a double-brace initializer, which creates an anonymous HashMap subclass whose
	 * instance block runs the put calls.
	 */
	@ConfigComment(lines="These titles which will be displayed at the given second until the game ends")
	public static Map<Integer, String> lobby_countdowntitles = new HashMap<Integer, String>(){{
		// The glyphs are written as Unicode escapes, which the compiler turns into single
		// characters. Lookup goes by the integer key, autoboxed to Integer for the HashMap.
		put(5, ChatColor.YELLOW + "\u2464");
		put(4, ChatColor.YELLOW + "\u2463");
		put(3, ChatColor.GOLD + "\u2782");
		put(2, ChatColor.RED + "\u2781");
		put(1, ChatColor.DARK_RED + "\u2780");
		put(0, ChatColor.DARK_RED + "\u24ff");
	}};

	@ConfigComment(lines="If this config is enabled and if a player is changing than he will wear the dyed item 'lobby-team-onchange-wearcloth-material'")
	public static boolean lobby_team_onchange_wearcloth_enabled = true;

	/**
	 * Collections.singletonList gives an immutable one-element list, so the default cannot be
	 * extended in place. To wear more than the leather chestplate, a new list has to be assigned
	 * to the field.
	 */
	@ConfigComment(lines={
			"The armor that the player will wear",
			"'lobby-team-onchange-wearcloth-enabled' has to be enabled for this"})
	public static List<ItemStack> lobby_team_onchange_wearcloth_materials = Collections.singletonList(ItemBuilder.create(ItemType.LEATHER_CHESTPLATE));

	@ConfigComment(lines={
			"If the stats should be shown in the endlobby"})
    public static boolean lobby_endstats_enabled = true;

	@ConfigComment(lines={
			"If the time until the player is getting kicked should be shown in the endlobby"
	})
	public static boolean endlobby_show_kick_time = true;

	/**
	 * Seconds spent in the end lobby. At 90, players wait a minute and a half, or 1800 ticks,
	 * before being removed.
	 */
	@ConfigComment(lines={
			"How long the players should remain in the endlobby state until they get kicked out",
			"Making the value of this config is dangerous and can cause unexpected and unwanted problems"})
	public static int endlobby_countdown_time = 90;

	@ConfigComment(lines={
			"Whether or not players are able to fly in endlobby"
	})
	public static boolean endlobby_flying = false;

	/**
	 * When false, players keep their position, inventory and spectator state from the match. The
	 * description pairs that case with lobbybreak_enabled.
	 */
	@ConfigComment(lines={
			"Setting this to true causes all remaining players and spectators to get teleported back to the lobby during the endlobby phase",
			"By this their inventory gets cleared up, spectators get back visible, etc.",
			"If set to false then the players and spectators are staying where they already are and don't get moved back",
			"This set to false can be useful when using the lobbybreak feature"
	})
	public static boolean endlobby_tptolobby = true;

	@ConfigComment(lines={
			"If the lobby should get destroyed after the arena starts",
			"WARNING: The blocks of the lobby aren't being saved and won't get regenerated additionally",
			"Make sure that the lobby is inside your arena or that you are using a third party plugin such as CloudNet"
	})
	public static boolean lobbybreak_enabled = false;

	/**
	 * A block radius centred on the lobby point, so 15 clears everything within 15 blocks of it.
	 * Per the description, it is only consulted while lobbybreak_enabled is true.
	 */
	@ConfigComment(lines={
			"The radius at which the blocks will get destroyed with the lobby point being at the middle",
			"'lobbybreak-enabled' has to be enabled for this"
	})
	public static int lobbybreak_radius = 15;

	
	/* Arena voting */
	@ConfigSection(title="ARENA VOTING")
	
	@ConfigComment(lines={
			"Enabling this config allows you to enter arenas with the regeneration-type 'Voting'",
			"Keep in mind that you're not able to join normal arenas (with the regeneration-type region, world...) afterwards",
			"To create a voting-arena, use the 'voting' tag. For example: /bw arena create votinglobby voting"})
	public static boolean arenavoting_enabled = false;

	/**
	 * Caps how many arenas appear in a single vote, 3 by default. Only meaningful while
	 * arenavoting_enabled is true.
	 */
	@ConfigComment(lines="Set the maximum amount of arenas which should get voted")
	public static int arenavoting_maxarenas = 3;
	
	
	/* Auto cloning */
	@ConfigSection(title="AUTOMATIC ARENA CLONEING")

    @ConfigComment(lines = {
            "[BETA] This is a feature that automatically creates duplicates of arenas so that there are always arenas available for one to join",
            "The whole system is basically fully automatic. After a cloned arena has gone through a match, it will be deleted and a new one is being generated",
            "It works with both region and world arenas",
            "In case your arena is a world, a new world is being temporarily created while the arena exists. This occurs with every cloned arena, meaning that you might experience a large increase in worlds count and RAM usage",
            "If your arena is instead a region, then all cloned match areas are being collected in a single world. There's an offset with each one, meaning that they won't collide with each other",
            "However, keep in mind that it makes sense to use this together with the \"lobbybreak-enabled\" config in case you've got arenas of the type region as the lobby itself is not being cloned",
            "In case that config is enabled, the lobby of the cloned arena is being aligned to match the one that was copied using the copy of the playable area",
            "If that config is disabled, then all players of the cloned arenas and the normal one will be brought into the one that has been configured",
            "It could make sense to instead enable \"tab-removenonplayers\" as the players from the other arenas won't be seen with that",
    })
    public static boolean auto_cloning_enabled = false;

    /**
     * A HashSet of arena names marked collection=true. HashSet.contains matching is exact and
     * case-sensitive, so names must be written exactly as the arenas are named.
     */
    @ConfigComment(lines = {
            "Define the names of the arenas that shall be excluded from auto cloning",
    }, collection=true)
    public static Set<String> auto_cloning_excluded_arenas = new HashSet<>(Arrays.asList(
            "first-excluded-arena",
            "second-excluded-arena"
    ));

    /**
     * auto_cloning_modes below defaults to Collections.emptyList, an immutable list, so a
     * configured list must replace that field rather than be added to. In the description's
     * example, a lobby-arena count of 4 with modes [1, 2, 3, 4] gives each of the four waiting
     * clones a different players-per-team value.
     */
    @ConfigComment(lines = {
            "How many cloned arenas that are waiting for players (arenas in LOBBY state) shall be provided for each arena",
    })
    public static int auto_cloning_lobby_arenas_count = 1;

    @ConfigComment(lines = {
            "Which modes (players per team) shall be provided",
            "Basically, you may auto assign certain players per team for cloned arenas",
            "It only makes sense to have the same or less amount as specified within the \"auto-cloning-lobby-arenas-count\" config",
            "An example would be:",
            "auto-cloning-lobby-arenas-count: 4",
            "auto-cloning-modes: [1, 2, 3, 4]",
    })
    public static List<Integer> auto_cloning_modes = Collections.emptyList();

    /**
     * -1 stands for no limit, per the description. A positive value caps how many clones of one
     * arena exist at the same time; for example, 3 allows at most three.
     */
    @ConfigComment(lines = {
            "Amount of clones of an arena that may exist during the same time",
            "Use -1 to not have any limit",
    })
    public static int auto_cloning_max_per_arena = -1;

    /**
     * Newly created clone worlds get names starting with this prefix. The description ties this
     * prefix to the worlds that are deleted automatically.
     */
    @ConfigComment(lines = {
            "The prefix which the newly created worlds shall have",
            "It is not recommended to change this after auto-cloning has been enabled. Or better yet, keep this config as it is",
            "It is very important that you understand that these worlds are being deleted automatically and that you may lose something when acting careless",
    }, editable=false)
    public static String auto_cloning_world_prefix = "MBedwars-autoclone-";
    
    
    /* Bed */
    @ConfigSection(title="BED")

    @ConfigComment(lines={
    		"If this config is enabled, players can destroy the bed of their team"})
    public static boolean ownbed_destroyable = false;
    
	/**
	 * Built through PersistentBlockData.fromMaterial from the material that
	 * ItemType.WHITE_BED_BLOCK resolves to, so the default bed is held as block data rather than a
	 * plain Material. bed_block_dye below recolours it per team.
	 */
	@ConfigComment(lines="Set the block that should be destroyed in a round")
	public static PersistentBlockData bed_block = PersistentBlockData.fromMaterial(ItemType.WHITE_BED_BLOCK.getMaterial());
	
	@ConfigComment(lines={
			"The plugin will automatically dye the beds to the corresponding team's color when enabled"})
	public static boolean bed_block_dye = true;
	
	/**
	 * bed_drops_type names an itemspawner by string, "gold" by default, and bed_drops_amount is
	 * how many of that spawner's material drop. With the defaults, a broken bed yields four of the
	 * gold spawner's item.
	 */
	@ConfigComment(lines={
			"The itemspawner that'll be dropped when a player is destroying a bed",
			},
			editable=false)
	public static String bed_drops_type = "gold";

	@ConfigComment(lines={
			"The amount of the materials that will be dropped once a player destroyed a bed (it'll take the material of the spawner by the config 'bed-drops-type')"})
	public static int bed_drops_amount = 4;

	@ConfigComment(lines="If it's possible to break the bed with TNT or other kinds of explosions (like a fireball, TNT Sheep etc.)")
	public static boolean bed_destroyableby_tnt = true;
	
	/**
	 * Depends on bed_destroyableby_tnt. Per the description, this flag changes nothing while that
	 * one is false. Of the four combinations, only TNT-destroyable plus this flag restricts bed
	 * breaking to explosions.
	 */
	@ConfigComment(lines={
			"Enabling this config will it make so that players will not be able to break beds by hand",
			"They then MUST use TNT or something that causes an explosion (like a fireball) to break it",
			"Make sure \"bed-destroyableby-tnt\" is set to true, otherwise this config won't have any effect"})
	public static boolean bed_onlydestroyablewith_tnt = false;

	@ConfigComment(lines={
			"Enabling this config will spawn a hologram above every living bed with the message of the config 'bed-hologram-message-alive'"})
	public static boolean bed_hologram_enabled = true;
    
	@ConfigComment(lines={
			"Disabling this will cause that the player won't be able to interact with the bed block which you've placed during set-up",
			"This will cause the 'You can only sleep at night' message to not appear"})
	public static boolean bed_interactable = false;
	
	@ConfigComment(lines={
			"The message which is being displayed as a hologram above the bed when it's not broken. 'bed-hologram-enabled' has to be enabled for this!",
			"Placeholders: {teamcolor}, {team}, {heart}"})
	public static String bed_hologram_message_alive = "{teamcolor}{team}";
	
	
	/* Spawners */
	@ConfigSection(title="SPAWNERS")
	
	@ConfigComment(lines="If this config is enabled, iron and gold will make particles once they spawn")
	public static boolean itemspawner_effect = true;
	
	@ConfigComment(lines="If this config is enabled, iron and gold will make a sound when they spawn")
	public static boolean itemspawner_sound = true;

	@ConfigComment(lines="The height of the item spawner holograms")
	public static float spawnerhologram_height = 0.5f;

	/**
	 * An int animation speed. The performance setting also governs hologram animation fluency
	 * through the frequency and delay values of PerformanceLevel.
	 */
	@ConfigComment(lines="The animation speed of the item spawner holograms")
	public static int spawnerhologram_speed = 5;
	
	@ConfigComment(lines={
			"Enabling this will cause the holograms of the spawners that are located within the players base to get hidden",
			"Use the config \"upgrade-spawnsize\" to specify the radius of the team spawn"
	})
	public static boolean spawnerhologram_hide_playerbase = false;

	@ConfigComment(lines={
			"\"Smart Item Sharing\" is a system that causes dropped items to be shared between players equally",
			"The vanilla minecraft system works by preferring one player while others don't obtain anything",
			"This only works with items that itemspawners drop"
	})
	public static boolean smart_item_sharing_enabled = true;
	
	/* Statistics */
	@ConfigSection(title="STATISTICS")
	
	@ConfigComment(lines="Display their statistics when they're writing /stats while they're inside an arena")
	public static boolean allowcommand_stats = true;

	@ConfigComment(lines="Addition to \"allowcommand-stats\": Allow them to do that even when they're not in an arena")
	public static boolean allowcommand_stats_global = false;

	/**
	 * Resolved from the stat-set registry by the id "bedwars:wl" while the class initializes, then
	 * cast to PlayerStatSet. If find(...).get() or the cast throws, the exception aborts
	 * initialization of the whole ConfigValue class. The registry must therefore already hold that
	 * set when this class is first used.
	 */
	@ConfigComment(lines="The statistic which the ranking order will be calculated by")
	public static PlayerStatSet ranking_sortation = (PlayerStatSet) Registries.statSets.find("bedwars:wl").get();

	/**
	 * In minutes. 15 gives four recalculations per hour, and -1 switches the automatic run off, so
	 * rankings then change only through the recalcstats command named in the description.
	 */
	@ConfigComment(lines={
			"How frequently (in minutes) the rank of the player shall be calculated",
			"Setting this to -1 will also completely disable the automatic calculation. You must use /bw tools recalcstats instead to update them"
	})
	public static int recalculate_ranking_auto_period = 15;

	/**
	 * A template joined from the four entry strings below. For a playtime of 1 day, 2 hours, 0
	 * minutes and 5 seconds, the entries read 1d, 2h, 0m and 5s. With
	 * display_counting_time_entry_only_nonnull set, the 0m entry is left out.
	 */
	@ConfigComment(lines={
			"How should the playing time be displayed",
			"Placeholders: {days}, {hours}, {minutes}, {seconds}. Will take them from the configs below"
	})
	public static String display_counting_time = "{days} {hours} {minutes} {seconds}";

	@ConfigComment(lines={
			"What it should insert for placeholders in \"display-counting-time\""
	})
	public static String display_counting_time_entry_days = "{value}d";

	@ConfigComment
	public static String display_counting_time_entry_hours = "{value}h";

	@ConfigComment
	public static String display_counting_time_entry_minutes = "{value}m";

	@ConfigComment
	public static String display_counting_time_entry_seconds = "{value}s";

	/**
	 * Applies to entries whose value is 0, per the description. True by default, so zero-valued
	 * units are dropped from the display.
	 */
	@ConfigComment(lines={
			"If true, we will only insert the \"display-counting-time-entry-*\" placeholders when they're not equal to 0"
	})
	public static boolean display_counting_time_entry_only_nonnull = true;

	
	/* Block Break/Place */
    @ConfigSection(title="BLOCK BREAK/PLACE")

	@ConfigComment(lines={
			"What should happen with weird/unusual block drops",
			"(like web that drops string or ender chests that drop obsidian)",
			"Possible options:",
			" - KEEP = Don't change the drops",
			" - REPLACE_WITH_BLOCK_MATERIAL = Replace the drops with the broken block",
			" - REMOVE = Remove the drops completely, so that they drop nothing at all"
	})
	public static UnusualBlockDropHandling unusual_blockdrops_handling = UnusualBlockDropHandling.REPLACE_WITH_BLOCK_MATERIAL;

    /**
     * Spreading and forming are separate switches, both false by default. Fire or snow can still
     * appear through other paths; each switch only blocks the growth listed in its description.
     */
    @ConfigComment(lines={
            "Setting this to false cancels block spreading, this includes e.g.:",
            "- Fire spreading / Fire breaking blocks. It does not prevent fire from existing in the first place",
            "- Mushrooms spreading"
    })
    public static boolean block_spreading_enabled = false;

    @ConfigComment(lines={
            "Setting this to false cancels block forming, this includes e.g.:",
            "- Snow forming due to a snow storm (this may even happen even if no-rain is enabled)",
            "- Ice forming in a snowy Biome like Taiga or Tundra",
            "- Obsidian / Cobblestone forming due to contact with water",
            "- Concrete forming due to mixing of concrete powder and water"
    })
    public static boolean block_forming_enabled = false;

    @ConfigComment(lines = "If this config is enabled, leaves will not decay inside arenas")
	public static boolean prevent_leaves_decay = true;

	@ConfigComment(lines="If this config is disabled, the configs which start with 'notbuildableradius-' won't work")
	public static boolean notbuildableradius_enabled = false;

	/**
	 * The three radius fields take whole blocks, and 0 turns each one off. With 3, the protected
	 * zone extends three blocks from a shop, team spawn or itemspawner. All three are ignored
	 * while notbuildableradius_enabled is false.
	 */
	@ConfigComment(lines="The radius in which players aren't to place/break blocks around shops and upgrade shops (0 = disable)")
	public static int notbuildableradius_dealers = 3;

	@ConfigComment(lines="The radius in which players aren't to place/break blocks at team spawnpoints (0 = disable)")
	public static int notbuildableradius_teamspawn = 3;

	@ConfigComment(lines="The radius in which players aren't to place/break blocks at itemspawners (0 = disable)")
	public static int notbuildableradius_itemspawner = 3;

	@ConfigComment(lines="Prevents water from flowing into the notbuildableradius")
	public static boolean notbuildableradius_permit_block_liquidflow = true;

	@ConfigComment(lines="If this config is enabled, and a player is buying for example wool, the wool will be dyed to his team-color")
	public static boolean dye_block = true;

	/**
	 * When false, the whitelist below stops limiting which materials can be placed or broken.
	 * Rules that do not depend on material, such as destroyblock_builtbyplayers, still apply.
	 */
	@ConfigComment(lines={
			"By default (this config set to true), only specific block materials are placeable. This includes the ones available in the shop.",
			"You may add your own ones to the whitelist using the \"placeableblock-whitelist\" config.",
			"However, you can completely disable the whitelist by setting this config to false. By this all materials become breakable & placeable.",
			"Keep in mind that non-material related configs, such as \"destroyblock-builtbyplayers\", can still have an effect on limiting the blocks that are breakable."
	})
	public static boolean placeableblock_whitelist_enabled = true;

	/**
	 * EnumSet.noneOf gives an empty, mutable set that accepts only Material constants. Per the
	 * description, purchasable blocks count as whitelisted automatically, so the effective set
	 * exceeds what this field lists.
	 */
	@ConfigComment(lines={
			"In this config you're able to add blocks that players can place",
			"Purchasable blocks are automatically in this list",
			"Example: placeableblock-whitelist: wood, dark_oak_door, cake"
	})
	public static Set<Material> placeableblock_whitelist = EnumSet.noneOf(Material.class);

	@ConfigComment(lines="If this config is disabled, players can't trample on wheat anymore")
	public static boolean destroyable_farmland = true;
	
	@ConfigComment(lines="Players will be able to extinguish fire by left clicking on it")
	public static boolean destroyable_fire = true;

	@ConfigComment(lines={
			"This config will cause players to only be able to destroy blocks which have been placed by other players in the arena.",
			"By which it's not possible to break the arena."})
	public static boolean destroyblock_builtbyplayers = true;

	
	/* Explosives */
    @ConfigSection(title="EXPLOSIVES")
	
	@ConfigComment(lines="TNT will get ignited automatically on place")
	public static boolean tnt_autoignite = true;

	/**
	 * Seconds as a float, so fractional fuses such as 2.5 are possible. The default of 3 equals 60
	 * ticks at 20 ticks per second. Per the description, it needs tnt_autoignite.
	 */
	@ConfigComment(lines={
			"The time in seconds until the TNT explodes",
			"It's not recommended to modify the value too much as it might break the animation",
			"Requires tnt-autoignite to be enabled"})
	public static float tnt_fuse_time = 3;

	@ConfigComment(lines="Explosions won't break any blocks if this config is disabled")
	public static boolean explosion_canbreakblocks = true;

	@ConfigComment(lines={
			"If this config is enabled then explosions will only break blocks placed by players",
			"Make sure to also set \"explosion-canbreakblocks\" to true, otherwise this config won't have any effect"})
	public static boolean explosion_canbreakblocks_breakby_player = true;

	/**
	 * Collections.emptyList is immutable, so blacklisted materials have to be supplied as a new
	 * list. Together with explosion_raycheck, this decides which blocks an explosion may remove.
	 */
	@ConfigComment(lines="Inter alia these blocks won't get broken by tnt or creepers")
	public static List<Material> explosion_blocks_blacklist = Collections.emptyList();

	/**
	 * An immutable singletonList holding ITEM_FRAME, so by default item frames take no explosion
	 * damage.
	 */
	@ConfigComment(lines="Entities that will not take damage from explosions")
	public static List<EntityType> explosion_entities_blacklist = Collections.singletonList(EntityType.ITEM_FRAME);

    /**
     * Per the description, the y velocity first gains explosive_add_knockback_y and is then
     * multiplied. With a y velocity of 0.4 and the defaults, (0.4 + 0) * 1.65 gives 0.66. An xz
     * velocity of 0.5 becomes 0.5 * 1.3 = 0.65. A multiplier of 0 removes knockback on that axis.
     */
    @ConfigComment(lines={
            "Increasing this value will increase how far the player will get pushed away from explosives such as tnt",
            "It works by multiplying the velocity at the given axis with the value configured below",
            "You may configure the knockback for the xz-axis and the y-axis",
            "0 = No knockback | 1 = Default | 2 = Knockback 2x greater | 3.5 = Knockback 3.5x greater | ..."
	})
	public static float explosive_multiplier_knockback_y = 1.65f;

	@ConfigComment
    public static float explosive_multiplier_knockback_xz = 1.3f;

    @ConfigComment(lines = {
            "This amount is being added to the velocity at the y axis before it is being multiplied with the values above",
            "0 is the default vanilla value",
    })
    public static float explosive_add_knockback_y = 0;

	/**
	 * A float multiplier of 0.1, so by the description's scaling, an explosion that would deal 20
	 * damage deals 2. Fireballs use their own field below with the same 0.1 default.
	 */
	@ConfigComment(lines="Increasing this value will increase the amount of the damage players will get from explosives such as tnt")
	public static float explosive_multiplier_damage = 0.1f;

    /**
     * Mirrors the explosive knockback triple above with separate fields, so tuning TNT knockback
     * leaves fireballs unchanged. The defaults are identical: 1.65 for y, 1.3 for xz and 0 added.
     */
    @ConfigComment(lines={
            "Increasing this value will increase how far the player will get pushed away from a fireball",
            "It works by multiplying the velocity at the given axis with the value configured below",
            "You may configure the knockback for the xz-axis and the y-axis",
            "0 = No knockback | 1 = Default | 2 = Knockback 2x greater | 3.5 = Knockback 3.5x greater | ..."
    })
    public static float fireball_multiplier_knockback_y = 1.65f;

    @ConfigComment
    public static float fireball_multiplier_knockback_xz = 1.3f;

    @ConfigComment(lines = {
            "This amount is being added to the velocity at the y axis before it is being multiplied with the values above",
            "0 is the default vanilla value",
    })
    public static float fireball_add_knockback_y = 0;

    @ConfigComment(lines="Increasing this value will increase the amount of the damage players will take from a fireball")
	public static float fireball_multiplier_damage = 0.1f;

	@ConfigComment(lines="Configure whether or not the fireball shall fly straight")
	public static boolean fireball_fly_straight = true;

	/**
	 * A double. The description reports errors at values that are too low without giving a bound.
	 * The default of 1.6 sits above the 1.0 it names as standard.
	 */
	@ConfigComment(lines={
			"This config defines the fly speed of a fireball",
			"Setting this config too low can cause an error. Default is 1.0"})
	public static double fireball_fly_speed = 1.6;
	
	/**
	 * The fireball's explosion size as a float. For scale, vanilla TNT explodes with power 4.
	 */
	@ConfigComment(lines="The yield/size of the explosion that the fireball will cause")
	public static float fireball_yield = 3.5f;

	@ConfigComment(lines="If enabled, the person throwing a fireball will take knockback from that fireball")
	public static boolean fireball_jumping_enabled = true;

    /**
     * In the [D][O] X layout from the description, a ray from the explosion toward [D] passes
     * through the blast-proof [O]. With this on, [D] is spared, and that per-block ray test is the
     * extra cost the description warns about.
     */
    @ConfigComment(lines={
            "Affects configs: explosion-blocks-blacklist, tnt-canbreakblocks-breakby-player",
            "Setting this to true will allow only affected blocks to be destroyed by explosions, and not blocks covered by blast-proof blocks",
            "Illustration: [D][O]  X",
            "X is the explosion, [D] is a regular block and [O] is blast-proof. There is a chance [D] will be destroyed when this config set to false",
            "This config requires additional complex math and may cause lag"
    })
    public static boolean explosion_raycheck = true;
	
	
	/* Death */
	@ConfigSection(title="DEATH")
	
	@ConfigComment(lines="If this config is enabled, particles will be created at the location a player dies")
	public static boolean particles_ondeath = true;

	@ConfigComment(lines="Tries to not to display the \"You died!\" screen when enabled")
	public static boolean death_skipscreen = true;
	
	/**
	 * Only takes effect together with death_skipscreen, on 1.15 or newer. With both on, the player
	 * respawns immediately instead of seeing the screen for half a second.
	 */
	@ConfigComment(lines={
			"When disabled: Will show it for half a second",
			"When enabled: Player will respawn immediately",
			"This feature is only available for 1.15 or newer",
			"The config \"config-skipscreen\" has to be enabled for it to work"})
	public static boolean death_skipscreen_advanced = true;
	
	@ConfigComment(lines="Players will enter the spectator mode for a short time when they die")
	public static boolean death_spectate_enabled = true;
	
	@ConfigComment(lines="Wether or not players should stay where they are when they die to spectate, or go to the spectator spawn point")
	public static boolean death_spectate_at_death_location = true;
	
	/**
	 * Seconds as an int. With 5, a dead player spectates for 100 ticks before respawning.
	 * death_spectate_at_death_location chooses between staying at the death spot and going to the
	 * spectator spawn.
	 */
	@ConfigComment(lines={
			"Addition to the \"death-spectate-enabled\" config:",
			"Configure how long the player shall stay as a spectator"})
	public static int death_spectate_time = 5;
	
	@ConfigComment(lines="Will display the \"respawn in\" message as a title and not above the hotbar")
	public static boolean death_spectate_respawnmsg_astitle = true;
	
	@ConfigComment(lines="When enabled: Players will instantly die when they touch water")
	public static boolean diein_water = false;
	
	/**
	 * The height of about -70 comes from the description. This boolean only toggles the behaviour,
	 * and the height itself is not configured in this class.
	 */
	@ConfigComment(lines="When enabled: Players will instantly die when they reach a y level of about -70")
	public static boolean diein_void = false;
    
	@ConfigComment(lines={
			"When enabled: Players will instantly die when they touch the lower bottom of an arena",
			"Will use y=0 as the lower part of the arena when the type of it is world"})
	public static boolean diein_border_bottom = false;

	@ConfigComment(lines={
			"No items and exp will be dropped in case a player dies during a match",
			"Note: This config has no effect in case \"drop-only-itemspawner\" is active"
	})
	public static boolean no_drops = true;
	
	/**
	 * Outranks no_drops. With both true, as by default, players drop their spawner items and
	 * experience, and no_drops has no effect. Only with this false does no_drops remove all drops.
	 */
	@ConfigComment(lines={
			"Players will only drop the spawner items that they were previously carrying",
			"Experience will be dropped as well, in case he has any",
			"This config has a greater priority than the \"no-drops\" config"
	})
	public static boolean drop_only_itemspawner = true;

    @ConfigComment(lines={
            "Killers will automatically pick up the drops of their victims when enabled",
    })
    public static boolean drops_killer_auto_pickup = false;

	
	/* Death message */
    @ConfigSection(title="DEATH MESSAGE")

	@ConfigComment(lines="It'll completely remove the deathmessage. Any other 'deathmessage-*' won't have any affect if enabled!")
	public static boolean deathmessage_remove = false;
	
	@ConfigComment(lines="If this config is enabled, death-messages by playing players won't be visible for players who aren't playing")
	public static boolean deathmessage_private = true;

	@ConfigComment(lines="If this config is enabled, death-messages will be changed")
	public static boolean deathmessage_custom_enabled = true;

	/**
	 * Each death cause has its own list of %DeathMessage_*% message keys with aqua prepended.
	 * Several entries give alternative texts for the same cause: the killed list has three, and
	 * the default list has one. Every list here is a resizable ArrayList.
	 */
	@ConfigComment(lines={
			"How the custom deathmessages has to look like",
			"Placeholder: {player}, {killer}, {team}, {teamcolor}, {killerteam}, {killerteamcolor}, {heartpercent} (0-100), {heartvisibleamount} (0-10), {heartamount} (0-20)"})
	public static List<String> deathmessage_custom_killed = new ArrayList<>(Arrays.asList(
			ChatColor.AQUA + "%DeathMessage_Killed_1%",
			ChatColor.AQUA + "%DeathMessage_Killed_2%",
			ChatColor.AQUA + "%DeathMessage_Killed_3%"));

	/**
	 * The void, explosion, fall and fire lists accept only {player}, {team} and {teamcolor}, per
	 * the description, since no killer placeholders are listed for them.
	 */
	@ConfigComment(lines="Placeholder for any of these: {player}, {team}, {teamcolor}")
	public static List<String> deathmessage_custom_void = new ArrayList<>(Arrays.asList(
			ChatColor.AQUA + "%DeathMessage_Void_1%",
			ChatColor.AQUA + "%DeathMessage_Void_2%"
	));
    
	@ConfigComment
	public static List<String> deathmessage_custom_explosion = new ArrayList<>(Arrays.asList(
			ChatColor.AQUA + "%DeathMessage_Explosion_1%",
			ChatColor.AQUA + "%DeathMessage_Explosion_2%"
	));
	
	@ConfigComment
	public static List<String> deathmessage_custom_fall = new ArrayList<>(Arrays.asList(
			ChatColor.AQUA + "%DeathMessage_Fall_1%",
			ChatColor.AQUA + "%DeathMessage_Fall_2%"
	));

	@ConfigComment
	public static List<String> deathmessage_custom_fire = new ArrayList<>(Arrays.asList(
			ChatColor.AQUA + "%DeathMessage_Fire_1%",
			ChatColor.AQUA + "%DeathMessage_Fire_2%"));
    
	/**
	 * A resizable ArrayList copied from a singletonList. Unlike
	 * lobby_team_onchange_wearcloth_materials, it accepts extra lines at runtime.
	 */
	@ConfigComment
	public static List<String> deathmessage_custom_default = new ArrayList<>(Collections.singletonList(
			ChatColor.AQUA + "%DeathMessage_Default_1%"
	));
	
	
	/* Prize */
    @ConfigSection(title="PRIZE")

	@ConfigComment(lines="If this config is enabled prizes will be given to the winners & losers")
	public static boolean prize_enabled = false;

	/**
	 * Command templates with {name} and {uuid}. The default text gives a winner 15 and a loser 5
	 * through an economy command. Both lists are immutable singletonLists, so several commands
	 * need a new list.
	 */
	@ConfigComment(lines={
			"The command that'll be executed for every player who wins a round",
			"Uses also vault to identify if he earned money and will send him a message with the amount",
			"Arguments: {name}, {uuid}"},
			editable=false)
	public static List<String> prize_commands = Collections.singletonList("eco give {name} 15");

	@ConfigComment(lines={
			"The command that'll be executed for every player who loses a round",
			"Arguments: {name}, {uuid}"},
			editable=false)
	public static List<String> prize_loser_commands = Collections.singletonList("eco give {name} 5");
	
	
	/* Performance */
	@ConfigSection(title="PERFORMANCE")
	
	@ConfigComment(lines={
			"This config essentially allows you to regulate how often you want stuff to get updated",
			"Options:",
			" - Very_Low: Animations will look worse but performance will be better",
			" - Low",
			" - Normal: Looking good and not having to sacrifice too much performance",
			" - High",
			" - Ultra: Animations will look great but might decrease performance",
			"",
			"Things it's affecting:",
			" - Animation fluency of itemspawner holograms",
			" - Time until the auto-merging system kicks in",
			" - Animation fluency of expbar in lobby",
			" - Period time until border gets updated/displayed",
			" - Period time until upgraded effects get updated",
	})
	public static PerformanceLevel performance = PerformanceLevel.defaultLevel;

	/**
	 * A percentage of one server tick. A tick lasts 50 milliseconds at 20 ticks per second, so 15
	 * allots 7.5 ms per tick to regeneration, and 100 would fill the whole 50 ms.
	 */
	@ConfigComment(lines={
	        "Change the regeneration speed of an arena",
            "Only works for arenas who have region as the regeneration type",
            "The value basically defines the percentage of a tick that'll be used to process it",
            "100% will consume the whole tick and by that cause lags. 1% won't cause any lag, but it'll take way longer for it to finish"
    })
	public static double regeneration_speed_percentage = 15;

	/**
	 * With 2, a third arena that starts regenerating waits in the queue until one of the two
	 * running jobs finishes.
	 */
	@ConfigComment(lines={
            "How many arenas can get regenerated at the same time",
            "The arena is getting added to a queue when the configured amount gets reached"
    })
    public static int regeneration_amount_at_the_same_time = 2;

    @ConfigComment(lines={
            "[BETA] Use a more optimized regenerator for region arenas",
            "With this, we have noticed an ~40x improvement in the regeneration speed for larger arenas"
    })
    public static boolean regeneration_region_efficient_beta = false;

    @ConfigComment(lines={
            "Also store and regenerate biomes for region arenas (1.15+ only)",
            "!! Regeneration time increases by 30 times with this enabled!",
            "Note that you must save the blocks again after you enabled this (/mbedwars arena saveblocks <arena>)",
            "You may use \"/mbedwars arena saveblocks *\" (keep the star) to execute this automatically for all of your arenas",
            "Also note that you must save the blocks again after you disabled this, otherwise you won't notice a difference for the arenas with biomes included"
    })
    public static boolean regeneration_region_store_biomes = false;

    @ConfigComment(lines={
            "Will store & regenerate worlds using the SlimeWorldManager when enabled.",
            "SlimeWorldManager does not have to be faster than our format. You might want to test between region, world and swm and check what fits you the best.",
            "Only works for arenas whose type is \"world\". You can check whether or not an arena is using the format using \"/bw arena info <arena name>\".",
            "Make sure that the world is already loaded by SWM, otherwise the plugin will keep it in our format.",
            "Furthermore, disabling SlimeWorldManager causes arenas that currently are in use of the format to break.",
            "To migrate to or from the format use \"/bw arena saveblocks <arena name>\". Make sure that your arena is clean, you might want to run \"/bw arena regenerate <arena name>\" beforehand."
    })
    public static boolean slimeworldmanager_enabled = true;

	
	/* Timers */
    @ConfigSection(title="INGAME/ROUND TIMER")

	@ConfigComment(lines="If this config is enabled then an arena will automatically stop after a countdown has stopped")
	public static boolean timer_enabled = true;

	/**
	 * 1800 seconds is 30 minutes of play before the arena stops on its own, while timer_enabled is
	 * true.
	 */
	@ConfigComment(lines="The amount of time until an arena will end by itself (in seconds)")
	public static int timer = 1800;
	
	
	/* Spectator */
    @ConfigSection(title="SPECTATING")

	@ConfigComment(lines="If this config is enabled, people who aren't playing can spectate a running game")
	public static boolean spectating = true;

	@ConfigComment(lines="If this config is enabled, players who join as spectator will get the message specified in the messages-file as 'Spectator_HowToQuit'")
	public static boolean spectator_joinmessage = true;

	@ConfigComment(lines="Dead players will automatically enter the spectator mode if this config is enabled")
	public static boolean spectator_autojoin = true;

	/**
	 * Five options labelled 1 to 5 whose speeds step by 0.5, from 1 to 3. The label and the speed
	 * are separate constructor arguments, so the number shown need not equal the speed applied.
	 */
	@ConfigComment(lines={
			"The types of speed that the player can choose with the ChangeSpeed item",
			"Each type should be build like this: <name>:<speed>",
			"The default speed is 1, the max value is 10"
	})
	public static List<ChangeSpeedItemHandler.SpeedOption> spectator_changespeed_types = new ArrayList<>(Arrays.asList(
			new ChangeSpeedItemHandler.SpeedOption(ChatColor.DARK_GREEN + "1", 1),
			new ChangeSpeedItemHandler.SpeedOption(ChatColor.GREEN + "2", 1.5f),
			new ChangeSpeedItemHandler.SpeedOption(ChatColor.GOLD + "3", 2),
			new ChangeSpeedItemHandler.SpeedOption(ChatColor.RED + "4", 2.5f),
			new ChangeSpeedItemHandler.SpeedOption(ChatColor.DARK_RED + "5", 3)
	));

	@ConfigComment(lines="If spectators should have the night vision effect")
	public static boolean spectator_nightvision = false;

	
	/* Special items */
    @ConfigSection(title="SPECIAL ITEMS")

	@ConfigComment(lines={
			"If this config is enabled, players won't be able to buy special items, unless they're allowed to buy them.",
			"The permission for each special item is: mbedwars.specialitem.<special item id>",
			"List of IDs: https://docs.example/mbww3"})
	public static boolean specialitem_requiredpermission = false;

	/**
	 * Each special item gets its own ItemStack default. Most come from ItemBuilder.create with an
	 * ItemType, but the rescue platform item is a plain ItemStack of SLIME_BLOCK. This description
	 * covers this item field and the nine after it.
	 */
	@ConfigComment(lines="The material of the item for each special item")
	public static ItemStack teleporter_item = ItemBuilder.create(ItemType.GUNPOWDER);

	@ConfigComment
	public static ItemStack minishop_item = ItemBuilder.create(ItemType.VILLAGER_SPAWN_EGG);

	/**
	 * The same material also backs rescueplatform_material further down, but the two fields are
	 * set separately, so changing one does not change the other.
	 */
	@ConfigComment
	public static ItemStack rescueplatform_item = new ItemStack(Material.SLIME_BLOCK);

	@ConfigComment
	public static ItemStack tntsheep_item = ItemBuilder.create(ItemType.SHEEP_SPAWN_EGG);

    @ConfigComment
    public static ItemStack magneticshoes_item = ItemBuilder.create(ItemType.CHAINMAIL_BOOTS);

    @ConfigComment
    public static ItemStack trap_item = ItemBuilder.create(ItemType.STONE_PRESSURE_PLATE);

    @ConfigComment
    public static ItemStack bridge_item = ItemBuilder.create(ItemType.BLUE_DYE);

    @ConfigComment
    public static ItemStack guarddog_item = ItemBuilder.create(ItemType.WOLF_SPAWN_EGG);

    @ConfigComment
    public static ItemStack fireball_item = ItemBuilder.create(ItemType.FIRE_CHARGE);

    @ConfigComment
    public static ItemStack magic_milk_item = ItemBuilder.create(ItemType.MILK_BUCKET);

	@ConfigComment(lines="If this config is enabled, players will have to wait a few seconds until they will be teleported")
	public static boolean teleporter_countdown_enabled = true;

	/**
	 * Whole seconds. 5 means 100 ticks of waiting, and it applies only while
	 * teleporter_countdown_enabled is true.
	 */
	@ConfigComment(lines="The time the player will have to wait until he will be teleported (in seconds)")
	public static int teleporter_countdown = 5;

	@ConfigComment(lines="The speed of the MiniShop")
	public static double minishop_speed = 0.2d;

	@ConfigComment(lines="The width of the rescue platform")
	public static int rescueplatform_width = 2;

	@ConfigComment(lines="The material that will be placed when using the rescue platform")
	public static PersistentBlockData rescueplatform_material = PersistentBlockData.fromMaterial(Material.SLIME_BLOCK);

	@ConfigComment(lines="If players should take damage when landing on the rescue platform")
	public static boolean rescueplatform_nodamage = true;

	@ConfigComment(lines="If the rescue platform should get destroyed automatically after a specified time")
	public static boolean rescueplatform_autobreak_enabled = false;

	/**
	 * Seconds before the platform breaks on its own, 10 by default. Only used while
	 * rescueplatform_autobreak_enabled is true.
	 */
	@ConfigComment(lines="The time in seconds when the rescue platform should get destroyed")
	public static int rescueplatform_autobreak_time = 10;

    /**
     * A negative offset puts the platform below the player: at y 70 with -2, it spawns at y 68.
     */
    @ConfigComment(lines={
            "The difference in the y-coordinate between the player and the spawning rescue platform",
            "It's recommended to have it at least at -2, otherwise it's likely that the player won't reach it"
    })
    public static int rescueplatform_y_difference = -2;

	@ConfigComment(lines="The speed of the TNT Sheep")
	public static double tntsheep_speed = 0.33d;
	
	@ConfigComment(lines="Adjusts the damage dealt by a TNT Sheep")
	public static float tntsheep_damage_multiplier = 1f;

	/**
	 * A float in seconds, 5 by default or 100 ticks. That is two seconds longer than the
	 * placed-TNT fuse in tnt_fuse_time.
	 */
	@ConfigComment(lines={"The time in seconds until the TNT on the TNT sheep explodes",
			"It's not recommended to modify the value too much as it might break the animation"})
	public static float tntsheep_fuse_time = 5f;

	@ConfigComment(lines="The maximum length of the bridge")
	public static int bridge_maxlength = 16;

	@ConfigComment(lines={"Whether or not the player actually needs \"bridge-material\" in his inventory to build a bridge",
			"Setting this to false will also cause them to not be taken from the inventory"})
	public static boolean bridge_needsmaterials = true;

	/**
	 * Built differently from the other block-data defaults: an ItemStack is created for
	 * WHITE_TERRACOTTA and its getType() material is wrapped. signblock_material instead uses
	 * ItemType.WHITE_TERRACOTTA.getMaterial() directly. While bridge_needsmaterials is on, this
	 * one block is both placed and taken from the inventory.
	 */
	@ConfigComment(lines={"The material that will be placed",
			"It'll also take this block from the players' inventory when \"bridge-needsmaterials\" is enabled"})
	public static PersistentBlockData bridge_material = PersistentBlockData.fromMaterial(ItemBuilder.create(ItemType.WHITE_TERRACOTTA).getType());

	/**
	 * A double, so fractional delays are possible. 0 means no wait, per the description.
	 */
	@ConfigComment(lines="The time a player has to wait until he can use the tracker again (0 = instantly)")
	public static double tracker_delay = 10D;

    /**
     * SLOW for 160 ticks with amplifier 2 is eight seconds of Slowness III, and BLINDNESS for 80
     * ticks with amplifier 1 is four seconds of Blindness II, since amplifiers are zero-based.
     * Arrays.asList makes the list fixed-size.
     */
    @ConfigComment(lines = {
            "Specify here which potion effects the player shall gain after stepping on an enemy trap",
            "Usage: <potion effect name>:<duration in ticks (20 ticks = 1 sec):<level>",
    })
    public static List<PotionEffect> effects_given_on_trap_trigger = Arrays.asList(
            new PotionEffect(PotionEffectType.SLOW, 160, 2),
            new PotionEffect(PotionEffectType.BLINDNESS, 80, 1)
    );

    @ConfigComment(lines = "Wether traps are resistant to explosions or not")
    public static boolean traps_resistant_to_explosions = false;

    /**
     * The EntityType field accepts any entity type, not only WOLF.
     */
    @ConfigComment(lines = {
            "The entitytype of the guarddog",
            "Full list of types: https://hub.spigotmc.org/javadocs/spigot/org/bukkit/entity/EntityType.html",
    })
    public static EntityType guarddog_type = EntityType.WOLF;

    /**
     * Health in half-hearts as Minecraft counts it, so 20 equals ten hearts.
     */
    @ConfigComment(lines = "The amount of health with which the guarddog will spawn")
    public static int guarddog_health = 20;

    @ConfigComment(lines = "If this is true, guard dogs will remain around it's team's bed to fight off enemies")
    public static boolean guarddog_stay_at_base = true;

    @ConfigComment(lines = "If this is true, guard dogs won't take damage from teammates")
    public static boolean guarddog_prevent_team_damage = true;

    /**
     * A double multiplier: 1 leaves guard dog damage as it is, and 0.5 would halve it.
     */
    @ConfigComment(lines = "Can be used to increase, or decrease the damage dealt by guard dogs")
    public static double guarddog_damage_multiplier = 1D;

    /**
     * In seconds. -1 is the no-expiry value from the description, while 60 would end the dog a
     * minute after it spawns.
     */
    @ConfigComment(lines = "How many seconds a guard dog will live for. Set to -1 to make them live forever (until killed by a player).")
    public static int guarddog_alive_duration = -1;

    @ConfigComment(lines = {
            "The text displayed over a guard dog's head when a player looks at them",
            "Placeholders: {team-color} {team} {seconds-lived} {seconds-left}",
    })
    public static String guarddog_display_name = "";

    /**
     * A long, unlike the int durations elsewhere in this class.
     */
    @ConfigComment(lines = "Set how long magic milk lasts")
    public static long magic_milk_duration = 25L;
		
	
	/* GUIs */
	@ConfigSection(title="GUIS")
	
	@ConfigComment(lines={
			"The material of each team in the select team gui"})
	public static ItemStack gui_selectteam_teammaterial = ItemBuilder.create(ItemType.WHITE_WOOL);

	/**
	 * An empty resizable list by default, unlike eachteam_sortation, which lists eight teams.
	 */
	@ConfigComment(lines={"The order in which teams will display on the team select GUI"})
	public static List<Team> gui_selectteam_sortation = new ArrayList<>();
	
	/**
	 * {eachplayer} is a line placeholder. The line holding it expands into one line per member
	 * using gui_selectteam_teammaterial_lore_eachplayer, so a team of three turns the two default
	 * lines into a header plus three name lines. Teams without members use the _empty list
	 * instead.
	 */
	@ConfigComment(lines={
			"The lore lines of each team material in the select team gui",
			"Placeholders: {eachplayer}, {players}, {allplayers}, {maxplayers}, {teams}, {maxplayersperteam}"})
	public static List<String> gui_selectteam_teammaterial_lore = Arrays.asList(
			ChatColor.GRAY + "%Members%:",
			"{eachplayer}");

	@ConfigComment(lines={
			"Same as the \"gui-selectteam-teammaterial-lore\" config, only that this one is being disabled when there are no members in the team"})
	public static List<String> gui_selectteam_teammaterial_lore_empty = Arrays.asList(
			ChatColor.GRAY + "%No_Members%");
	
	@ConfigComment(lines={
			"The {eachplayer} placeholder for the config gui-selectteam-teammaterial-lore",
			"Adds new lines between the original line that included the {eachplayer} placeholder for each member of the team",
			"Placeholders: {name}"})
	public static String gui_selectteam_teammaterial_lore_eachplayer = ChatColor.GRAY + "- " + ChatColor.WHITE + "{name}";
	
	/**
	 * AIR as the background, so empty slots show nothing. The achievements and spectator teleport
	 * GUIs below use the same default.
	 */
	@ConfigComment(lines="The background material in the select team gui")
	public static ItemStack gui_selectteam_backgroundmaterial = ItemBuilder.create(ItemType.AIR);

	@ConfigComment(lines="If the select team gui should be centered")
	public static boolean gui_selectteam_centered = true;

	/**
	 * Unearned items show only the name and hide the description behind question marks. Earned
	 * items add the description and {earn-date}, separated by a blank line. Both lists come from
	 * Arrays.asList and are fixed-size.
	 */
	@ConfigComment(lines={
			"The text that will be used for the items within the achievements GUI, varying between if the achievements has been earned or not",
			"Available placeholders: {name}, {description}, {earn-date}"})
	public static List<String> gui_achievements_text_unearned = Arrays.asList(
			"&c{name}",
			" &7&l????"
	);

	@ConfigComment
	public static List<String> gui_achievements_text_earned = Arrays.asList(
			"&a{name}",
			" &f{description}",
			"",
			"&7&o{earn-date}"
	);
	
	/**
	 * Gray dye for unearned and lime dye for earned achievements. Each is a separate ItemStack, so
	 * changing one stack object leaves the other untouched.
	 */
	@ConfigComment(lines={
			"The materials that will be used in the achievements GUI, varying between if the achievements has been earned or not"})
	public static ItemStack gui_achievements_material_unearned = ItemBuilder.create(ItemType.GRAY_DYE);

	@ConfigComment
	public static ItemStack gui_achievements_material_earned = ItemBuilder.create(ItemType.LIME_DYE);

	@ConfigComment(lines="The background material in the achievements gui")
	public static ItemStack gui_achievements_backgroundmaterial = ItemBuilder.create(ItemType.AIR);

	@ConfigComment(lines="If the achievements gui should be centered")
	public static boolean gui_achievements_centered = false;

	@ConfigComment(lines="The background material in the spectator teleport gui")
	public static ItemStack gui_spectatortp_backgroundmaterial = ItemBuilder.create(ItemType.AIR);

	@ConfigComment(lines="If the spectator teleport gui should be centered")
	public static boolean gui_spectatortp_centered = false;
	
	
	/* Custom motd */
	@ConfigSection(title="CUSTOM MOTD")
	
	@ConfigComment(lines="If this config is enabled, this plugin will change the motd")
	public static boolean motd_enabled = false;

	@ConfigComment(lines={
			"Type in here the name of your arena to make more multiple placeholders possible"}, editable=false)
	public static String motd_arena = "";

	/**
	 * motd_line1 and motd_line2 form the two lines of the server list message. Per the
	 * description, the placeholders resolve from the arena named in motd_arena.
	 */
	@ConfigComment(lines={
			"How the motd has to look like (motd-enabled has to be true)",
			"Placeholders: {arena}, {players}, {maxplayers}, {status}, {statusname}"})
	public static String motd_line1 = ChatColor.AQUA + "Bedwars " + ChatColor.DARK_AQUA + "{arena} {status}";

	@ConfigComment()
	public static String motd_line2 = "{players}/{maxplayers}";
	
	
	/* Sign */
	@ConfigSection(title="SIGN")
	
	@ConfigComment(lines="Configurations for the antispam at a sign you can create with \"/bw spawn joinarenasign <arena>\"")
	public static boolean sign_antispam_enabled = true;

	/**
	 * The antispam delay as a double, 1 by default. Only consulted while sign_antispam_enabled is
	 * true.
	 */
	@ConfigComment()
	public static double sign_antispam_delay = 1;

	@ConfigComment(lines={
			"The text of the lines by the sign you can create with \"/bw spawn joinarenasign <arena>\"",
			"Placeholders: {arena}, {status}, {players}, {maxplayers}, {teams}, {teamsize}"})
	public static String sign_line1 = ChatColor.BLUE + "{arena}";

	@ConfigComment()
	public static String sign_line2 = ChatColor.GRAY + "------------------";

	@ConfigComment()
	public static String sign_line3 = "{status}";

	@ConfigComment()
	public static String sign_line4 = ChatColor.YELLOW + "{players}" + ChatColor.GRAY + " / " + ChatColor.YELLOW + "{maxplayers}";

	@ConfigComment(lines="A block will be placed under each sign with the material of 'signblock-material' and the color of 'signblock-color-*' if this config is enabled")
	public static boolean signblock_enabled = false;

	@ConfigComment(lines="The material of the block")
	public static PersistentBlockData signblock_material = PersistentBlockData.fromMaterial(ItemType.WHITE_TERRACOTTA.getMaterial());
    
	/**
	 * Each arena state has its own DyeColor for the block under the sign. Stopped and reseting
	 * both default to RED, so those two states look alike until one is changed.
	 */
	@ConfigComment(lines="The color of the block at the specific states")
	public static DyeColor signblock_color_stopped = DyeColor.RED;

	@ConfigComment()
	public static DyeColor signblock_color_lobby = DyeColor.YELLOW;

	@ConfigComment()
	public static DyeColor signblock_color_running = DyeColor.ORANGE;

	@ConfigComment()
	public static DyeColor signblock_color_reseting = DyeColor.RED;

	/**
	 * Unlike most strings in this class, these four pass through translateAlternateColorCodes at
	 * class load. The stored defaults therefore already hold section-sign colour codes in place of
	 * the & codes written in source.
	 */
	@ConfigComment(lines={
			"The text of the lines of the stats sign which you can create with \"/bw spawn rankingsign <place>\"",
			"Placeholders: {player}, {rank}, {kd}, {wl}, {winstreak}, {wins}, {loses}, {kills}, {deaths}, {bedsdestroyed}, {roundsplayed}, {playtime}, {finalkills}"})
	public static String statssign_line1 = ChatColor.translateAlternateColorCodes('&', "&8&m--&r &8#{rank} &8&m--");

	@ConfigComment()
	public static String statssign_line2 = ChatColor.translateAlternateColorCodes('&', "&l{player}");

	@ConfigComment()
	public static String statssign_line3 = ChatColor.translateAlternateColorCodes('&', "&c&l{wl}");

	@ConfigComment()
	public static String statssign_line4 = ChatColor.translateAlternateColorCodes('&', "W/L");
	
	
	/* Scoreboard */
	@ConfigSection(title="SCOREBOARD")
	
	@ConfigComment(lines="If this config is disabled, players aren't getting a scoreboard (black box at the right from their screen)")
	public static boolean scoreboard_enabled = true;
	
	/**
	 * Three variants keyed to team state. The alive and dead variants share the same escaped
	 * glyph, in red and gray. The bed-gone variant shows {playersremaining} in red, for example 2
	 * when two players are left.
	 */
	@ConfigComment(lines={
			"The look of the heart on the scoreboard during different team states",
			"The placeholder is available as {heart} in the eachteam line of the scoreboard",
			"Placeholders: {playersremaining}"})
	public static String scoreboard_heart_alive = ChatColor.RED + "\u2764";

	@ConfigComment
	public static String scoreboard_heart_bed_gone = ChatColor.RED + "{playersremaining}";

	@ConfigComment
	public static String scoreboard_heart_dead = ChatColor.GRAY + "\u2764";

    /**
     * Stored with a raw &7 colour code, not a translated one, so colour translation is left to the
     * place where the placeholder is inserted.
     */
    @ConfigComment(lines={
            "This placeholder is available as {team-indicator} in the eachtime line of the scoreboard. ",
            "Can be used to indicate the players team",
    })
    public static String scoreboard_team_indicator_placeholder = "&7You";

	@ConfigComment(lines={
            "Whether the ingame scoreboard should display empty teams or not",
    })
    public static boolean scoreboard_ingame_display_emptyteams = false;

	/**
	 * Arrays.asList of eight teams, so reordering in place with set works, but adding a ninth team
	 * needs a new list.
	 */
	@ConfigComment(lines={
			"The order in which teams will display on the scoreboard"})
	public static List<Team> eachteam_sortation = Arrays.asList(
			Team.RED,
			Team.BLUE,
			Team.LIGHT_GREEN,
			Team.YELLOW,
			Team.CYAN,
			Team.WHITE,
			Team.PINK,
			Team.GRAY
	);
	
	
	/* Chat */
	@ConfigSection(title="CHAT")
	
	@ConfigComment(lines={
			"If this config is enabled, every title-message will be sent to the player in the chat",
			"Read more about titles right here: http://minecraft.gamepedia.com/Commands#title"})
	public static boolean title_inchat = false;

    /**
     * Bukkit calls listeners from LOWEST to MONITOR. At HIGH, this listener sees the chat event
     * after handlers at LOWEST through NORMAL, and handlers at HIGHEST can still change what it
     * did.
     */
    @ConfigComment(lines = {
            "Bukkit plugins listen to so called \"events\". The order of each plugin is determined by priorities.",
            "This config changes the priority in which the plugin listens to the chat event.",
            "You may choose between the priorities: LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR (not recommended)",
            "LOWEST gets called first, MONITOR the last.",
            "If you aren't having any conflicts with other plugin (because your e.g. not using a chat plugin), then you should leave this config as it is."
    })
    public static EventPriority chat_event_listener_priority = EventPriority.HIGH;

	@ConfigComment(lines={
			"If this config is enabled, player will have to write <teamchat-public-prefix> to write with other teams",
			"The chat prefix will get disabled if there is only one person on the team"})
	public static boolean teamchat_enabled = true;

	@ConfigComment(lines={
			"What prefix players have to write before their message to chat with other teams",
			"Examples:",
			"Hello mates - only visible for team mates",
			"@hello others! - visible for everyone"})
	public static String teamchat_public_prefix = "@";

	/**
	 * Where this marker appears depends on customchatmessage_enabled. When true it is inserted at
	 * {public-prefix}; otherwise it is appended to the message.
	 */
	@ConfigComment(lines={
			"The prefix that will be added to the message to make the people know that he's writing globally",
			"With \"customchatmessage-enabled\" set to true: Replaces {public-prefix} placeholder with this one (allowing you to add it anywhere in the message)",
			"It being set to false: Adds this behind the message written"})
	public static String teamchat_public_prefix_msg = ChatColor.GRAY + "[ALL] ";

	@ConfigComment(lines={
			"Whenever a player sends a message, the plugin is going to hint them once every few days on how write globally",
			"The messages that will get send are \"TeamChat_Enabled_Hint\" and \"TeamChat_Disabled_Solo_Hint\" (found in the messages file)"})
	public static boolean teamchat_hint_enabled = true;
    
	@ConfigComment(lines={
			"If this config is enabled, chat-messages are getting changed as specified at customchatmessage-message"})
	public static boolean customchatmessage_enabled = false;
    
	/**
	 * With the default template, a global message shows the [ALL] marker first, then the team name
	 * in its colour between gray brackets, then the original chat line in white.
	 */
	@ConfigComment(lines={
			"Change the chat-messages (customchatmessage-enabled has to be enabled for this)",
			"You may use PlaceholderAPI placeholders as well. Note that not all may work due to the chat being an async operation.",
			"We'd recommend to just use the following placeholders:",
			" - {teamcolor} - The color code of the player's team",
			" - {public-prefix} - The value of \"teamchat-public-prefix-msg\" if he wrote globally or empty",
			" - {team} - The name of the player's team",
			" - {team-initials} - The initials of the player's team",
			" - {chat} - Whatever would have been shown before MBedwars would change it (Contains everything, such as the player's name, the message, etc.)",
			" - {essentialsgroupmanager} - Players group (Requires EssentialsGroupManager)",
			" - {name} - The display name of the player",
			" - {message} - The message that has been written"
	})
	public static String customchatmessage_message = "{public-prefix}&7[{teamcolor}{team}&7] &f{chat}";

    /**
     * Fallbacks for players without a team: "/" for {team} and red for {teamcolor}. The default
     * template therefore shows a red slash inside gray brackets for them.
     */
    @ConfigComment(lines={
            "What should be used for the {team} placeholder if the player isn't in a team",
    })
    public static String customchatmessage_message_placeholder_team_none = "/";

    /**
     * Concatenating with the empty string turns ChatColor.RED into its String form, which the
     * String field type requires.
     */
    @ConfigComment(lines={
            "What should be used for the {teamcolor} placeholder if the player isn't in a team",
    })
    public static String customchatmessage_message_placeholder_teamcolor_none = "" + ChatColor.RED;

    @ConfigComment(lines={
			"If this config is enabled, custom-chat-messages are only getting changed for playing players"})
	public static boolean customchatmessage_onlyfor_players = true;

	/**
	 * Applies even while customchatmessage_enabled is false, so spectator formatting is switched
	 * separately from player formatting.
	 */
	@ConfigComment(lines={
			"If this config is enabled, chat-messages by an spectator are getting changed as specified at customchatmessage-message",
			"Affects even without \"customchatmessage-enabled\" being enabled"})
	public static boolean customchatmessage_spectator_enabled = true;

	@ConfigComment(lines={
			"If this config is disabled, chat-messages by an spectator will only be visible for other spectators"})
	public static boolean customchatmessage_spectator_public = false;

	@ConfigComment(lines={
			"Change the chat-messages by a spectator (customchatmessage-spectator-enabled has to be enabled for this)",
			"You may use PlaceholderAPI placeholders as well. Note that not all may work due to the chat being an async operation.",
			"We'd recommend to just use the following placeholders:",
			" - {chat} - Whatever would have been shown before MBedwars would change it (Contains everything, such as the player's name, the message, etc.)",
			" - {essentialsgroupmanager} - Players group (Requires EssentialsGroupManager)",
			" - {name} - The display name of the player",
			" - {message} - The message that has been written"
	})
	public static String customchatmessage_spectator_message = "&7<Spectator> &f{chat}";

	/**
	 * chat_others_unvisible hides outsiders from players, and chat_playing_private hides players
	 * from outsiders other than spectators. The two cover opposite directions and can both be on.
	 */
	@ConfigComment(lines={
			"If this config is enabled, messages by players who aren't playing won't be visible for players who are playing"})
	public static boolean chat_others_unvisible = false;

    @ConfigComment(lines={
            "If enabled then messages by playing players will be hidden for players who aren't playing (except spectators) in the same arena"
    })
    public static boolean chat_playing_private = false;
	
	
	/* Entity types */
	@ConfigSection(title="ENTITY TYPE")
	
	@ConfigComment(lines={
			"The name of the dealer you can spawn with \"/bw spawn dealer\" or within \"/bw arena setupgui\"",
			"It's possible to have multiple lines by simply splitting the lines through a \\n",
			"Note that \"/bw reload\" won't have any effect. You must restart your server after a change"})
	public static String dealer_title = ChatColor.YELLOW + "DEALER";

	@ConfigComment
	public static String upgradedealer_title = ChatColor.GOLD + "UPGRADES";

	/**
	 * The GUI titles hold %ItemShop% and %UpgradeShop% message keys with yellow prepended. The
	 * text comes from the language file, and the colour comes from here.
	 */
	@ConfigComment(lines="The title of the GUI when opening it")
	public static String dealer_title_gui = ChatColor.YELLOW + "%ItemShop%";

	@ConfigComment
	public static String upgradedealer_title_gui = ChatColor.YELLOW + "%UpgradeShop%";

	@ConfigComment(lines="Whether or not it should open the shop when you click on a villager that you didn't spawn with \"/bw spawn dealer\"")
	public static boolean villager_interact_openshop = true;

	@ConfigComment(lines={
			"Run a command when you interact a villager that you did not spawn with \"/bw spawn dealer\". Leave it empty to disable",
			"Placeholders: {player}, {playeruuid}, {entityid}"})
	public static String villager_interact_runcommand = "";

	/**
	 * When true, the console runs villager_interact_runcommand. When false, it runs as if the
	 * player typed it, so only then do the player's own permissions apply.
	 */
	@ConfigComment(lines={
			"True: The console will execute 'villager-interact-runcommand'",
			"False: It'll act like if the player wrote the command"})
	public static boolean villager_interact_runcommand_asop = false;
    
	/**
	 * Each entity setting is a Pair of SkinVariant and SkinData. All four default to the villager
	 * variant, and each gets its own new VillagerData instance, so modifying one pair's data
	 * object leaves the others unchanged.
	 */
	@ConfigComment(lines={
			"You can change the hologram types for the dealer, hub and teamselect here.",
			"Wiki entry: https://docs.example/mbww4",
			"You can choose between:",
			" - Villager",
            " - NPC[<UUID from owner of skin>]",
            " - NPC[self]",
            " - ArmorStand{<Parameters>}"
	})
	public static Pair<SkinVariant, SkinData> entitytype_dealer = new Pair<>(SkinVariant.VILLAGER, new VillagerData());

	@ConfigComment()
	public static Pair<SkinVariant, SkinData> entitytype_arenasguistatue = new Pair<>(SkinVariant.VILLAGER, new VillagerData());

	@ConfigComment()
	public static Pair<SkinVariant, SkinData> entitytype_teamselect = new Pair<>(SkinVariant.VILLAGER, new VillagerData());

	@ConfigComment()
	public static Pair<SkinVariant, SkinData> entitytype_upgradedealer = new Pair<>(SkinVariant.VILLAGER, new VillagerData());
	
	
	/* Placeholders */
	@ConfigSection(title="PLACEHOLDERS")
	
	@ConfigComment(lines={
			"Will enable the support for PlaceholderAPI",
			"By this you're able to:",
			" 1. Use other placeholders within MBedwars by adding them e.g. inside message",
			" 2. Use MBedwars placeholders in other plugins that support PAPI",
			"Wiki page and a list of all placeholders: https://docs.example/mbww5"})
	public static boolean placeholderapi_enabled = true;

	@ConfigComment(lines={
			"This string will be used for the provided PAPI placeholders whenever the player is not inside an arena"})
	public static String placeholderapi_not_inside_arena = "/";

	/**
	 * Keys become the suffix of a players-in-mode placeholder, and values are arena-picker
	 * expressions. "all" maps to [], a picker with no conditions, while solos through quads filter
	 * on players_per_team 1 to 4. Filled by a double-brace initializer, like
	 * lobby_countdowntitles.
	 */
	@ConfigComment(lines = {
			"Create custom mode placeholders to how many players are in certain arenas",
			"Example: Config -> 'bigArena: [teams=12]' PAPI Placeholder -> '%mbedwars_players-in-mode-bigArena%'",
			"Read more about arena pickers: https://docs.example/mbww15",
	}, editable = false)
	public static Map<String, String> player_picker_placeholder = new HashMap<String, String>() {{
		put("all", "[]");
		put("solos", "[players_per_team=1]");
		put("doubles", "[players_per_team=2]");
		put("trios", "[players_per_team=3]");
		put("quads", "[players_per_team=4]");
	}};

	/**
	 * MM.dd.yyyy orders month, day and four-digit year, separated by dots.
	 */
	@ConfigComment(lines = {
			"Create custom mode placeholders to how many players are in certain arenas",
			"Example: Config -> 'bigArena: [teams=12]' PAPI Placeholder -> '%mbedwars_players-in-mode-bigArena%'",
			"Read more about arena pickers: https://docs.example/mbww15",
			"The format of the dates which are being used"
	}, editable = false)
	public static String dateformat = "MM.dd.yyyy";

	@ConfigComment(lines= {
			"The value that %mbedwars_playerarena-current-team-color% returns if a player does not have a team"
	})
	public static String placeholderapi_no_team_color = "";

	/**
	 * PublicDisplayNameFormat.fromName needs the exact upper-case name. AUTO prefers a nick and
	 * falls back to the plain player name.
	 */
	@ConfigComment(lines= {
			"How player names should be formatted throughout the plugin",
			"AUTO - Returns the player nick if one exists, otherwise returns the player's name",
			"DISPLAY_NAME - Returns the player's display name",
			"REAL_NAME - Returns the player's unformatted name"
	})
	public static PublicDisplayNameFormat players_public_displayed_name = PublicDisplayNameFormat.AUTO;
    
	@ConfigComment(lines={
			"The ip for the placeholder {ip} in the scoreboard"}, editable=false)
	public static String ip_display = "myserver.com";

	/**
	 * One of three templates is used per team state. The alive template shows a team-coloured
	 * escaped glyph, the bed-gone template the remaining player count (for example 2), and the
	 * dead template an X.
	 */
	@ConfigComment(lines={
			"Allows you to display all of the teams, in the current arena, in a horizontal line.",
			"To use this feature, simply add this placeholder into the ingame scoreboard config file: {teamsleft}",
			"Placeholders: {team}, {teamcolor} {playersremaining}"})
	public static String scoreboard_ingame_teamsleft = "{teamcolor}\u25a3";

	@ConfigComment()
	public static String scoreboard_ingame_teamsleft_bed_gone = "{teamcolor}{playersremaining}";

	@ConfigComment()
	public static String scoreboard_ingame_teamsleft_dead = "{teamcolor}X";
    
    
    /* Dependencies/Plugins */
    
    /* PvPLevels */
    @ConfigSection(title="PLUGIN: PvPLevels")
    
    @ConfigComment(lines={
    		"Enabling this will give players a specified amount of exp if they do something special like breaking a bed",
    		"Requires of course the plugin PvPLevels"
    })
    public static boolean pvplevels_enabled = true;
    
    /**
     * Six experience amounts: win 100, lose 60, bed destroyed 20, kill 5, final kill 7 and killing
     * the last of a team 8. Under these defaults, one bed, two final kills and a win come to 20 +
     * 14 + 100 = 134.
     */
    @ConfigComment(lines="The amount of exp that'll be given for doing an event")
    public static int pvplevels_exp_win = 100;
    
    @ConfigComment
    public static int pvplevels_exp_lose = 60;
    
    @ConfigComment
    public static int pvplevels_exp_beddestroy = 20;
    
    @ConfigComment
    public static int pvplevels_exp_killplayer = 5;

	@ConfigComment
	public static int pvplevels_exp_killplayer_final = 7;

	@ConfigComment
	public static int pvplevels_exp_killplayer_lastinteam = 8;
    
    
    
    /* Coins */
    @ConfigSection(title="PLUGIN: DKCoins/NickAPI (Coins)")
    
    @ConfigComment(lines={
    		"Enabling this will give players a specified amount of coins if they do something special as breaking a bed",
    		"Obviously requires DKCoins or NickAPI installed"})
    public static boolean coins_enabled = true;
    
    /**
     * The coin rewards match the experience amounts above value for value. They are separate
     * fields, so changing one set leaves the other as it is.
     */
    @ConfigComment(lines="The amount of coins that'll be given for doing an event")
    public static int coins_give_win = 100;
    
    @ConfigComment
    public static int coins_give_lose = 60;
    
    @ConfigComment
    public static int coins_give_beddestroy = 20;
    
    @ConfigComment
    public static int coins_give_killplayer = 5;

	@ConfigComment
	public static int coins_give_killplayer_final = 7;

	@ConfigComment
	public static int coins_give_killplayer_lastinteam = 8;


	/* Automatic Join */
	@ConfigSection(title="AUTOMATIC JOIN")

	@ConfigComment(lines={
			"If this config is enabled, people will automatically join an arena if they're joining the server.",
			"IMPORTANT: It's NOT recommended to use this with BungeeCord. We recommend you to use the BungeeCord Addon!"
	})
	public static boolean autojoin_enabled = false;

	/**
	 * Holds either an arena name or a picker expression such as the %best_prefer_non_voting[...]%
	 * form in the description. Marked editable=false, like the other fields holding names and
	 * expressions.
	 */
	@ConfigComment(lines={
			"Specify the arena they will enter (autojoin-enabled has to be enabled for this)",
			"Did you enable \"voting\" and would like to make people automatically spectate the active match?",
			"Or did you enable \"voting\" and would like to auto-start a new arena with your active Cloud System?",
			"Then you might want to insert the following: %best_prefer_non_voting[status=3 | type=\"voting\"]%",
			"Read more about arena pickers: https://docs.example/mbww15"
	}, editable = false)
	public static String autojoin_arena = "";

	@ConfigComment(lines={
			"Enable this if you don't actually want to make the player automatically join an arena,",
			"but instead would like to only send him back using the below configs",
			"If this config is set to true, then the config \"autojoin-arena\" has no use"
	})
	public static boolean autojoin_only_send_back = false;

	/**
	 * KickAction is declared in ConfigManager2. Per the description, choosing BungeeCord needs
	 * autojoin_way_bungeecord_lobby filled in.
	 */
	@ConfigComment(lines={
			"Specify the way how the player should be send back.",
			"You can choose between 'Kick', 'BungeeCord' and 'Nothing'."
	})
	public static ConfigManager2.KickAction autojoin_way = ConfigManager2.KickAction.Kick;

	@ConfigComment(lines={
			"Make sure to fill this if you chose BungeeCord above.",
			"Remember: This won't work with the BungeeCord Add-On"}, editable=false)
	public static String autojoin_way_bungeecord_lobby = "name_of_lobby";


	/* CloudSystem */
	@ConfigSection(title="CLOUDSYSTEM")

	@ConfigComment(lines={
			"If config is enabled, this plugin will send the arena data which has been specified in the config 'cloudsystem-arena' to the CloudSystem",
			"Currently supported CloudSystems: CloudSystemIO, CaveCloud, CloudNetV2, CloudNetV3, TimoCloud, ReformCloud",
			"Wiki page: https://docs.example/mbww6"})
	public static boolean cloudsystem_enabled = false;

	@ConfigComment(lines={
			"Specify here which arena should be send to the CloudSystem"
	}, editable=false)
	public static String cloudsystem_arena = "";

	/**
	 * Choices for the extra field sent with arena data. describe turns a constant into text for
	 * one arena, and fromName turns configured text back into a constant.
	 */
	public enum CloudSystemExtra {
		NONE,
		ARENA,
		TEAMS_X_TEAMPLAYERS,
		;

		/**
		 * ARENA returns the arena's display name. TEAMS_X_TEAMPLAYERS joins the count of enabled
		 * teams and the players per team with an x, so 4 enabled teams of 2 give "4x2". NONE
		 * returns null, so callers receive null for that choice. The default branch throws
		 * UnsupportedOperationException for any constant that has no case here.
		 */
		public String describe(Arena2 arena){
			switch(this){
				case ARENA:
					return arena.getDisplayName();

				case TEAMS_X_TEAMPLAYERS:
					return arena.getTeamsHolder().getEnabledTeams().size() + "x" + arena.getPlayersPerTeam();

				case NONE:
					return null;

				default:
					throw new UnsupportedOperationException("Missing implementation for " + this);
			}
		}

		/**
		 * Exact, case-sensitive match on the constant name, so "ARENA" resolves and "arena"
		 * returns null. A null name makes equals return false for every constant, which also
		 * yields null.
		 */
		@Nullable
		public static CloudSystemExtra fromName(String name){
			for(CloudSystemExtra extra:values())
				if(extra.name().equals(name))
					return extra;

			return null;
		}
	}

	@ConfigComment(lines={
			"What the extra field should be.",
			"If the config does not have an extra field, the motd will be set with the extra.",
			"You can choose between:",
			" - NONE",
			" - ARENA",
			" - TEAMS_X_TEAMPLAYERS"
	})
	public static CloudSystemExtra cloudsystem_extra = CloudSystemExtra.ARENA;

	/* Storage */
	@ConfigSection(title="STORAGE")

	@ConfigComment(lines={
			"Define where exactly player-data (and some general data) shall be stored at",
			"Viable options are:",
			"- LOCAL",
			"- MYSQL",
			"- MARIADB",
			"- MICROSOFT_SQL",
			"- MONGODB",
			"Note that you may always migrate using the \"/bw tools migrate service\" command"
	})
	public static StatsUuidIndex storage_type = StatsUuidIndex.LOCAL;

	/* Storage: MYSQL, MARIADB, MICROSOFT_SQL */
	@ConfigComment(lines={
			"The settings of your SQL database"
	}, editable=false)
	public static String sql_host = "localhost";

	/**
	 * 3306 is the port conventionally used by MySQL-compatible servers. This group of settings is
	 * shared by the three SQL storage types.
	 */
	@ConfigComment(editable=false)
	public static int sql_port = 3306;

	@ConfigComment(editable=false)
	public static String sql_database = "mbedwars";

	@ConfigComment(editable=false)
	public static String sql_user = "root";

	@ConfigComment(editable=false)
	public static String sql_password = "123456";

	/**
	 * Begins with '?' so it can follow a database name as a URL query. Its four pairs ask for
	 * Unicode, UTF-8 encoding, multiple statements per query and a UTC server time zone.
	 */
	@ConfigComment(editable=false, lines={
			"Do not change it unless you actually know what you are doing. Things might break if you are not cautious",
			"This config has no effect for MICROSOFT_SQL"
	})
	public static String sql_parameters = "?useUnicode=yes&characterEncoding=UTF-8&allowMultiQueries=true&serverTimezone=UTC";

	@ConfigComment(lines={
			"These configs are explicit to MICROSOFT_SQL"
	})
	public static boolean sql_mssql_encrypt = true;

	@ConfigComment()
	public static boolean sql_mssql_integrated_security = false;

	/* Storage: MONGODB */
	@ConfigComment(lines={
			"The settings of your MongoDB database"
	}, editable=false)
	public static String mongodb_host = "localhost";

	/**
	 * 27017 is MongoDB's standard port. Unlike the host, database, user and password, the port,
	 * SSL and authenticate fields keep the editable default of true.
	 */
	@ConfigComment()
	public static int mongodb_port = 27017;

	@ConfigComment()
	public static boolean mongodb_use_ssl = false;

	@ConfigComment(editable=false)
	public static String mongodb_database = "mbedwars";

	@ConfigComment()
	public static boolean mongodb_authenticate = false;

	@ConfigComment(editable=false)
	public static String mongodb_user = "root";

	@ConfigComment(editable=false)
	public static String mongodb_password = "123456";


	/* NOT CONFIGURABLE BEYONE HERE */
    
    @Deprecated
    public static String lobbyvillager_prefix = ChatColor.GOLD + "Bedwars " + ChatColor.YELLOW;
    
    /**
     * Has no ConfigComment, so it sits outside the annotated settings. It names the Message
     * constants that carry the plugin prefix, and it is a resizable ArrayList, so entries can be
     * added at runtime.
     */
    public static List<Message> messages_with_prefix = new ArrayList<>(Arrays.asList(
    		Message.Search_Update,
    		Message.InWork_Job,
    		Message.Countdown_Changed,
    		Message.newUpdate,
    		Message.JoinMessage,
    		Message.Countdown_Start,
    		Message.Countdown_Stop,
    		Message.Win_Money,
    		Message.LeaveMessage,
    		Message.Start_Round,
    		Message.ChangeTeam_Changed,
    		Message.Countdown_Changed,
    		Message.Countdown_Counting,
    		Message.Countdown_Voting_Counting,
    		Message.Lobby_Enough,
    		Message.ArenaVoting_End,
    		Message.ArenaVoting_Recount_TooFewPlayers,
    		Message.ArenaVoting_Recount_NoArenaToVote,
    		Message.TooLess_Players,
    		Message.Lobby_Waiting,
    		Message.EndLobby_Counting,
    		Message.Spectator_Leave,
    		Message.Spectator_Join,
    		Message.ArenaVoting_ArenasUpdated,
    		Message.Spectator_ChangeArena_NoneAvailable,
    		Message.noNewUpdate,
    		Message.Timer_Ending,
    		Message.Timer_Ending_Soon,
    		Message.UpgradeShop_Buy_Upgrade_Broadcast,
    		Message.UpgradeShop_Buy_Trap_Broadcast
    		));
    
    /**
     * A compile-time constant, since it is static, final and initialised with an int literal. The
     * compiler inlines 10 into every class that reads it, so changing it requires recompiling
     * those classes as well.
     */
    public final static int autosave_interval = 10;
	
	/**
	 * RUNTIME retention keeps these annotations readable by reflection, and ElementType.FIELD
	 * restricts them to fields.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface ConfigComment {
	    @Nullable String[] lines() default{};
	    @Nullable String[] notes() default{};
	    /**
	     * editable defaults to true, so only fields that state editable=false opt out. collection,
	     * hexColors and metrics default to false and are switched on for three fields, one field
	     * and one field respectively.
	     */
	    boolean editable() default true;
	    boolean collection() default false;
	    boolean hexColors() default false;
	    boolean metrics() default false;
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface ConfigSection {
		/**
		 * A required element with no default, so every ConfigSection use must name a title. Each
		 * one sits on the first field of its group, alongside that field's ConfigComment.
		 */
		String title();
	}
	
	/**
	 * The three command-filtering modes held by blocked_commands_mode.
	 */
	public enum BlockedCommandsMode {
	    DISABLED,
	    BLACKLIST,
	    WHITELIST,
	    ;

	    @Nullable
	    public static BlockedCommandsMode fromName(String name){
	        for(BlockedCommandsMode m:values())
	            if(m.name().equals(name))
	                return m;

	        return null;
	    }
    }

    /**
     * The choices held by unusual_blockdrops_handling, whose default is
     * REPLACE_WITH_BLOCK_MATERIAL.
     */
    public enum UnusualBlockDropHandling {
	    KEEP,
        REPLACE_WITH_BLOCK_MATERIAL,
        REMOVE,
        ;

        @Nullable
        public static UnusualBlockDropHandling fromName(String name){
            for(UnusualBlockDropHandling v:values())
                if(v.name().equals(name))
                    return v;

            return null;
        }
    }

	/**
	 * The naming modes held by players_public_displayed_name, which defaults to AUTO.
	 */
	public enum PublicDisplayNameFormat {
	    AUTO,
        DISPLAY_NAME,
        REAL_NAME,
        ;

        @Nullable
        public static PublicDisplayNameFormat fromName(String name){
	        for(PublicDisplayNameFormat f:values())
	            if(f.name().equals(name))
	                return f;

	        return null;
        }
    }

	/**
	 * Each constant packs seven ints in constructor order: id, animation frequency, animation
	 * delay, particle frequency, upgrade effect period, merge period and update period in
	 * milliseconds. From Ultra to Very_Low the id falls from 4 to 0 while the delays and periods
	 * grow; updatePeriodMillis, for example, goes from 100 to 333.
	 */
	public enum PerformanceLevel {
		Ultra(4, 1, 7, 1, 2, 1, 100),
		High(3, 1, 12, 2, 5, 1, 142),
		Normal(2, 2, 15, 2, 8, 2, 200),
		Low(1, 3, 20, 3, 14, 3, 250),
		Very_Low(0, 4, 30, 4, 20, 4, 333)
        ;

		/**
		 * Not final, but assigned only in the constructor and read through getId. The ids 0 to 4
		 * are distinct, so fromId finds at most one match.
		 */
		private int id;
		/**
		 * Normal, the level the performance setting starts from. It is declared after the
		 * constants, because an enum's constants must come first.
		 */
		final public static PerformanceLevel defaultLevel = Normal;

		/**
		 * The trailing bracket comments give the ranges across the five constants: 1 to 4 for
		 * animationFrequency and particleFrequency, and 7 to 30 for animationDelay.
		 */
		final public int animationFrequency; // [1,4]
		final public int animationDelay; // [7,30]
		final public int particleFrequency; // [1,4]
		/**
		 * Across the levels, upgradeEffectPeriod ranges from 2 to 20, mergePeriod from 1 to 4 and
		 * updatePeriodMillis from 100 to 333. Normal uses 8, 2 and 200.
		 */
		final public int upgradeEffectPeriod;
		final public int mergePeriod;
		final public int updatePeriodMillis;

		@Nullable
		public static PerformanceLevel fromName(String name){
			// A numeric name is treated as an id, so "2" yields Normal and "7" yields null through
			// fromId. NumberUtil.isInt decides whether the text counts as numeric.
			if(NumberUtil.isInt(name))
				return fromId(Integer.valueOf(name));

			// Underscores, spaces and hyphens are stripped, then the result is compared
			// case-insensitively with each constant name minus its underscore. So "very-low",
			// "Very Low" and "VERY_LOW" all reduce to verylow and match Very_Low.
			name = name.replace("_", "").replace(" ", "").replace("-", "");

			for(PerformanceLevel level:values())
				if(level.name().replace("_", "").equalsIgnoreCase(name))
					return level;

			// Reached when nothing matches, for example "medium".
			return null;
		}

		@Nullable
		public static PerformanceLevel fromId(int id){
			// A linear scan over the five constants; an id outside 0 to 4 returns null.
			for(PerformanceLevel level:values())
				if(level.id == id)
					return level;

			return null;
		}

		/**
		 * The arguments are stored as given, with no range checks, so the bracketed ranges hold
		 * only because of the constant definitions above.
		 */
		PerformanceLevel(int id, int animationFrequency, int animationDelay, int particleFrequency, int upgradeEffectPeriod, int mergePeriod, int updatePeriodMillis){
			this.id = id;

			this.animationFrequency = animationFrequency;
			this.animationDelay = animationDelay;
			this.particleFrequency = particleFrequency;
			this.upgradeEffectPeriod = upgradeEffectPeriod;
			this.mergePeriod = mergePeriod;
			this.updatePeriodMillis = updatePeriodMillis;
		}

		public int getId(){
			return this.id;
		}
	}
}
