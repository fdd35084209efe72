/*
 * Holds the plugin's settings as public static, mutable fields with their default values. Each
 * field carries a ConfigDoc annotation whose attributes (lines, exported, listed, optional,
 * oldKey) describe the entry, and ConfigSection annotations on the first field of a group give
 * that group its title. All defaults are built once, in textual order, when the class initializes.
 * That includes calls into MaterialMapping, ItemFactory, PersistentBlockData and the stat-set
 * registry, which must already work by then. Some collection defaults can be added to, while
 * others (Arrays.asList, Collections.singletonList, Collections.emptyList) cannot, so code that
 * changes a setting must replace those fields instead of adding to them.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.ChangeSpeedItemHandler.SpeedOption;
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
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.PersistentBlockData;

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
 * This makes you able to change the settings of the plugin.
 */
@Marker
public class Config2 {

	/**
	 * A plain file name with no folder part; the doc text places it in the languages folder. It is
	 * marked exported = false, as are the command sets, the picker maps and the database
	 * credentials further down.
	 */
	@ConfigDoc(lines = {

			"The messages, which the plugin is sending to the player, will be taken of that file (located in the 'languages' folder)",
			"If 'language-per-player' is also enabled then this language is also automatically the default language for players whose language hasn't been created"
	}, exported = false)
	public static String language_file = "english.yml";


	/**
	 * Together with the next flag this gives three outcomes, per the two doc texts. Off means one
	 * shared language. On alone means each player gets their own. On plus the permission flag
	 * limits per-player language to players who hold the permission.
	 */
	@ConfigDoc(lines = {

			"Enabling this will cause the plugin to load every messages file of the 'folder'",
			"The plugin will then automatically send the message in the language of the player",
			"The RAM usage will increase as every message from every language has to be kept in memory",
			"A few messages, such as those in the scoreboard, may remain in the same language as 'language-file'"
	})
	public static boolean language_per_user = false;

	/**
	 * Its doc makes it depend on language_per_user, so switching this on while that flag stays
	 * false changes nothing.
	 */
	@ConfigDoc(lines = {

			"An addition to \"language-per-user\": Players require the permission mbedwars.langperuser for it to work",
			"\"language-per-user\" must be set to true as well when using this feature"
	})
	public static boolean language_per_user_requires_permission = false;


	/**
	 * A single boolean gate; the default false lets anyone join regardless of permissions.
	 */
	@ConfigDoc(lines = "If this config is enabled then only people with the permission 'mbedwars.beta' will be able to join")
	public static boolean beta = false;


	/**
	 * Only seeds the default for arenas created afterwards, per its note. Arenas that already
	 * exist keep their own time setting when this changes.
	 */
	@ConfigDoc(lines = {

			"If this config is enabled then the world's time will be fixed to (day light)",
			"This effect is only noticeable for playing players and spectators",
			"NOTE: Time can be individually set per arena. This will define the default behavior for new arenas."
	})
	public static boolean always_day = true;

	/**
	 * Follows the same rule as always_day: it gives new arenas their default weather behaviour and
	 * leaves existing arenas alone.
	 */
	@ConfigDoc(lines = {

			"If this config is enabled then the world won't rain for playing players and spectators anymore",
			"NOTE: Weather can be individually set per arena. This will define the default behavior for new arenas."
	})
	public static boolean no_rain = true;


	/**
	 * Works together with inventory_clear. While this is true, that flag has no documented effect,
	 * so a clear only happens with backup off and clear on.
	 */
	@ConfigDoc(lines = {

			"Enabling this config causes the plugin to save the players inventory before they enter an arena",
			"Once they leave the arena their inventory will be replaced by the saved one",
			"If disabled then their inventory won't change causing them to keep the items they got from bedwars",
			"Because of that it's not recommended to disable it, unless you decide to e.g. use \"inventory-clear\" or don't want the plugin to replace the items from your hub"
	})
	public static boolean inventory_backup = true;

	/**
	 * Defaults to true, but inventory_backup also defaults to true, so out of the box this flag
	 * does nothing until the backup is turned off.
	 */
	@ConfigDoc(lines = {

			"Enable/disable if it shall clear the players inventory after he left an arena",
			"This config has no effect when \"inventory-backup\" is enabled"
	})
	public static boolean inventory_clear = true;


	/**
	 * One switch covers two restrictions, creative gamemode and flight; neither has a separate
	 * flag.
	 */
	@ConfigDoc(lines = "If this config is enabled, people can't change their gamemode to creative or enable flying")
	public static boolean anticheat_enabled = false;


	/**
	 * Only affects the final-death case. Players who leave in the ordinary way are not covered by
	 * this flag.
	 */
	@ConfigDoc(lines = "Setting this to false causes the \"player x left the arena\" message to not getting displayed on final death (forcefully left because he got destroyed)")
	public static boolean leavemessage_at_end = true;


	/**
	 * Wrapping Arrays.asList in a new HashSet gives a set that can be changed, has no defined
	 * order and merges duplicate entries. Each entry keeps its leading slash. It is both listed =
	 * true and exported = false, like blocked_commands.
	 */
	@ConfigDoc(lines = "Players will leave the round if they're using one of these commands", exported = false, listed = true)
	public static Set<String> hubcommands = new HashSet<>(Arrays.asList(new String[]{
			"/hub",
			"/leave",
			"/l",
			"/spawn"
	}));


	/**
	 * The only entry in the class marked optional = true. Its default is true.
	 */
	@ConfigDoc(optional = true, lines = {

			"Decide whether you agree with sharing certain details that may be used for statistics of global interest",
			"We use them to identify the aspects on which we should put more focus on (such as bugs etc) and to possibly share them with the community",
			"Note that disabling this config won't disable the update checker and the depdendency downloader, as they are required for the general functionality of the plugin",
			"We collect the following info:"
	})
	public static boolean metrics = true;


	/**
	 * Off by default; solo_rejoin_time below only matters while this is on.
	 */
	@ConfigDoc(lines = "Whether or not a player alone on a team (with a bed) is able to rejoin a game if they get disconnected/leave")
	public static boolean solo_rejoin_enabled = false;

	/**
	 * Whole seconds. With the default 30, a solo player who drops out at second 0 has until second
	 * 30 before the bed is destroyed and the team is eliminated.
	 */
	@ConfigDoc(lines = "How many seconds a solo player has to rejoin before their bed will automatically be destroyed, and their team eliminated.")
	public static int solo_rejoin_time = 30;


	/**
	 * Defaults to on. Per its doc, the colouring is applied per viewer through packets, which is
	 * why other teams do not see it.
	 */
	@ConfigDoc(lines = "If this config is enabled, the player's name will be colored (works via packets (you won't see the color of players if they're in an other team))")
	public static boolean player_color = true;


	/**
	 * An arena ending while this is on restarts the whole server, so every other arena on that
	 * server ends as well.
	 */
	@ConfigDoc(lines = "The server will automatically restart itself if this config is enabled and when an arena ends")
	public static boolean restart_oncearenaend = false;


	/**
	 * The 12-block distance lives only in the doc text; no field in this class holds it. Admins
	 * are exempt.
	 */
	@ConfigDoc(lines = {
			"Players will get kicked if they're teleporting themselves more than 12 blocks away from their location while they're in a playing round",
			"Admins will still be permitted to teleport"
	})
	public static boolean kick_outofarena = true;

	/**
	 * The lobby counterpart of kick_outofarena and set independently of it; both default to true.
	 */
	@ConfigDoc(lines = "Players will get kicked if they're teleporting themself within a lobby")
	public static boolean kick_outofarena_lobby = true;


	/**
	 * The wording is inverted: true leaves the server's join and quit messages untouched, and
	 * false removes them.
	 */
	@ConfigDoc(lines = {

			"Disabling this will remove the message which is coming when a player is entering or leaving the server",
			"If true, this plugin won't make any changes to these messages"
	})
	public static boolean server_joinquitmessage_enabled = true;


	/**
	 * Master switch. actionbar_ingame_text is only shown while this stays true, and a few uses may
	 * remain even when it is false.
	 */
	@ConfigDoc(lines = "Setting this to false will (almost) completely disable the use of actionbar messages")
	public static boolean actionbar_enabled = true;

	/**
	 * Brace placeholders are filled per player. For a team with 2 of 4 players, the bracket reads
	 * 2/4. The '&8' and '&7' parts use the same '&' colour-code convention that the stats sign
	 * lines convert with translateAlternateColorCodes.
	 */
	@ConfigDoc(lines = {
			"The message which will be displayed in the actionbar",
			"\"actionbar-enabled\" must be set to true for this",
			"Placeholders: {team-color}, {team-display-name}, {team-players}, {players-per-team}"
	})
	public static String actionbar_ingame_text = "{team-color}{team-display-name} &8[&7{team-players}/{players-per-team}&8]";


	/**
	 * Mirror of tab_removeplayers. This one hides outsiders from the players in the round, and
	 * that one hides the round from outsiders. Turning both on separates the two groups in each
	 * direction.
	 */
	@ConfigDoc(lines = {

			"Will hide players that aren't in the round from playing players",
			"Spectators are also getting hidden",
			"Spectators will only see themself and players inside the round",
			"Special case if \"endlobby-tptolobby\" is enabled: Spectators will become visible after the round has ended"
	})
	public static boolean tab_removenonplayers = false;

	/**
	 * Defaults to off, like its mirror above. With it on, per its doc, spectators are hidden from
	 * everyone.
	 */
	@ConfigDoc(lines = {

			"Will hide playing players and spectators for non-playing players",
			"Nobody will see spectators when this is enabled"
	})
	public static boolean tab_removeplayers = false;


	/**
	 * Defaults to false, so mobs do not spawn in arenas unless their spawn reason is in the
	 * whitelist that follows.
	 */
	@ConfigDoc(lines = {

			"With this config set to false, no mobs (animals and monsters) are going to spawn within the arenas",
			"Most plugins shouldn't be affected by this"
	})
	public static boolean natural_mob_spawning_enabled = false;

	/**
	 * Spawn reasons are stored as strings, not enum constants. Building this default never touches
	 * the spawn-reason enum, so reasons missing on older server versions cannot break it. The
	 * trailing comma after the last entry is legal Java.
	 */
	@ConfigDoc(lines = {

			"Define the cases in which it's okay that a mob spawns",
			"Complete list: https://hub.spigotmc.org/javadocs/spigot/org/bukkit/event/entity/CreatureSpawnEvent.SpawnReason.html",
			"Note that not all spawn reasons exist in older versions"
	}, exported = false)
	public static Set<String> natural_mob_spawning_reasons_whitelist = new HashSet<>(Arrays.asList(new String[]{
			"COMMAND",
			"CUSTOM",
			"DEFAULT",
			"SPAWNER_EGG",
			"SLIME_SPLIT",
			"SHOULDER_ENTITY",
			"SHEARED",
			"EXPLOSION",
	}));


	/**
	 * Radius in blocks around two centres, the bed and the team spawn. A point belongs to the base
	 * if it lies within the radius of either one. With 15, a block 10 from the spawn but 20 from
	 * the bed still counts. spawnerhologram_hide_playerbase reuses this radius.
	 */
	@ConfigDoc(lines = {

			"This config is required if you are using upgrades, as it sets the radius of a base's size",
			"Center points are both the bed's position and the team spawn point, everything in either of their radius will be considered as part of the base",
			"This is the radius, not diameter! And it has a circular shape, not cubic"
	})
	public static int upgrade_spawnsize = 15;


	/**
	 * Only applies in-game. The default true leaves normal hunger in place.
	 */
	@ConfigDoc(lines = "If this config is disabled then the hunger level of the players won't change (Only ingame)")
	public static boolean hunger = true;

	/**
	 * A double used as a factor on fall damage. At 1.0 damage is unchanged; at 2.0 a 3-point fall
	 * would deal 6.
	 */
	@ConfigDoc(lines = "Increasing this value will increase the amount of the damage players will take from falling")
	public static double fall_damage_multiplier = 1d;


	/**
	 * Defaults to false, so the workstation-type blocks in the doc list cannot be used. Set it to
	 * true to allow them.
	 */
	@ConfigDoc(lines = {

			"Disabling this causes the player to not being able to interact with specific materials",
			"These include: crafting table, anvil, dropper, dispenser, furnace, beacon, hopper, enchanting table,",
			"  fletching table, smoker, blast furnace, stonecutter, smithing table, cartography table, brewing stands,",
			"  signs, and flower pots"
	})
	public static boolean interacting = false;


	/**
	 * Arrays.asList gives a fixed-size list. Lines can be replaced but not added or removed in
	 * place, so a larger message needs a new list. Tokens between percent signs are a separate
	 * placeholder form from the brace placeholders in the doc.
	 */
	@ConfigDoc(lines = {

			"The message that'll be sent when a player is receiving an achievement",
			"Placeholders: {name}, {description}"
	})
	public static List<String> earnachievement_message = Arrays.asList(new String[]{
			"&7&m=========================",
			"&6           &l%Achievement_get_title%",
			"&f{name}: ",
			"&d {description}",
			"&7&m========================="
	});


	/**
	 * Defaults to true. Turning it off removes balancing entirely; it is not a weaker mode.
	 */
	@ConfigDoc(lines = {

			"Disable/enable the auto teambalance in the lobby",
			"It tries to make the teams as fair as possible",
			"Warning: Disabling this will make it possible for all players to join the same, single team (thereby having no enemies)",
			"It is only recommended to disable this if you have your own implementation or play with people you trust"
	})
	public static boolean teambalance = true;


	/**
	 * Gates the four giveitems_on lists that follow. giveeffects_on_respawn is documented as not
	 * depending on this flag.
	 */
	@ConfigDoc(lines = "If this config is enabled then the configs which start with 'giveitems-on-' will work")
	public static boolean giveitems_on_enabled = false;


	/**
	 * The ArrayList copy of Arrays.asList can grow or shrink. Both stacks are created once, while
	 * the class initializes.
	 */
	@ConfigDoc(lines = {

			"Specify here which items should be given on round start",
			"'giveitems-on-enabled' has to be enabled for that!"
	})
	public static List<ItemStack> giveitems_on_roundstart = new ArrayList<ItemStack>(Arrays.asList(new ItemStack[]{
			ItemFactory.create(MaterialMapping.WOODEN_SWORD),
			ItemFactory.create(MaterialMapping.APPLE, 5),
	}));


	/**
	 * Boots, leggings and a helmet, with no chestplate. The respawn variant below gives only the
	 * helmet.
	 */
	@ConfigDoc(lines = {

			"Specify here which armor items should be set to the inventory slots on round start",
			"'giveitems-on-enabled' has to be enabled for that!"
	})
	public static List<ItemStack> giveitems_on_roundstart_armor = new ArrayList<ItemStack>(Arrays.asList(new ItemStack[]{
			ItemFactory.create(MaterialMapping.LEATHER_BOOTS),
			ItemFactory.create(MaterialMapping.LEATHER_LEGGINGS),
			ItemFactory.create(MaterialMapping.LEATHER_HELMET),
	}));


	/**
	 * The respawn counterpart of the round-start items, with an axe instead of a sword. It is also
	 * a list that can grow or shrink.
	 */
	@ConfigDoc(lines = {

			"Specify here which items should be given on respawn",
			"'giveitems-on-enabled' has to be enabled for that!"
	})
	public static List<ItemStack> giveitems_on_respawn = new ArrayList<ItemStack>(Arrays.asList(new ItemStack[]{
			ItemFactory.create(MaterialMapping.WOODEN_AXE),
			ItemFactory.create(MaterialMapping.APPLE, 4),
	}));


	/**
	 * The singleton list is copied into an ArrayList. Unlike a bare Collections.singletonList,
	 * this default accepts additions.
	 */
	@ConfigDoc(lines = {

			"Specify here which armor items should be set to the inventory slots on respawn",
			"'giveitems-on-enabled' has to be enabled for that!"
	})
	public static List<ItemStack> giveitems_on_respawn_armor = new ArrayList<ItemStack>(Collections.singletonList(
			ItemFactory.create(MaterialMapping.LEATHER_HELMET)
	));


	/**
	 * Bukkit's PotionEffect constructor takes a duration in ticks and an amplifier that counts
	 * from zero. At 20 ticks per second, 140 ticks is 7 seconds, and amplifier 1 is level II. 200
	 * ticks with amplifier 2 is 10 seconds at level III. Arrays.asList makes the list fixed-size.
	 */
	@ConfigDoc(lines = {

			"Specify here which potion effects the player shall gain after he respawns",
			"\"giveitems-on-enabled\" has no effect to this",
			"Usage: <potion effect name>:<duration in ticks (20 ticks = 1 sec):<level>"
	})
	public static List<PotionEffect> giveeffects_on_respawn = Arrays.asList(new PotionEffect[]{
			new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 140, 1),
			new PotionEffect(PotionEffectType.FAST_DIGGING, 200, 2)
	});


	/**
	 * False locks the armour slots so the armour cannot be moved or dropped. The default true
	 * leaves them free.
	 */
	@ConfigDoc(lines = "If false, players won't be able to move or drop the armor in their inventory")
	public static boolean armor_interactable = true;


	/**
	 * A single command string, unlike the prize entries, which hold lists of commands.
	 */
	@ConfigDoc(lines = "This command gets executed when a round starts", exported = false)
	public static String executeon_roundstart = "";


	/**
	 * Decides how blocked_commands is read. The mode, not the set, chooses between blocking the
	 * listed commands, allowing only them, or ignoring them.
	 */
	@ConfigDoc(lines = {

			"Configure the way commands added to \"blocked-commands\" will be treated",
			"You may choose between:",
			" - DISABLED: The config has no effect",
			" - BLACKLIST: The specific commands will be permitted",
			" - WHITELIST: All commands, apart from these, will be blocked",
			"",
			"Admins may bypass restrictions by having the permission \"mbedwars.bypassblockedcommands\""
	})
	public static BlockedCommandsMode blocked_commands_mode = BlockedCommandsMode.BLACKLIST;

	/**
	 * A HashSet that can be changed and keeps no order. The doc's matching rule covers any
	 * capitalisation and any trailing arguments, so each entry only needs the bare lower-case root
	 * with its slash.
	 */
	@ConfigDoc(lines = {

			"These commands will be blocked / permitted for players and spectators",
			"Configure the exact behaviour using the \"blocked-commands-mode\" config",
			"Syntax: /<command>",
			"Example: /tpa",
			" -> This will block all variants of \"/tpa\", including \"/TpA\" or \"/tpa player123\""
	}, exported = false, listed = true)
	public static Set<String> blocked_commands = new HashSet<>(Arrays.asList(new String[]{
			"/tpa",
			"/tpahere",
			"/tpaccept",
			"/enderchest",
			"/sethome",
			"/lock"
	}));


	/**
	 * Defaults to true. The two particle entries below build on this flag in opposite directions.
	 */
	@ConfigDoc(lines = {

			"The armor is naturally visible when having the invisibility potion effect",
			"This config allows you to hide the players armor when set to true"
	})
	public static boolean invisibility_hides_armor = true;


	/**
	 * Depends on invisibility_hides_armor; with that flag off, this one is documented as having no
	 * effect.
	 */
	@ConfigDoc(lines = {

			"If this config is enabled, the particles of the invisibility potion effect will be removed",
			"The config \"invisibility-hides-armor\" has to be enabled for this to work"
	})
	public static boolean invisibility_hides_armor_remove_particles = false;

	/**
	 * A whole-number count of extra particles with a default of 4. Its doc ties it to both of the
	 * previous two flags.
	 */
	@ConfigDoc(lines = {

			"You may spawn further potion particles while a player is invisible",
			"The greater the value, the more particles are being spawned",
			"The config \"invisibility-hides_armor_remove-particles\" has to be enabled and \"invisibility-hides-armor\" has to be disabled for this to work"
	})
	public static int invisibility_hides_armor_extra_particles_count = 4;


	/**
	 * Defaults to on. teamchest_block picks the block type that serves as the team chest while
	 * this is on.
	 */
	@ConfigDoc(lines = {

			"Team chests can be opened by all players of the team, from any chest of the configured type inside the arena",
			"Some people may prefer to use regular chests as team chests"
	})
	public static boolean teamchest_enabled = true;

	/**
	 * The Material is resolved through MaterialMapping at class load, so the default follows
	 * whatever CHEST maps to on the running server. Only ENDER_CHEST or CHEST are documented as
	 * valid.
	 */
	@ConfigDoc(lines = {

			"Specify which chest variant shall be used as the team chest",
			"You may decide between ENDER_CHEST and CHEST"
	})
	public static Material teamchest_block = MaterialMapping.CHEST.getMaterial();


	/**
	 * The default false allows shop purchases outside running arenas, which the doc connects with
	 * editing QuickBuy in lobbies.
	 */
	@ConfigDoc(lines = {

			"If true, players will not be able to purchase items from the shop outside of the arena",
			"This could be useful for allowing players to edit their QuickBuy in lobbies"
	})
	public static boolean block_purchases_outside_running_arenas = false;


	/**
	 * The default false keeps the fallback of dropping items on the ground when they do not fit in
	 * the inventory.
	 */
	@ConfigDoc(lines = {

			"By default, if an item will not fit into a players inventory, it will drop on the ground next to them",
			"This will prevent players from purchasing items that would not fit in their inventory"
	})
	public static boolean block_purchases_when_inventory_full = false;


	/**
	 * Covers only the four listed event types. The default false makes the plugin act on them even
	 * after another listener has cancelled them.
	 */
	@ConfigDoc(lines = {

			"[FOR DEVS] Define whether MBedwars should respect other plugin's event cancellations",
			"The events that are being affected by this config are: BlockPlace, BlockBreak, EntityDamage, EntityDamageByEntity",
			"If this is set to true, then the plugin will not execute any actions if one of the events has been cancelled by another plugin",
			"It is recommended to keep this at false, as it may otherwise cause unexpected behaviour",
			"One purpose of this config is to fix potential conflicts with anti cheats"
	})
	public static boolean respect_event_cancellations = false;


	/**
	 * The first field under the LOBBY section marker. A forced start sets the countdown to this
	 * value, 10 by default.
	 */
	@ConfigSection(section = "LOBBY")
	@ConfigDoc(lines = "The countdown time that should be set when using forcestart")
	public static int forcestart_time = 10;


	/**
	 * The default false keeps the minimum-player requirement for both the force-start lobby item
	 * and the command.
	 */
	@ConfigDoc(lines = {

			"false: The force-start lobby item and the command \"/bw forcestart\" requires the minimum players count to be fulfilled",
			"true: The force-start lobby item and the command \"/bw forcestart\" may be used, even if they are the only ones in the arena"
	})
	public static boolean forcestart_ignoreminplayers = false;


	/**
	 * A formula template rather than a number. With {teamplayers} = 2 and {teams} = 4 it reads (2
	 * + 4) * 10 + 1 = 61; with 8 teams of 1 it reads (1 + 8) * 10 + 1 = 91. The doc warns that
	 * small results make the lobby wait too short.
	 */
	@ConfigDoc(lines = {

			"This calculation is being used when the countdown in the lobby is starting.",
			"Changing this value to low is dangerous.",
			"Placeholder: {teams}, {teamplayers}"
	}, exported = false)
	public static String lobby_countdownstart_calculation = "({teamplayers} + {teams}) * 10 + 1";


	/**
	 * In seconds. 0 skips the cancellable delay; with 3, clicking the item a second time within
	 * three seconds would cancel the leave.
	 */
	@ConfigDoc(lines = {

			"How many seconds a player has to wait before before being sent back to the lobby after",
			"clicking the leave item. They can cancel the leave by clicking again in this time.",
			"Set to 0 to make it instant"
	})
	public static int lobby_leaveitem_time = 0;


	/**
	 * A percentage of the arena's player capacity. With 20 slots, 70 percent is 14 players. 101
	 * can never be reached, which is how the feature is turned off.
	 */
	@ConfigDoc(lines = {

			"Automatically shorten the countdown when the percentage of players in the arena is reached",
			"This feature is useful to reduce the wait time when there are enough players in the arena",
			"Set it to 101 to disable this feature"
	})
	public static int auto_shorten_countdown_percent = 70;

	/**
	 * The countdown length, in seconds, that auto_shorten_countdown_percent shortens to; 15 by
	 * default.
	 */
	@ConfigDoc(lines = {

			"Related to \"auto-shorten-countdown-percent\"",
			"This is the time in seconds that the countdown will be shortened to when the percentage of players is reached"
	})
	public static int auto_shorten_countdown_time = 15;


	/**
	 * Defaults to on. The particle animations play on both joining and leaving an arena lobby.
	 */
	@ConfigDoc(lines = "If true, particle animations will be played when a player joins or leaves an arenas lobby")
	public static boolean lobby_join_leave_particles = true;


	/**
	 * The performance entry lists the exp-bar animation among the things it controls, so how
	 * smoothly this animates depends on that level as well.
	 */
	@ConfigDoc(lines = {

			"The expbar is being animated in case this config is enabled",
			"Animations include the remaining time slowly decreasing on the exp bar",
			"and the level displaying the amount of seconds left to start"
	})
	public static boolean lobby_exbar_animation = true;


	/**
	 * Ties the map-info printout to the tenth second of the countdown. lobby_printmapinfo_lines
	 * supplies the text.
	 */
	@ConfigDoc(lines = "If this config is enabled, the lines by the config 'lobby-printmapinfo-lines' will be printed in the lobby in the 10th second")
	public static boolean lobby_printmapinfo_enabled = true;


	/**
	 * Starts as an empty ArrayList with no default lines; lines can be added to it.
	 */
	@ConfigDoc(lines = {

			"The lines which will be printed before the game begins",
			"Placeholder: {arena}, {madeby}, {players}, {maxplayers}, {teams}, {teamsize}",
			"You can use ^# to create space"
	})
	public static List<String> lobby_printmapinfo_lines = new ArrayList<>();


	/**
	 * ChatColor.AQUA is joined at class load, so the stored string already holds the colour code
	 * before {arena} is filled in.
	 */
	@ConfigDoc(lines = {

			"This message will be displayed at the same time as the printmapinfo",
			"Placeholder: {arena}, {players}, {maxplayers}, {author}"
	})
	public static String lobby_countdowntitle_arena = ChatColor.AQUA + "{arena}";

	/**
	 * Keys are the seconds left and values the title text. Double-brace initialization creates an
	 * anonymous HashMap subclass whose instance initializer runs the puts below. Because the field
	 * is static, no outer object is captured.
	 */
	@ConfigDoc(lines = "These titles which will be displayed at the given second until the game ends")
	public static Map<Integer, String> lobby_countdowntitles = new HashMap<Integer, String>(){{

		// Each value pairs a ChatColor with a single escaped character. The colours step from
		// yellow through gold and red to dark red as the count falls.
		put(5, ChatColor.YELLOW + "\u2464");
		put(4, ChatColor.YELLOW + "\u2463");
		put(3, ChatColor.GOLD + "\u2782");
		put(2, ChatColor.RED + "\u2781");
		put(1, ChatColor.DARK_RED + "\u2780");
		// Key 0 adds a title for the moment the countdown reaches zero as well.
		put(0, ChatColor.DARK_RED + "\u24ff");
	}};


	/**
	 * Defaults to on. The armour list in the next entry supplies what the player wears after
	 * changing team.
	 */
	@ConfigDoc(lines = "If this config is enabled and if a player is changing than he will wear the dyed item 'lobby-team-onchange-wearcloth-material'")
	public static boolean lobby_team_onchange_wearcloth_enabled = true;


	/**
	 * Collections.singletonList cannot be changed, so adding more pieces means assigning a new
	 * list.
	 */
	@ConfigDoc(lines = {

			"The armor that the player will wear",
			"'lobby-team-onchange-wearcloth-enabled' has to be enabled for this"
	})
	public static List<ItemStack> lobby_team_onchange_wearcloth_materials = Collections.singletonList(
			ItemFactory.create(MaterialMapping.LEATHER_CHESTPLATE));


	/**
	 * Defaults to on. The end-of-round stats are only shown in the endlobby.
	 */
	@ConfigDoc(lines = "If the stats should be shown in the endlobby")
	public static boolean lobby_endstats_enabled = true;


	/**
	 * Defaults to on. It only controls whether the remaining time is displayed, not the kick
	 * itself.
	 */
	@ConfigDoc(lines = "If the time until the player is getting kicked should be shown in the endlobby")
	public static boolean endlobby_show_kick_time = true;


	/**
	 * Seconds spent in the endlobby before the kick; 90 by default. The doc warns against changing
	 * this value.
	 */
	@ConfigDoc(lines = {

			"How long the players should remain in the endlobby state until they get kicked out",
			"Making the value of this config is dangerous and can cause unexpected and unwanted problems"
	})
	public static int endlobby_countdown_time = 90;


	/**
	 * Defaults to false, so flight stays off in the endlobby.
	 */
	@ConfigDoc(lines = "Whether or not players are able to fly in endlobby")
	public static boolean endlobby_flying = false;


	/**
	 * Also decides when spectators become visible again, through the special case described on
	 * tab_removenonplayers.
	 */
	@ConfigDoc(lines = {

			"Setting this to true causes all remaining players and spectators to get teleported back to the lobby during the endlobby phase",
			"By this their inventory gets cleared up, spectators become visible again, etc.",
			"If set to false then the players and spectators are staying where they already are and don't get moved back",
			"This set to false can be useful when using the lobbybreak feature"
	})
	public static boolean endlobby_tptolobby = true;


	/**
	 * Defaults to off. lobbybreak_radius sets how far the destruction reaches.
	 */
	@ConfigDoc(lines = {

			"If the lobby should get destroyed after the arena starts",
			"NOTE: If your lobby is outside of your arena, this config will have no effect"
	})
	public static boolean lobbybreak_enabled = false;

	/**
	 * Radius in blocks, centred on the lobby point, used only while lobbybreak_enabled is on.
	 */
	@ConfigDoc(lines = {

			"The radius at which the blocks will get destroyed with the lobby point being at the middle",
			"'lobbybreak-enabled' has to be enabled for this"
	})
	public static int lobbybreak_radius = 15;


	/**
	 * The only entry under ARENA VOTING. It caps the number of arenas offered in a vote at 3.
	 */
	@ConfigSection(section = "ARENA VOTING")
	@ConfigDoc(lines = "Set the maximum amount of arenas which should get voted")
	public static int arenavoting_maxarenas = 3;


	/**
	 * Defaults to off. The entries from here through auto_cloning_world_prefix all configure this
	 * feature.
	 */
	@ConfigSection(section = "AUTOMATED ARENA CLONING")
	@ConfigDoc(lines = {

			"This feature *automatically* creates duplicates of arenas, whereby there are always arenas available for one to join.",
			"After a cloned arena has gone through a match, it will be deleted and a new one is being generated. It is safe to disable this config later on, trashed worlds will be cleaned up automatically.",
			"",
			"It works with both REGION and WORLD arenas:",
			"- In case your arena is a WORLD, a new world is being temporarily created while the arena exists. This occurs with every cloned arena, meaning that you might experience a large increase in worlds count and RAM usage",
			"- If your arena is instead a REGION, all cloned match areas are being collected in a single world. There's an offset with each one, meaning that they won't collide with each other",
			"",
			"One thing regarding arena's lobby: It is recommended for them to be inside the match area, otherwise they won't be moved for cloned arenas.",
			"If the lobby is outside of the match area, players joining the same kind of arenas might see each other.",
			"In this case, it *might* make sense to enable \"tab-removenonplayers\" as the players from the other arenas won't be seen with that."
	})
	public static boolean auto_cloning_enabled = false;

	/**
	 * A set of arena names that can be changed, marked listed = true. Names in it are left out of
	 * auto cloning.
	 */
	@ConfigDoc(lines = "Define the names of the arenas that shall be excluded from auto cloning", listed = true)
	public static Set<String> auto_cloning_excluded_arenas = new HashSet<>(Arrays.asList(new String[]{
			"first-excluded-arena",
			"second-excluded-arena"
	}));

	/**
	 * Counted per source arena. With 1, each arena keeps one clone waiting in LOBBY state at a
	 * time.
	 */
	@ConfigDoc(lines = "Amount of cloned arenas that are waiting for players (arenas in LOBBY state) shall be provided for each arena")
	public static int auto_cloning_lobby_arenas_count = 1;

	/**
	 * The default false still counts a full LOBBY clone toward auto_cloning_lobby_arenas_count.
	 * True stops counting full ones, so a new clone is provided once a waiting one fills up.
	 */
	@ConfigDoc(lines = {

			"Related to config \"auto-cloning_lobby-arenas-count\"",
			"Setting this to true results to new cloned arenas being provided once arenas in LOBBY state are full"
	})
	public static boolean auto_cloning_lobby_arenas_exclude_full = false;

	/**
	 * Keys are arena-picker expressions and values are lists of players-per-team counts. With the
	 * defaults, an arena matching [teams=8] may be cloned as 1 or 2 players per team, and one
	 * matching [teams=4] as 3 or 4. Like the other double-brace maps, it is an anonymous HashMap
	 * subclass.
	 */
	@ConfigDoc(lines = {

			"Which modes (players per team) shall be provided for an arena type",
			"Basically, you may auto assign certain players per team for cloned arenas",
			"If a mode is not specified for an arena, that arena will only be cloned to the same player count",
			"It only makes sense to have the same amount or less modes as specified within the \"auto-cloning-lobby-arenas-count\" config",
			"",
			"Left side: Arena picker (see https://links.example/mbww15). Define the arenas for which the modes apply to",
			"Right side: The modes that shall be provided for the given arenas"
	}, exported = false)
	public static Map<String, List<Integer>> auto_clone_mode_types = new HashMap<String, List<Integer>>(){{
		// Arrays.asList values are fixed-size, so modes cannot be added to an existing entry in
		// place.
		put("[teams=8]", Arrays.asList(1, 2));
		put("[teams=4]", Arrays.asList(3, 4));
	}};


	/**
	 * -1 means no limit. A positive number caps how many clones of one arena exist at once; 3
	 * would allow three.
	 */
	@ConfigDoc(lines = {

			"Amount of clones of an arena that may exist during the same time",
			"Use -1 to not have any limit"
	})
	public static int auto_cloning_max_per_arena = -1;

	/**
	 * New cloned worlds are named starting with this prefix. Marked exported = false.
	 */
	@ConfigDoc(lines = {

			"The prefix which the newly created worlds shall have",
			"It is not recommended to change this after auto-cloning has been enabled. Or better yet, keep this config as it is",
			"It is very important that you understand that these worlds are being deleted automatically and that you may lose something when acting careless"
	}, exported = false)
	public static String auto_cloning_world_prefix = "MBedwars-autoclone-";


	/**
	 * Opens the BED section. The default false stops players from breaking their own team's bed.
	 */
	@ConfigSection(section = "BED")
	@ConfigDoc(lines = "If this config is enabled, players can destroy the bed of their team")
	public static boolean ownbed_destroyable = false;


	/**
	 * getMaterial() is called during class initialization, so the mapping must already be usable
	 * when Config2 is first touched. The same applies to every ItemFactory.create and
	 * MaterialMapping default in this class.
	 */
	@ConfigDoc(lines = "Set the block that should be destroyed in a round")
	public static PersistentBlockData bed_block = PersistentBlockData.fromMaterial(MaterialMapping.WHITE_BED_BLOCK.getMaterial());

	/**
	 * Works on beds of the bed_block type. The default true recolours each bed to its team's
	 * colour.
	 */
	@ConfigDoc(lines = "The plugin will automatically dye the beds to the corresponding team's color when enabled")
	public static boolean bed_block_dye = true;


	/**
	 * Names a spawner type by string, "gold" by default. bed_drops_amount items of that spawner's
	 * material drop when a bed is broken.
	 */
	@ConfigDoc(lines = "The itemspawner that'll be dropped when a player is destroying a bed", exported = false)
	public static String bed_drops_type = "gold";

	/**
	 * With the defaults, breaking a bed drops 4 items of the "gold" spawner's material.
	 */
	@ConfigDoc(lines = "The amount of the materials that will be dropped once a player destroyed a bed (it'll take the material of the spawner by the config 'bed-drops-type')")
	public static int bed_drops_amount = 4;


	/**
	 * Defaults to true. Explosions such as TNT and fireballs can break beds.
	 */
	@ConfigDoc(lines = "If it's possible to break the bed with TNT or other kinds of explosions (like a fireball, TNT Sheep etc.)")
	public static boolean bed_destroyableby_tnt = true;

	/**
	 * Only meaningful with bed_destroyableby_tnt also true. With both true, an explosion is the
	 * only way to break a bed.
	 */
	@ConfigDoc(lines = {

			"Enabling this config will it make so that players will not be able to break beds by hand",
			"They then MUST use TNT or something that causes an explosion (like a fireball) to break it",
			"Make sure \"bed-destroyableby-tnt\" is set to true, otherwise this config won't have any effect"
	})
	public static boolean bed_onlydestroyablewith_tnt = false;


	/**
	 * Defaults to on. bed_hologram_message_alive supplies the text shown above beds that are still
	 * standing.
	 */
	@ConfigDoc(lines = "Enabling this config will spawn a hologram above every living bed with the message of the config 'bed-hologram-message-alive'")
	public static boolean bed_hologram_enabled = true;

	@ConfigDoc(lines = {

			"The message which is being displayed as a hologram above the bed when it's not broken. 'bed-hologram-enabled' has to be enabled for this!",
			"Placeholders: {teamcolor}, {team}, {heart}"
	})
	public static String bed_hologram_message_alive = "{teamcolor}{team}";


	/**
	 * The default false blocks interaction with the bed placed during setup. Per the doc, this
	 * also suppresses the vanilla sleep message.
	 */
	@ConfigDoc(lines = {
			"Disabling this will cause that the player won't be able to interact with the bed block which you've placed during set-up",
			"This will cause the 'You can only sleep at night' message to not appear"
	})
	public static boolean bed_interactable = false;


	/**
	 * Opens the SPAWNERS section. This flag and itemspawner_sound are independent toggles.
	 */
	@ConfigSection(section = "SPAWNERS")
	@ConfigDoc(lines = "If this config is enabled, iron and gold will make particles once they spawn")
	public static boolean itemspawner_effect = true;


	@ConfigDoc(lines = "If this config is enabled, iron and gold will make a sound when they spawn")
	public static boolean itemspawner_sound = true;


	/**
	 * True snaps a newly placed spawner to the centre of its block. False keeps the exact position
	 * where it was placed.
	 */
	@ConfigDoc(lines = {
			"If this config is enabled, all itemspawners will automatically center in the block you place them in.",
			"Set this to false if you want to be able to set an exact position."
	})
	public static boolean itemspawner_auto_center = true;


	/**
	 * A float offset for the spawner holograms, 0.5 by default.
	 */
	@ConfigDoc(lines = "The height of the item spawner holograms")
	public static float spawnerhologram_height = 0.5f;


	/**
	 * Animation speed as an int. The performance level also affects how smoothly these holograms
	 * animate.
	 */
	@ConfigDoc(lines = "The animation speed of the item spawner holograms")
	public static int spawnerhologram_speed = 5;


	/**
	 * Uses upgrade_spawnsize as the base radius, so changing that value also changes which
	 * holograms are hidden.
	 */
	@ConfigDoc(lines = {

			"Enabling this will cause the holograms of the spawners that are located within the players base to get hidden",
			"Use the config \"upgrade-spawnsize\" to specify the radius of the team spawn"
	})
	public static boolean spawnerhologram_hide_playerbase = false;


	/**
	 * Applies only to items dropped by item spawners. Other drops keep the normal vanilla pickup.
	 */
	@ConfigDoc(lines = {

			"\"Smart Item Sharing\" is a system that causes dropped items to be shared between players equally",
			"The vanilla minecraft system works by preferring one player while others don't obtain anything",
			"This only works with items that itemspawners drop"
	})
	public static boolean smart_item_sharing_enabled = true;


	/**
	 * Opens the STATISTICS section. allowcommand_stats_global adds use outside an arena on top of
	 * this flag.
	 */
	@ConfigSection(section = "STATISTICS")
	@ConfigDoc(lines = "Display their statistics when they're writing /stats while they're inside an arena")
	public static boolean allowcommand_stats = true;

	/**
	 * An addition to allowcommand_stats per its doc, so it extends that flag rather than standing
	 * alone.
	 */
	@ConfigDoc(lines = "Addition to \"allowcommand-stats\": Allow them to do that even when they're not in an arena")
	public static boolean allowcommand_stats_global = false;


	/**
	 * Looked up by the id "bedwars:wl" during class initialization. If get() throws, Java reports
	 * it as an ExceptionInInitializerError and the whole class fails to initialize, so the
	 * registry must be filled before Config2 is first used.
	 */
	@ConfigDoc(lines = "The statistic which the ranking order will be calculated by")
	public static PlayerStatSet ranking_sortation = Registries.statSets.find("bedwars:wl").get();


	/**
	 * In minutes. 15 runs the calculation four times an hour, and -1 turns automatic runs off so
	 * only the manual command updates ranks.
	 */
	@ConfigDoc(lines = {

			"How frequently (in minutes) the rank of the player shall be calculated",
			"Setting this to -1 will also completely disable the automatic calculation. You must use /bw tools recalcstats instead to update them"
	})
	public static int recalculate_ranking_auto_period = 15;


	/**
	 * Each brace token is filled from the matching entry below, with {value} replaced by the
	 * amount. A play time of 3725 seconds is 1 hour, 2 minutes and 5 seconds, so the entries
	 * render '1h', '2m' and '5s'.
	 */
	@ConfigDoc(lines = {

			"How should the playing time be displayed",
			"Placeholders: {days}, {hours}, {minutes}, {seconds}. Will take them from the configs below"
	})
	public static String display_counting_time = "{days} {hours} {minutes} {seconds}";

	/**
	 * {value} becomes the number for this unit, so 2 days renders as '2d'.
	 */
	@ConfigDoc(lines = "What it should insert for placeholders in \"display-counting-time\"")
	public static String display_counting_time_entry_days = "{value}d";

	@ConfigDoc
	public static String display_counting_time_entry_hours = "{value}h";

	@ConfigDoc
	public static String display_counting_time_entry_minutes = "{value}m";

	@ConfigDoc
	public static String display_counting_time_entry_seconds = "{value}s";

	/**
	 * When true, any unit whose amount is zero is left out, so 0 days adds no 'd' part to the
	 * text.
	 */
	@ConfigDoc(lines = "If true, we will only insert the \"display-counting-time-entry-*\" placeholders when they're not equal to 0")
	public static boolean display_counting_time_entry_only_nonnull = true;


	/**
	 * Master switch for the two thresholds that follow.
	 */
	@ConfigDoc(lines = {

			"Used to enable a system that prevents player from repeatedly obtaining stats by abusing the system",
			"This includes playing a 1v1 with an alt and to make him leave immediately (whereby your main gets a win counted)"
	})
	public static boolean stats_antiabuse_enabled = true;

	/**
	 * A double in minutes, so fractional values such as 2.5 are allowed. With the defaults, stats
	 * are not counted if the past 2 rounds were each won within 5 minutes.
	 */
	@ConfigDoc(lines = {

			"See \"stats-antiabuse-enabled\" to enable this feature and what it is about",
			"With the ones in the following in particiular, stats don't get counted if the past x rounds were won within y minutes"
	})
	public static double stats_antiabuse_count_round_min_duration = 5d;

	/**
	 * The round count in that rule: how many recent wins are checked, 2 by default.
	 */
	@ConfigDoc
	public static int stats_antiabuse_count_wins_count = 2;


	/**
	 * Opens the BLOCK BREAK/PLACE section. With the default REPLACE_WITH_BLOCK_MATERIAL, a broken
	 * ender chest drops an ender chest instead of obsidian.
	 */
	@ConfigSection(section = "BLOCK BREAK/PLACE")
	@ConfigDoc(lines = {

			"What should happen with weird/unusual block drops",
			"(like web that drops string or ender chests that drop obsidian)",
			"Possible options:",
			" - KEEP = Don't change the drops",
			" - REPLACE_WITH_BLOCK_MATERIAL = Replace the drops with the broken block",
			" - REMOVE = Remove the drops completely, so that they drop nothing at all"

	})
	public static UnusualBlockDrops unusual_blockdrops_handling = UnusualBlockDrops.REPLACE_WITH_BLOCK_MATERIAL;


	/**
	 * The default false cancels spreading, such as fire and mushrooms, but does not stop fire from
	 * existing.
	 */
	@ConfigDoc(lines = {

			"Setting this to false cancels block spreading, this includes e.g.:",
			"- Fire spreading / Fire breaking blocks. It does not prevent fire from existing in the first place",
			"- Mushrooms spreading"
	})
	public static boolean block_spreading_enabled = false;


	/**
	 * Forming includes snow that builds up even with no_rain on, so this flag, not no_rain,
	 * decides whether snow forms.
	 */
	@ConfigDoc(lines = {

			"Setting this to false cancels block forming, this includes e.g.:",
			"- Snow forming due to a snow storm (this may even happen even if no-rain is enabled)",
			"- Ice forming in a snowy Biome like Taiga or Tundra",
			"- Obsidian / Cobblestone forming due to contact with water",
			"- Concrete forming due to mixing of concrete powder and water"
	})
	public static boolean block_forming_enabled = false;


	/**
	 * Defaults to true, so leaves inside arenas do not decay.
	 */
	@ConfigDoc(lines = "If this config is enabled, leaves will not decay inside arenas")
	public static boolean prevent_leaves_decay = true;


	/**
	 * Master switch. While it is false, the three radii below are ignored whatever their values.
	 */
	@ConfigDoc(lines = "If this config is disabled, the configs which start with 'notbuildableradius-' won't work")
	public static boolean notbuildableradius_enabled = false;

	/**
	 * Radius in blocks around shops and upgrade shops; 0 turns off only this zone. With 3, a block
	 * 4 away lies outside the zone.
	 */
	@ConfigDoc(lines = "The radius in which players aren't to place/break blocks around shops and upgrade shops (0 = disable)")
	public static int notbuildableradius_dealers = 3;


	/**
	 * Same rules as the dealer radius, centred on team spawn points.
	 */
	@ConfigDoc(lines = "The radius in which players aren't to place/break blocks at team spawnpoints (0 = disable)")
	public static int notbuildableradius_teamspawn = 3;


	/**
	 * Same rules as the dealer radius, centred on item spawners.
	 */
	@ConfigDoc(lines = "The radius in which players aren't to place/break blocks at itemspawners (0 = disable)")
	public static int notbuildableradius_itemspawner = 3;


	/**
	 * The default true stops liquids from flowing into the no-build zones.
	 */
	@ConfigDoc(lines = "Prevents water from flowing into the notbuildableradius")
	public static boolean notbuildableradius_permit_block_liquidflow = true;


	/**
	 * Recolours purchased blocks to the buyer's team colour. redye_blocks_onpickup depends on this
	 * flag.
	 */
	@ConfigDoc(lines = "If this config is enabled, and a player is buying for example wool, the wool will be dyed to his team-color")
	public static boolean dye_block = true;

	/**
	 * Has no documented effect unless dye_block is on.
	 */
	@ConfigDoc(lines = {

			"If enabled, blocks will be redyed to a teams color when they are picked up.",
			"Note: This has no effect if \"dye-block\" is disabled."
	})
	public static boolean redye_blocks_onpickup = true;


	/**
	 * With this true, only shop blocks and the extra materials in placeableblock_whitelist can be
	 * placed. False makes every material placeable and breakable, though
	 * destroyblock_builtbyplayers can still limit breaking.
	 */
	@ConfigDoc(lines = {

			"By default (this config set to true), only specific block materials are placeable. This includes the ones available in the shop.",
			"You may add your own ones to the whitelist using the \"placeableblock-whitelist\" config.",
			"However, you can completely disable the whitelist by setting this config to false. By this all materials become breakable & placeable.",
			"Keep in mind that non-material related configs, such as \"destroyblock-builtbyplayers\", can still have an effect on limiting the blocks that are breakable."
	})
	public static boolean placeableblock_whitelist_enabled = true;

	/**
	 * An empty EnumSet by default; per the doc, shop blocks are added automatically, so this only
	 * needs extra materials. An EnumSet iterates in the enum's declaration order and throws if
	 * null is added.
	 */
	@ConfigDoc(lines = {

			"In this config you're able to add blocks that players can place",
			"Purchasable blocks are automatically in this list",
			"Example: placeableblock-whitelist: wood, dark_oak_door, cake"
	})
	public static Set<Material> placeableblock_whitelist = EnumSet.noneOf(Material.class);


	/**
	 * Defaults to true, so farmland can be trampled as in vanilla.
	 */
	@ConfigDoc(lines = "If this config is disabled, players can't trample on wheat anymore")
	public static boolean destroyable_farmland = true;


	/**
	 * Defaults to true, so players can put out fire by left-clicking it.
	 */
	@ConfigDoc(lines = "Players will be able to extinguish fire by left clicking on it")
	public static boolean destroyable_fire = true;


	/**
	 * The default true limits breaking to blocks placed during the match, which leaves the map
	 * itself intact.
	 */
	@ConfigDoc(lines = {

			"This config will cause players to only be able to destroy blocks which have been placed by other players in the arena.",
			"By which it's not possible to break the arena."
	})
	public static boolean destroyblock_builtbyplayers = true;


	/**
	 * The default false protects hanging entities from being interacted with or broken.
	 */
	@ConfigDoc(lines = {

			"Whether hanging entities (like paintings, item frames, leashes, etc.) are interactable and breakable",
			"See https://hub.spigotmc.org/javadocs/spigot/org/bukkit/entity/Hanging.html \"All Known Subinterfaces\" for what counts as hanging"
	})
	public static boolean hanging_interactable = false;


	/**
	 * Defaults to on. Foliage on the floor then breaks without restrictions and drops nothing.
	 */
	@ConfigDoc(lines = {

			"If this config is enabled, floor foliage (flowers, grass, saplings, ...) won't get in the way of players (during pvp)",
			"This means that restrictions for destruction of foliage will be lifted and they won't drop anything"
	})
	public static boolean floor_foliage_simplified_destruction = true;


	/**
	 * Opens the EXPLOSIVES section. tnt_fuse_time and tnt_yield apply only to TNT that this flag
	 * ignites.
	 */
	@ConfigSection(section = "EXPLOSIVES")
	@ConfigDoc(lines = "TNT will get ignited automatically on place")
	public static boolean tnt_autoignite = true;

	/**
	 * A float in seconds. 3.0 seconds is 60 ticks at 20 ticks per second.
	 */
	@ConfigDoc(lines = {

			"The time in seconds until the auto-ignited TNT explodes",
			"It's not recommended to modify the value too much as it might break the animation",
			"Requires tnt-autoignite to be enabled"
	})
	public static float tnt_fuse_time = 3.0f;

	/**
	 * Explosion power as a float, 4 by default. Like the fuse time, it only applies to
	 * auto-ignited TNT.
	 */
	@ConfigDoc(lines = {

			"The yield/size of the explosion that the auto-ignited TNT will cause",
			"Requires tnt-autoignite to be enabled"
	})
	public static float tnt_yield = 4f;


	/**
	 * Defaults to true. With it false, explosions break no blocks at all, whatever the next flag
	 * says.
	 */
	@ConfigDoc(lines = "Explosions won't break any blocks if this config is disabled")
	public static boolean explosion_canbreakblocks = true;

	/**
	 * Only narrows explosion_canbreakblocks; with that flag false, no block breaks whatever this
	 * one says.
	 */
	@ConfigDoc(lines = {

			"If this config is enabled then explosions will only break blocks placed by players",
			"Make sure to also set \"explosion-canbreakblocks\" to true, otherwise this config won't have any effect"
	})
	public static boolean explosion_canbreakblocks_breakby_player = true;


	/**
	 * Collections.emptyList() cannot be changed, so configuring materials means assigning a new
	 * list instead of adding to this default.
	 */
	@ConfigDoc(lines = "Inter alia these blocks won't get broken by tnt or creepers")
	public static List<Material> explosion_blocks_blacklist = Collections.emptyList();


	/**
	 * A singleton list, which also cannot be changed. Item frames are the only default entry.
	 */
	@ConfigDoc(lines = "Entities that will not take damage from explosions")
	public static List<EntityType> explosion_entities_blacklist = Collections.singletonList(
			EntityType.ITEM_FRAME);


	/**
	 * Vertical multiplier. Following the add-then-multiply-then-limit order described on these
	 * entries, an upward velocity of 0.4 becomes (0.4 + 0.8) × 0.9 = 1.08, which is under the 2.0
	 * cap.
	 */
	@ConfigDoc(lines = {

			"Increasing this value will increase how far the player will get pushed away from explosives such as TNT, but excluding fireballs",
			"It works by multiplying the velocity at the given axis with the value configured below",
			"You may configure the knockback for the xz-axis and the y-axis",
			"0 = No knockback | 1 = Default | 2 = Knockback 2x greater | 3.5 = Knockback 3.5x greater | ..."
	})
	public static float explosive_multiplier_knockback_y = .9f;

	/**
	 * Horizontal multiplier: a horizontal velocity of 0.5 becomes 0.5 × 1.2 = 0.6, far below
	 * explosive_max_knockback_xz.
	 */
	@ConfigDoc
	public static float explosive_multiplier_knockback_xz = 1.2f;


	/**
	 * Added before multiplying. 0.8 raises a vertical 0.4 to 1.2, and the 0.9 multiplier then
	 * gives 1.08.
	 */
	@ConfigDoc(lines = {

			"This amount is being added to the velocity at the y axis before it is being multiplied with the values above",
			"0 is the default vanilla value"
	})
	public static float explosive_add_knockback_y = .8f;


	/**
	 * The cap is applied last, so a computed vertical value of 2.5 is cut to 2.0.
	 */
	@ConfigDoc(lines = "The velocity at the given axis are being limited to the value configured below")
	public static float explosive_max_knockback_y = 2f;

	/**
	 * Horizontal cap of 10, the partner of explosive_max_knockback_y. This field is declared
	 * without a ConfigDoc annotation.
	 */
	public static float explosive_max_knockback_xz = 10f;


	/**
	 * A factor on explosive damage. 0.1 keeps a tenth, so 20 damage becomes 2.
	 */
	@ConfigDoc(lines = "Increasing this value will increase the amount of the damage players will get from explosives such as tnt")
	public static float explosive_multiplier_damage = 0.1f;


	/* Fireball */


	@ConfigDoc(lines = {
			"Increasing this value will increase how far the player will get pushed away from a fireball",
			"It works by multiplying the velocity at the given axis with the value configured below",
			"You may configure the knockback for the xz-axis and the y-axis",
			"0 = No knockback | 1 = Vanilla | 2 = Knockback 2x greater | 3.5 = Knockback 3.5x greater | ..."
	})
	public static float fireball_multiplier_knockback_y = .9f;

	/**
	 * Horizontal multiplier for fireballs. These fireball knockback values apply only when the
	 * shooter hits himself; enemies use fireball_multiplier_knockback_enemy. A horizontal 0.5
	 * becomes 0.6.
	 */
	@ConfigDoc
	public static float fireball_multiplier_knockback_xz = 1.2f;


	/**
	 * Follows the same add-then-multiply order as the explosive entries: a vertical 0.4 plus 0.8,
	 * times 0.9, gives 1.08.
	 */
	@ConfigDoc(lines = {

			"This amount is being added to the velocity at the y axis before it is being multiplied with the values above",
			"0 is the default vanilla value"
	})
	public static float fireball_add_knockback_y = .8f;


	/**
	 * Vertical cap of 2.0. The oldKey attribute gives a second key string that is tied to this
	 * field.
	 */
	@ConfigDoc(lines = "The velocity at the given axis are being limited to the value configured below",
			oldKey = "fireball_max_knokback_y")
	public static float fireball_max_knockback_y = 2f;

	/**
	 * Horizontal cap of 10. The field name is kept as written, and the field has no ConfigDoc
	 * annotation.
	 */
	public static float fireball_max_knokback_xz = 10f;


	/**
	 * One factor applied to all three axes for enemies. A push of 1.0 on any axis becomes 1.3.
	 */
	@ConfigDoc(lines = {

			"Specify a custom knockback multiplier dealt to enemies at all xyz-axis",
			"The fireball_*_knockback_* configs from above are only applied if the shooter hits himself (fireball jumping)",
			"If you want to have enemies and shooters to have the same knockback, set this to 0.0"
	})
	public static float fireball_multiplier_knockback_enemy = 1.3f;


	/**
	 * Damage factor when the shooter hits himself. 0.1 turns 10 damage into 1.
	 */
	@ConfigDoc(lines = {

			"The multiplied amount of damage the shooter will take when he hits himself with the fireball he shot",
			"1 = vanilla, 0 = none, 2 = 2x damage"
	})
	public static float fireball_multiplier_damage = 0.1f;


	/**
	 * Damage factor for enemies hit by a fireball. 0.3 turns 10 damage into 3.
	 */
	@ConfigDoc(lines = {

			"The multiplied amount of damage enemies will receive when hit by a fireball",
			"1 = vanilla, 0 = none, 2 = 2x damage"
	})
	public static float fireball_multiplier_damage_enemies = 0.3f;


	/**
	 * Defaults to true. The fireball flies in a straight line.
	 */
	@ConfigDoc(lines = "Configure whether or not the fireball shall fly straight")
	public static boolean fireball_fly_straight = true;


	/**
	 * Fly speed as a double, 2 by default.
	 */
	@ConfigDoc(lines = {

			"This config defines the fly speed of a fireball",
			"Setting this config too low can cause an error. Default is 1.0"
	})
	public static double fireball_fly_speed = 2;


	/**
	 * True keeps the fireball at the fireball_fly_speed value. False lets it speed up over time.
	 */
	@ConfigDoc(lines = {

			"If this config is enabled, the fireball is gonna fly at a constant speed",
			"With this disabled, the fireball will accelerate over time as how it is in vanilla"
	})
	public static boolean fireball_fly_speed_constant = true;


	/**
	 * Explosion power as a float. At 3.5 it is a little below tnt_yield's 4.
	 */
	@ConfigDoc(lines = "The yield/size of the explosion that the fireball will cause")
	public static float fireball_yield = 3.5f;


	/**
	 * Defaults to off. fireball_air_jump_ticks only takes effect while this is on.
	 */
	@ConfigDoc(lines = {

			"If set to true, players using the fireball while in air and looking down will cause the fireball to ignite immediately",
			"With that, they may basically perform double jumps"
	})
	public static boolean fireball_air_jump = false;

	/**
	 * In ticks. 3 ticks is 0.15 seconds at 20 ticks per second.
	 */
	@ConfigDoc(lines = {

			"The amount of ticks after usage until the fireball ignites",
			"This config is only relevant when \"fireball-air-jump\" is enabled"
	})
	public static int fireball_air_jump_ticks = 3;


	/**
	 * Trades CPU time for accuracy. True checks whether blast-proof blocks shield a target block
	 * before it can break, at extra cost per explosion.
	 */
	@ConfigDoc(lines = {

			"Affects configs: explosion-blocks-blacklist, tnt-canbreakblocks-breakby-player",
			"Setting this to true will allow only affected blocks to be destroyed by explosions (fireball, tnt), and not blocks covered by blast-proof blocks",
			"Illustration: [D][O]  X",
			"X is the explosion, [D] is a regular block and [O] is blast-proof. There is a chance [D] will be destroyed when this config set to false",
			"This config requires additional complex math and may cause lag"
	})
	public static boolean explosion_raycheck = true;


	/**
	 * The default false leaves dropped items intact near explosions.
	 */
	@ConfigDoc(lines = "If this config is enabled, the explosives (TNT, Fireball etc.) will destroy nearby items")
	public static boolean explosion_destroys_items = false;


	/**
	 * Opens the DEATH section. The default true creates particles at the spot where a player dies.
	 */
	@ConfigSection(section = "DEATH")
	@ConfigDoc(lines = "If this config is enabled, particles will be created at the location a player dies")
	public static boolean particles_ondeath = true;


	/**
	 * Best effort only: the doc promises full skipping on newer game versions and a brief flicker
	 * on older ones.
	 */
	@ConfigDoc(lines = {

			"Tries to not to display the \"You died!\" screen when enabled",
			"Enhanced support for 1.15+: Screen will be skipped altogether",
			"There is a super short flicker on 1.14 and older due to technical limitations"
	})
	public static boolean death_skipscreen = true;


	/**
	 * Defaults to on. The next two entries shape this short spectator phase.
	 */
	@ConfigDoc(lines = "Players will enter the spectator mode for a short time when they die")
	public static boolean death_spectate_enabled = true;

	/**
	 * True keeps the spectator at the spot where they died. False moves them to the spectator
	 * spawn point.
	 */
	@ConfigDoc(lines = "Whether or not players should stay where they are when they die to spectate, or go to the spectator spawn point")
	public static boolean death_spectate_at_death_location = true;


	/**
	 * In seconds. With death_spectate_enabled on, 5 keeps a dying player spectating for five
	 * seconds before respawn.
	 */
	@ConfigDoc(lines = {

			"Addition to the \"death-spectate-enabled\" config:",
			"Configure how long the player shall stay as a spectator"
	})
	public static int death_spectate_time = 5;


	/**
	 * True shows the respawn countdown as a title instead of above the hotbar.
	 */
	@ConfigDoc(lines = "Will display the \"respawn in\" message as a title and not above the hotbar")
	public static boolean death_spectate_respawnmsg_astitle = true;


	/**
	 * In seconds; 0 or a negative value turns it off. With 3, a respawned player is immune to
	 * enemies for three seconds, unless they attack first, which ends it at once.
	 */
	@ConfigDoc(lines = {

			"Define the amount of seconds respawn players won't be able to take damage from enemies after respawning",
			"In case the respawned player attempts to attack, the respawn protection will be removed immediately",
			"0 or less disables the respawn protection"
	})
	public static int respawn_protection = 0;


	/**
	 * Defaults to false. When on, touching water kills the player instantly.
	 */
	@ConfigDoc(lines = "When enabled: Players will instantly die when they touch water")
	public static boolean diein_water = false;


	/**
	 * Defaults to BOTTOM_ARENA_BORDER. diein_boundary_y_level is only read under Y_LEVEL.
	 */
	@ConfigDoc(lines = {

			"Define what method should be used to determine when a player shall be auto-killed when he is falling out of the arena",
			"Possible options are:",
			"- DISABLED: He will slowly earn damage as known from vanilla",
			"- BOTTOM_ARENA_BORDER: The player will die when he reaches the bottom of the arena",
			"- VOID: The player will die when he obtains void damage (-70 blocks below world end)",
			"- Y_LEVEL: The player will die when he reaches a certain y level (see config \"diein-boundary-y-level\")"
	})
	public static DieinBoundaryMethod diein_boundary_method = DieinBoundaryMethod.BOTTOM_ARENA_BORDER;

	/**
	 * A Y coordinate. Under the Y_LEVEL method with 0, a player who falls below that height dies.
	 */
	@ConfigDoc(lines = {

			"The y level at which a player will die",
			"This config is only relevant when \"diein-boundary-method\" is set to Y_LEVEL"
	})
	public static int diein_boundary_y_level = 0;


	/**
	 * drop_only_itemspawner overrides this flag, and it also defaults to true. So by default the
	 * rule that only spawner items drop applies, not the rule that nothing drops.
	 */
	@ConfigDoc(lines = {

			"No items and exp will be dropped in case a player dies during a match",
			"Note: This config has no effect in case \"drop-only-itemspawner\" is active"
	})
	public static boolean no_drops = true;


	@ConfigDoc(lines = {

			"Players will only drop the spawner items that they were previously carrying",
			"Experience will be dropped as well, in case he has any",
			"This config has a greater priority than the \"no-drops\" config"
	})
	public static boolean drop_only_itemspawner = true;


	/**
	 * With a killer, the victim's drops go straight to them. Without one, nothing drops.
	 */
	@ConfigDoc(lines = {

			"Killers will automatically pick up the drops of their victims when enabled",
			"If there is no killer, no items and exp will drop at all"
	})
	public static boolean drops_killer_auto_pickup = false;


	/**
	 * oldKey gives a second key name for this field. The time window comes from
	 * rage_quit_auto_detect_max_time.
	 */
	@ConfigDoc(lines = {

			"If a player dies in the void shortly after their bed is destroyed, their death is rewarded as a kill to the bed destroyer",
			"The time is defined by the config \"rage-quit-auto-detect\""
	}, oldKey = "reward_void_deaths_to_bed_destroyer")
	public static boolean reward_recent_deaths_to_bed_destroyer = true;


	/**
	 * Master switch for the rage-quit window set in the next entry.
	 */
	@ConfigDoc(lines = {

			"If a player leaves to try and prevent a damager from getting a kill, the damager will get the kill anyway",
			"This config will also detect if a player leaves after a bed is destroyed, and rewards the kill to the bed destroyer"
	})
	public static boolean rage_quit_auto_detect = true;

	/**
	 * A long in seconds. With 15, a player who leaves within 15 seconds of taking damage or losing
	 * their bed counts as a rage quit.
	 */
	@ConfigDoc(lines = {

			"The time in seconds after getting damaged / his bed destroyed in which a player is considered to have rage quit, in case he leaves",
			"This config is only relevant when \"rage-quit-auto-detect\" is enabled"
	})
	public static long rage_quit_auto_detect_max_time = 15;


	/**
	 * Opens the DEATH MESSAGE section. True overrides every other deathmessage entry.
	 */
	@ConfigSection(section = "DEATH MESSAGE")
	@ConfigDoc(lines = "It'll completely remove the deathmessage. Any other 'deathmessage-*' won't have any affect if enabled!")
	public static boolean deathmessage_remove = false;


	@ConfigDoc(lines = "If this config is enabled, death-messages by playing players won't be visible for players who aren't playing")
	public static boolean deathmessage_private = true;


	/**
	 * Gates the six custom lists below, each of which holds message variants for one cause of
	 * death.
	 */
	@ConfigDoc(lines = "If this config is enabled, death-messages will be changed")
	public static boolean deathmessage_custom_enabled = true;


	/**
	 * An ArrayList that can be changed, holding three variants. For a health of 10 out of 20, the
	 * heart placeholders give {heartamount} 10, {heartvisibleamount} 5 and {heartpercent} 50.
	 * Tokens between percent signs are separate from the brace placeholders.
	 */
	@ConfigDoc(lines = {

			"How the custom deathmessages has to look like",
			"Placeholder: {player}, {killer}, {team}, {teamcolor}, {killerteam}, {killerteamcolor}, {heartpercent} (0-100), {heartvisibleamount} (0-10), {heartamount} (0-20)"
	})
	public static List<String> deathmessage_custom_killed = new ArrayList<String>(Arrays.asList(new String[]{
			ChatColor.AQUA + "%DeathMessage_Killed_1%",
			ChatColor.AQUA + "%DeathMessage_Killed_2%",
			ChatColor.AQUA + "%DeathMessage_Killed_3%"
	}));


	/**
	 * The placeholders for this list and the ones after it are player and team only; none of them
	 * names a killer.
	 */
	@ConfigDoc(lines = "Placeholder for any of these: {player}, {team}, {teamcolor}")
	public static List<String> deathmessage_custom_void = new ArrayList<String>(Arrays.asList(new String[]{
			ChatColor.AQUA + "%DeathMessage_Void_1%",
			ChatColor.AQUA + "%DeathMessage_Void_2%"
	}));

	@ConfigDoc
	public static List<String> deathmessage_custom_explosion = new ArrayList<String>(Arrays.asList(new String[]{
			ChatColor.AQUA + "%DeathMessage_Explosion_1%",
			ChatColor.AQUA + "%DeathMessage_Explosion_2%"
	}));

	@ConfigDoc
	public static List<String> deathmessage_custom_fall = new ArrayList<String>(Arrays.asList(new String[]{
			ChatColor.AQUA + "%DeathMessage_Fall_1%",
			ChatColor.AQUA + "%DeathMessage_Fall_2%"
	}));

	@ConfigDoc
	public static List<String> deathmessage_custom_fire = new ArrayList<String>(Arrays.asList(new String[]{
			ChatColor.AQUA + "%DeathMessage_Fire_1%",
			ChatColor.AQUA + "%DeathMessage_Fire_2%"
	}));

	/**
	 * A single default variant, copied into an ArrayList so that more variants can be added.
	 */
	@ConfigDoc
	public static List<String> deathmessage_custom_default = new ArrayList<String>(Collections.singletonList(
			ChatColor.AQUA + "%DeathMessage_Default_1%"
	));


	/**
	 * Opens the PRIZE section. Both command lists below depend on this flag.
	 */
	@ConfigSection(section = "PRIZE")
	@ConfigDoc(lines = "If this config is enabled prizes will be given to the winners & losers")
	public static boolean prize_enabled = false;


	/**
	 * Collections.singletonList cannot be changed. {name} becomes each winner's name, so the
	 * default command runs once per winner with the amount 15.
	 */
	@ConfigDoc(lines = {

			"The command that'll be executed for every player who wins a round",
			"Uses also vault to identify if he earned money and will send him a message with the amount",
			"Arguments: {name}, {uuid}"
	}, exported = false)
	public static List<String> prize_commands = Collections.singletonList(
			"eco give {name} 15");


	/**
	 * The counterpart for losers, with 5 instead of 15. This list cannot be changed either.
	 */
	@ConfigDoc(lines = {

			"The command that'll be executed for every player who loses a round",
			"Arguments: {name}, {uuid}"
	}, exported = false)
	public static List<String> prize_loser_commands = Collections.singletonList(
			"eco give {name} 5");


	/**
	 * Opens the PERFORMANCE section. The doc writes the options in mixed case, while the default
	 * constant is NORMAL.
	 */
	@ConfigSection(section = "PERFORMANCE")
	@ConfigDoc(lines = {

			"This config essentially allows you to regulate how often you want stuff to get updated",
			"It has slight effect on gameplay, thus at least \"Normal\" is recommended for the best experience",
			"",
			"Options:",
			" - Very_Low: Animations will look worse but performance will be better",
			" - Low",
			" - Normal: Looking good and not having to sacrifice too much performance",
			" - High",
			" - Ultra: Animations will look great but might decrease performance",
			"",
			"Things it's affecting:",
			" - Animation fluency of itemspawner holograms",
			" - Animation fluency of expbar in lobby",
			" - Frequency of border getting updated/displayed",
			" - Frequency of upgrade's base effects getting updated",
			" - Frequency of enemies getting checked for entering traps"
	})
	public static PerformanceLevel performance = PerformanceLevel.NORMAL;


	/**
	 * A double giving the percentage of a tick spent on regeneration. At 20 ticks per second a
	 * tick is 50 ms, so 15 percent is about 7.5 ms of work per tick.
	 */
	@ConfigDoc(lines = {

			"Change the regeneration speed of an arena",
			"Only works for arenas who have region as the regeneration type",
			"The value basically defines the percentage of a tick that'll be used to process it",
			"100% will consume the whole tick and by that cause lags. 1% won't cause any lag, but it'll take way longer for it to finish"
	})
	public static double regeneration_speed_percentage = 15;

	/**
	 * How many region arenas regenerate at once. With 2, a third arena waits in the queue until
	 * one of them finishes.
	 */
	@ConfigDoc(lines = {

			"How many arenas can get regenerated at the same time",
			"The arena is getting added to a queue when the configured amount gets reached",
			"World arenas always get regenerated at once to avoid the server from freezing -> this config only has effect on region arenas"
	})
	public static int regeneration_amount_at_the_same_time = 2;


	/**
	 * Defaults to true. Region files stored in the older format still use the older regenerator,
	 * per the doc.
	 */
	@ConfigDoc(lines = {

			"Use a more optimized regenerator for region arenas",
			"With this, we have noticed an ~40x improvement in the regeneration speed for larger arenas",
			"Note that it will still use the legacy way for older stored region files. You will be warned in the console in that case"
	})
	public static boolean regeneration_region_efficient = true;


	/**
	 * Defaults to false because biomes make regeneration much slower. Switching it either way
	 * requires saving the blocks again.
	 */
	@ConfigDoc(lines = {

			"Also store and regenerate biomes for region arenas (1.15+ only)",
			"!! Regeneration time increases by 30 times with this enabled!",
			"Note that you must save the blocks again after you enabled this (/mbedwars arena saveblocks <arena>)",
			"You may use \"/mbedwars arena saveblocks *\" (keep the star) to execute this automatically for all of your arenas",
			"Also note that you must save the blocks again after you disabled this, otherwise you won't notice a difference for the arenas with biomes included"
	})
	public static boolean regeneration_region_store_biomes = false;


	/**
	 * Applies only to arenas of type world; it defaults to true.
	 */
	@ConfigDoc(lines = {

			"Will store & regenerate worlds using the SlimeWorldManager when enabled.",
			"SlimeWorldManager does not have to be faster than our format. You might want to test between region, world and swm and check what fits you the best.",
			"Only works for arenas whose type is \"world\". You can check whether or not an arena is using the format using \"/bw arena info <arena name>\".",
			"Make sure that the world is already loaded by SWM, otherwise the plugin will keep it in our format.",
			"Furthermore, disabling SlimeWorldManager causes arenas that currently are in use of the format to break.",
			"To migrate to or from the format use \"/bw arena saveblocks <arena name>\". Make sure that your arena is clean, you might want to run \"/bw arena regenerate <arena name>\" beforehand."
	})
	public static boolean slimeworldmanager_enabled = true;


	/**
	 * Defaults to true. The border is only drawn for region arenas.
	 */
	@ConfigDoc(lines = "A border at the corner of region arenas will be displayed if this config is enabled")
	public static boolean border = true;

	/**
	 * Only used while border is true. It trades looks for lower traffic.
	 */
	@ConfigDoc(lines = {

			"Define whether you want to use an alternative border renderer that uses a lot less traffic",
			"The disadvantage is that it won't look as pretty",
			"\"border\" must be set to true for this to function in the first place"
	})
	public static boolean border_efficent_alternative = false;


	/**
	 * Opens the INGAME/ROUND TIMER section. timer holds the round length.
	 */
	@ConfigSection(section = "INGAME/ROUND TIMER")
	@ConfigDoc(lines = "If this config is enabled then an arena will automatically stop after a countdown has stopped")
	public static boolean timer_enabled = true;

	/**
	 * In seconds. 1800 is 30 minutes.
	 */
	@ConfigDoc(lines = "The amount of time until an arena will end by itself (in seconds)")
	public static int timer = 1800;


	/**
	 * Opens the SPECTATING section. The default true lets people who are not playing watch a
	 * running game.
	 */
	@ConfigSection(section = "SPECTATING")
	@ConfigDoc(lines = "If this config is enabled, people who aren't playing can spectate a running game")
	public static boolean spectating = true;


	/**
	 * Defaults to true. Dead players enter spectator mode automatically.
	 */
	@ConfigDoc(lines = "Dead players will automatically enter the spectator mode if this config is enabled")
	public static boolean spectator_autojoin = true;


	/**
	 * Each option pairs a coloured label with a float speed. The labels 1 to 5 map to 1.0, 1.5,
	 * 2.0, 2.5 and 3.0, all within the documented maximum of 10. The ArrayList copy can be
	 * changed.
	 */
	@ConfigDoc(lines = {

			"The types of speed that the player can choose with the ChangeSpeed item",
			"Each type should be build like this: <name>:<speed>",
			"The default speed is 1, the max value is 10"
	})
	public static List<SpeedOption> spectator_changespeed_types = new ArrayList<>(Arrays.asList(new SpeedOption[]{
			new SpeedOption(ChatColor.DARK_GREEN + "1", 1f),
			new SpeedOption(ChatColor.GREEN + "2", 1.5f),
			new SpeedOption(ChatColor.GOLD + "3", 2f),
			new SpeedOption(ChatColor.RED + "4", 2.5f),
			new SpeedOption(ChatColor.DARK_RED + "5", 3f)
	}));


	/**
	 * Defaults to true, so the teleporter GUI stays visible during death spectate.
	 */
	@ConfigDoc(lines = "If this config is disabled, players will not see the teleporter GUI when they are in death spectate")
	public static boolean spectator_tp_gui_visible_on_death_spectate = true;


	/**
	 * Defaults to false. Spectators do not get night vision.
	 */
	@ConfigDoc(lines = "If spectators should have the night vision effect")
	public static boolean spectator_nightvision = false;


	/**
	 * Defaults to true. Right-clicking a player lets a spectator watch from that player's view.
	 */
	@ConfigDoc(lines = "With this config enabled, spectators may right click ingame players to spectate within their POV")
	public static boolean spectator_permit_other_player_view = true;


	/**
	 * The border limit applies only to region arenas. The world's minimum and maximum height
	 * always apply.
	 */
	@ConfigDoc(lines = {
			"If this config is enabled, spectators may not surpass the arena's border",
			"This only has an effect for region arenas. Even with this disabled, they will be restricted by the world's min and max height to avoid complications",
			"Generally, you don't want to disable this, unless you are certain there is only a single arena in the world and otherwise its all void"
	})
	public static boolean spectator_restricted_by_border = true;


	/**
	 * Opens the SPECIAL ITEMS section. Each permission is the documented prefix followed by the
	 * special item's id.
	 */
	@ConfigSection(section = "SPECIAL ITEMS")
	@ConfigDoc(lines = {

			"If this config is enabled, players won't be able to buy special items, unless they're allowed to buy them.",
			"The permission for each special item is: mbedwars.specialitem.<special item id>",
			"List of IDs: https://links.example/mbww3"
	})
	public static boolean specialitem_requiredpermission = false;


	/**
	 * Each special item's default icon is built at class load through ItemFactory and
	 * MaterialMapping, except rescueplatform_item.
	 */
	@ConfigDoc(lines = "The material of the item for each special item")
	public static ItemStack teleporter_item = ItemFactory.create(MaterialMapping.GUNPOWDER);

	@ConfigDoc
	public static ItemStack minishop_item = ItemFactory.create(MaterialMapping.VILLAGER_SPAWN_EGG);

	/**
	 * Built directly with the ItemStack constructor and Material.SLIME_BLOCK, the same material
	 * that rescueplatform_material places.
	 */
	@ConfigDoc
	public static ItemStack rescueplatform_item = new ItemStack(Material.SLIME_BLOCK);

	@ConfigDoc
	public static ItemStack tntsheep_item = ItemFactory.create(MaterialMapping.SHEEP_SPAWN_EGG);

	@ConfigDoc
	public static ItemStack magneticshoes_item = ItemFactory.create(MaterialMapping.CHAINMAIL_BOOTS);

	@ConfigDoc
	public static ItemStack trap_item = ItemFactory.create(MaterialMapping.STONE_PRESSURE_PLATE);

	@ConfigDoc
	public static ItemStack bridge_item = ItemFactory.create(MaterialMapping.BLUE_DYE);

	@ConfigDoc
	public static ItemStack guarddog_item = ItemFactory.create(MaterialMapping.WOLF_SPAWN_EGG);

	@ConfigDoc
	public static ItemStack fireball_item = ItemFactory.create(MaterialMapping.FIRE_CHARGE);

	@ConfigDoc
	public static ItemStack magic_milk_item = ItemFactory.create(MaterialMapping.MILK_BUCKET);


	/**
	 * Defaults to on. teleporter_countdown sets the wait.
	 */
	@ConfigDoc(lines = "If this config is enabled, players will have to wait a few seconds until they will be teleported")
	public static boolean teleporter_countdown_enabled = true;

	/**
	 * In seconds, 5 by default. It is ignored when teleporter_countdown_enabled is false.
	 */
	@ConfigDoc(lines = "The time the player will have to wait until he will be teleported (in seconds)")
	public static int teleporter_countdown = 5;


	/**
	 * A double, 0.2 by default.
	 */
	@ConfigDoc(lines = "The speed of the MiniShop")
	public static double minishop_speed = 0.2;

	/**
	 * In seconds. The MiniShop is removed 20 seconds after it appears.
	 */
	@ConfigDoc(lines = "The time in seconds until the MiniShop will disappear")
	public static int minishop_existence_time = 20;


	/**
	 * Width of the platform, 2 by default.
	 */
	@ConfigDoc(lines = "The width of the rescue platform")
	public static int rescueplatform_width = 2;

	@ConfigDoc(lines = "The material that will be placed when using the rescue platform")
	public static PersistentBlockData rescueplatform_material = PersistentBlockData.fromMaterial(Material.SLIME_BLOCK);

	/**
	 * Defaults to true. This flag concerns damage taken when landing on the platform.
	 */
	@ConfigDoc(lines = "If players should take damage when landing on the rescue platform")
	public static boolean rescueplatform_nodamage = true;

	/**
	 * Defaults to off. rescueplatform_autobreak_time is only used while this is on.
	 */
	@ConfigDoc(lines = "If the rescue platform should get destroyed automatically after a specified time")
	public static boolean rescueplatform_autobreak_enabled = false;

	/**
	 * In seconds. With autobreak on, 10 removes the platform ten seconds after it is placed.
	 */
	@ConfigDoc(lines = "The time in seconds when the rescue platform should get destroyed")
	public static int rescueplatform_autobreak_time = 10;

	/**
	 * A negative offset puts the platform below the player: at Y 64, -2 places it at 62.
	 */
	@ConfigDoc(lines = {

			"The difference in the y-coordinate between the player and the spawning rescue platform",
			"It's recommended to have it at least at -2, otherwise it's likely that the player won't reach it"
	})
	public static int rescueplatform_y_difference = -2;


	/**
	 * A double, 0.33 by default.
	 */
	@ConfigDoc(lines = "The speed of the TNT Sheep")
	public static double tntsheep_speed = 0.33;

	/**
	 * A factor on the sheep's explosion damage. 1.0 leaves the damage unchanged.
	 */
	@ConfigDoc(lines = "Adjusts the damage dealt by a TNT Sheep")
	public static float tntsheep_damage_multiplier = 1f;

	/**
	 * A float in seconds. 5.0 seconds is 100 ticks at 20 ticks per second.
	 */
	@ConfigDoc(lines = {

			"The time in seconds until the TNT on the TNT sheep explodes",
			"It's not recommended to modify the value too much as it might break the animation"
	})
	public static float tntsheep_fuse_time = 5.0F;


	/**
	 * In blocks. A bridge stops at 16.
	 */
	@ConfigDoc(lines = "The maximum length of the bridge")
	public static int bridge_maxlength = 16;

	/**
	 * False also stops the material from being taken from the inventory.
	 */
	@ConfigDoc(lines = {

			"Whether or not the player actually needs \"bridge-material\" in his inventory to build a bridge",
			"Setting this to false will also cause them to not be taken from the inventory"
	})
	public static boolean bridge_needsmaterials = true;

	/**
	 * Gets its Material through ItemFactory.create(...).getType(), whereas signblock_material uses
	 * MaterialMapping's getMaterial(). Both resolve the Material at class load.
	 */
	@ConfigDoc(lines = {

			"The material that will be placed",
			"It'll also take this block from the players' inventory when \"bridge-needsmaterials\" is enabled"
	})
	public static PersistentBlockData bridge_material = PersistentBlockData.fromMaterial(ItemFactory.create(MaterialMapping.WHITE_TERRACOTTA).getType());


	/**
	 * Declared as a double but given the long literal 10L, which Java widens to 10.0. 0 means the
	 * tracker can be used again at once.
	 */
	@ConfigDoc(lines = "The time a player has to wait until he can use the tracker again (0 = instantly)")
	public static double tracker_delay = 10L;


	/**
	 * Arrays.asList makes the list fixed-size. SLOW for 160 ticks at amplifier 2 is 8 seconds of
	 * level III. BLINDNESS for 80 ticks at amplifier 1 is 4 seconds of level II.
	 */
	@ConfigDoc(lines = {

			"Specify here which potion effects the player shall gain after stepping on an enemy trap",
			"Usage: <potion effect name>:<duration in ticks (20 ticks = 1 sec):<level>"
	})
	public static List<PotionEffect> effects_given_on_trap_trigger = Arrays.asList(new PotionEffect[]{
			new PotionEffect(PotionEffectType.SLOW, 160, 2),
			new PotionEffect(PotionEffectType.BLINDNESS, 80, 1)
	});


	/**
	 * Defaults to false, so explosions can destroy traps.
	 */
	@ConfigDoc(lines = "Wether traps are resistant to explosions or not")
	public static boolean traps_resistant_to_explosions = false;


	/**
	 * Any EntityType constant may be set here; WOLF by default.
	 */
	@ConfigDoc(lines = {

			"The entitytype of the guarddog",
			"Full list of types: https://hub.spigotmc.org/javadocs/spigot/org/bukkit/entity/EntityType.html"
	})
	public static EntityType guarddog_type = EntityType.WOLF;

	/**
	 * Health points. 20 equals ten hearts.
	 */
	@ConfigDoc(lines = "The amount of health with which the guarddog will spawn")
	public static int guarddog_health = 20;

	/**
	 * Defaults to true. Guard dogs stay around their team's bed.
	 */
	@ConfigDoc(lines = "If this is true, guard dogs will remain around it's team's bed to fight off enemies")
	public static boolean guarddog_stay_at_base = true;

	/**
	 * Defaults to true. Teammates cannot damage their own guard dog.
	 */
	@ConfigDoc(lines = "If this is true, guard dogs won't take damage from teammates")
	public static boolean guarddog_prevent_team_damage = true;

	/**
	 * A double factor. 1.0 leaves the guard dog's damage unchanged.
	 */
	@ConfigDoc(lines = "Can be used to increase, or decrease the damage dealt by guard dogs")
	public static double guarddog_damage_multiplier = 1d;

	/**
	 * In seconds. -1 means no timeout; 60 would remove the dog after one minute.
	 */
	@ConfigDoc(lines = "How many seconds a guard dog will live for. Set to -1 to make them live forever (until killed by a player).")
	public static int guarddog_alive_duration = -1;

	@ConfigDoc(lines = {

			"The text displayed over a guard dog's head when a player looks at them",
			"Placeholders: {team-color} {team} {seconds-lived} {seconds-left}"
	})
	public static String guarddog_display_name = "";


	/**
	 * A long with a default of 25.
	 */
	@ConfigDoc(lines = "Set how long magic milk lasts")
	public static long magic_milk_duration = 25;


	/**
	 * Opens the GUIS section. Each team's icon in the select-team GUI starts from this stack.
	 */
	@ConfigSection(section = "GUIS")
	@ConfigDoc(lines = "The material of each team in the select team gui")
	public static ItemStack gui_selectteam_teammaterial = ItemFactory.create(MaterialMapping.WHITE_WOOL);


	/**
	 * Starts as an empty ArrayList that can be changed, unlike eachteam_sortation, which lists
	 * eight teams by default.
	 */
	@ConfigDoc(lines = "The order in which teams will display on the team select GUI")
	public static List<Team> gui_selectteam_sortation = new ArrayList<>();


	/**
	 * Arrays.asList makes the list fixed-size. Per the doc, the {eachplayer} line expands into one
	 * line per member using gui_selectteam_teammaterial_lore_eachplayer. For members A and B it
	 * yields a line for A and a line for B.
	 */
	@ConfigDoc(lines = {

			"The lore lines of each team material in the select team gui",
			"Placeholders: {eachplayer}, {players}, {allplayers}, {maxplayers}, {teams}, {maxplayersperteam}",
	})
	public static List<String> gui_selectteam_teammaterial_lore = Arrays.asList(new String[]{
			ChatColor.GRAY + "%Members%:",
			"{eachplayer}",
	});


	@ConfigDoc(lines = "Same as the \"gui-selectteam-teammaterial-lore\" config, only that this one is being disabled when there are no members in the team")
	public static List<String> gui_selectteam_teammaterial_lore_empty = Arrays.asList(new String[]{
			ChatColor.GRAY + "%No_Members%",
	});


	/**
	 * Filled once per team member. For a member named A it renders a grey dash followed by A in
	 * white.
	 */
	@ConfigDoc(lines = {

			"The {eachplayer} placeholder for the config gui-selectteam-teammaterial-lore",
			"Adds new lines between the original line that included the {eachplayer} placeholder for each member of the team",
			"Placeholders: {name}"
	})
	public static String gui_selectteam_teammaterial_lore_eachplayer = ChatColor.GRAY + "- " + ChatColor.WHITE + "{name}";


	@ConfigDoc(lines = "The background material in the select team gui")
	public static ItemStack gui_selectteam_backgroundmaterial = ItemFactory.create(MaterialMapping.AIR);


	/**
	 * Defaults to true, so the select-team GUI is centred.
	 */
	@ConfigDoc(lines = "If the select team gui should be centered")
	public static boolean gui_selectteam_centered = true;


	/**
	 * The unearned text leaves out the description. The earned text adds the description and
	 * {earn-date}. Both lists are fixed-size.
	 */
	@ConfigDoc(lines = {

			"The text that will be used for the items within the achievements GUI, varying between if the achievements has been earned or not",
			"Available placeholders: {name}, {description}, {earn-date}"
	})
	public static List<String> gui_achievements_text_unearned = Arrays.asList(new String[]{
			"&c{name}", " &7&l????",
		}
	);

	@ConfigDoc
	public static List<String> gui_achievements_text_earned = Arrays.asList(new String[]{
			"&a{name}", " &f{description}", "", "&7&o{earn-date}",
		}
	);


	/**
	 * The unearned and earned icons differ only in the dye material chosen through
	 * MaterialMapping.
	 */
	@ConfigDoc(lines = "The materials that will be used in the achievements GUI, varying between if the achievements has been earned or not")
	public static ItemStack gui_achievements_material_unearned = ItemFactory.create(MaterialMapping.GRAY_DYE);

	@ConfigDoc
	public static ItemStack gui_achievements_material_earned = ItemFactory.create(MaterialMapping.LIME_DYE);


	@ConfigDoc(lines = "The background material in the achievements gui")
	public static ItemStack gui_achievements_backgroundmaterial = ItemFactory.create(MaterialMapping.AIR);


	/**
	 * Defaults to false. The achievements GUI is not centred.
	 */
	@ConfigDoc(lines = "If the achievements gui should be centered")
	public static boolean gui_achievements_centered = false;


	@ConfigDoc(lines = "The background material in the spectator teleport gui")
	public static ItemStack gui_spectatortp_backgroundmaterial = ItemFactory.create(MaterialMapping.AIR);


	/**
	 * Defaults to false. The spectator teleport GUI is not centred.
	 */
	@ConfigDoc(lines = "If the spectator teleport gui should be centered")
	public static boolean gui_spectatortp_centered = false;


	/**
	 * Opens the CUSTOM MOTD section. Both MOTD lines depend on this flag.
	 */
	@ConfigSection(section = "CUSTOM MOTD")
	@ConfigDoc(lines = "If this config is enabled, this plugin will change the motd")
	public static boolean motd_enabled = false;

	@ConfigDoc(lines = "Type in here the name of your arena to make more multiple placeholders possible", exported = false)
	public static String motd_arena = "";

	@ConfigDoc(lines = {

			"How the motd has to look like (motd-enabled has to be true)",
			"Placeholders: {arena}, {players}, {maxplayers}, {status}, {statusname}"
	})
	public static String motd_line1 = ChatColor.AQUA + "Bedwars " + ChatColor.DARK_AQUA + "{arena} {status}";

	/**
	 * The second MOTD line. With three of sixteen players it reads 3/16.
	 */
	@ConfigDoc
	public static String motd_line2 = "{players}/{maxplayers}";


	/**
	 * Opens the SIGN section. sign_antispam_delay below is a double, so fractional delays such as
	 * 0.5 fit.
	 */
	@ConfigSection(section = "SIGN")
	@ConfigDoc(lines = "Configurations for the antispam at a sign you can create with \"/bw spawn joinarenasign <arena>\"")
	public static boolean sign_antispam_enabled = true;

	@ConfigDoc
	public static double sign_antispam_delay = 1d;

	@ConfigDoc(lines = {

			"The text of the lines by the sign you can create with \"/bw spawn joinarenasign <arena>\"",
			"Placeholders: {arena}, {status}, {players}, {maxplayers}, {teams}, {teamsize}"
	})
	public static String sign_line1 = ChatColor.BLUE + "{arena}";

	@ConfigDoc
	public static String sign_line2 = ChatColor.GRAY + "------------------";

	@ConfigDoc
	public static String sign_line3 = "{status}";

	@ConfigDoc
	public static String sign_line4 = ChatColor.YELLOW + "{players}" + ChatColor.GRAY + " / " + ChatColor.YELLOW + "{maxplayers}";


	/**
	 * Defaults to off. The block under each sign uses signblock_material, coloured with the
	 * DyeColor for the arena's current state.
	 */
	@ConfigDoc(lines = "A block will be placed under each sign with the material of 'signblock-material' and the color of 'signblock-color-*' if this config is enabled")
	public static boolean signblock_enabled = false;

	@ConfigDoc(lines = "The material of the block")
	public static PersistentBlockData signblock_material = PersistentBlockData.fromMaterial(MaterialMapping.WHITE_TERRACOTTA.getMaterial());

	/**
	 * Four states map to four fields, but stopped and reseting both use RED, so those two states
	 * look the same on the block.
	 */
	@ConfigDoc(lines = "The color of the block at the specific states")
	public static DyeColor signblock_color_stopped = DyeColor.RED;

	@ConfigDoc
	public static DyeColor signblock_color_lobby = DyeColor.YELLOW;

	@ConfigDoc
	public static DyeColor signblock_color_running = DyeColor.ORANGE;

	@ConfigDoc
	public static DyeColor signblock_color_reseting = DyeColor.RED;


	/**
	 * Unlike sign_line1 to sign_line4, these run translateAlternateColorCodes at class load. The
	 * '&' codes in the stored defaults are already turned into section-sign colour codes.
	 */
	@ConfigDoc(lines = {

			"The text of the lines of the stats sign which you can create with \"/bw spawn rankingsign <place>\"",
			"Placeholders: {player}, {rank}, {kd}, {wl}, {winstreak}, {wins}, {loses}, {kills}, {deaths}, {bedsdestroyed}, {roundsplayed}, {playtime}, {finalkills}"
	})
	public static String statssign_line1 = ChatColor.translateAlternateColorCodes('&', "&8&m--&r &8#{rank} &8&m--");

	@ConfigDoc
	public static String statssign_line2 = ChatColor.translateAlternateColorCodes('&', "&l{player}");

	@ConfigDoc
	public static String statssign_line3 = ChatColor.translateAlternateColorCodes('&', "&c&l{wl}");

	@ConfigDoc
	public static String statssign_line4 = ChatColor.translateAlternateColorCodes('&', "W/L");


	/**
	 * Opens the SCOREBOARD section. The default true gives players a scoreboard.
	 */
	@ConfigSection(section = "SCOREBOARD")
	@ConfigDoc(lines = "If this config is disabled, players aren't getting a scoreboard (black box at the right from their screen)")
	public static boolean scoreboard_enabled = true;


	/**
	 * Three heart states: alive, bed gone, and dead in grey. With the bed gone and two players
	 * left, {playersremaining} shows '2' in red.
	 */
	@ConfigDoc(lines = {

			"The look of the heart on the scoreboard during different team states",
			"The placeholder is available as {heart} in the eachteam line of the scoreboard",
			"Placeholders: {playersremaining}"
	})
	public static String scoreboard_heart_alive = ChatColor.RED + "\u2764";

	@ConfigDoc
	public static String scoreboard_heart_bed_gone = ChatColor.RED + "{playersremaining}";

	@ConfigDoc
	public static String scoreboard_heart_dead = ChatColor.GRAY + "\u2764";


	/**
	 * Holds raw '&' codes, not codes converted at load like the stats sign lines.
	 */
	@ConfigDoc(lines = {

			"This placeholder is available as {team-indicator} in the eachtime line of the scoreboard. ",
			"Can be used to indicate the players team"
	})
	public static String scoreboard_team_indicator_placeholder = "&7You";


	/**
	 * Defaults to false. Empty teams are left off the in-game scoreboard.
	 */
	@ConfigDoc(lines = "Whether the ingame scoreboard should display empty teams or not")
	public static boolean scoreboard_ingame_display_emptyteams = false;


	/**
	 * A fixed-size list of eight Team constants, giving the order in which teams appear on the
	 * scoreboard.
	 */
	@ConfigDoc(lines = "The order in which teams will display on the scoreboard")
	public static List<Team> eachteam_sortation = Arrays.asList(new Team[]{
			Team.RED,
			Team.BLUE,
			Team.LIGHT_GREEN,
			Team.YELLOW,
			Team.CYAN,
			Team.WHITE,
			Team.PINK,
			Team.GRAY,
		}
	);


	/**
	 * Opens the CHAT section. The default false keeps titles out of the chat.
	 */
	@ConfigSection(section = "CHAT")
	@ConfigDoc(lines = {

			"If this config is enabled, every title-message will be sent to the player in the chat",
			"Read more about titles right here: http://minecraft.gamepedia.com/Commands#title"
	})
	public static boolean title_inchat = false;


	/**
	 * Under Bukkit's EventPriority, LOWEST runs first and MONITOR last. HIGH therefore lets
	 * listeners at LOWEST through NORMAL change the message before this plugin handles it.
	 */
	@ConfigDoc(lines = {

			"Bukkit plugins listen to so called \"events\". The order of each plugin is determined by priorities.",
			"This config changes the priority in which the plugin listens to the chat event.",
			"You may choose between the priorities: LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR (not recommended)",
			"LOWEST gets called first, MONITOR the last.",
			"If you aren't having any conflicts with other plugin (because your e.g. not using a chat plugin), then you should leave this config as it is."
	})
	public static EventPriority chat_event_listener_priority = EventPriority.HIGH;


	/**
	 * Per its doc, the prefix rule is dropped for one-person teams.
	 */
	@ConfigDoc(lines = {

			"If this config is enabled, player will have to write <teamchat-public-prefix> to write with other teams",
			"The chat prefix will get disabled if there is only one person on the team"
	})
	public static boolean teamchat_enabled = true;

	/**
	 * A message starting with '@' goes to all teams; other messages go to teammates only.
	 */
	@ConfigDoc(lines = {

			"What prefix players have to write before their message to chat with other teams",
			"Examples:",
			"Hello mates - only visible for team mates",
			"@hello others! - visible for everyone"
	})
	public static String teamchat_public_prefix = "@";

	/**
	 * A grey '[ALL] ' with a trailing space, so any text that follows stays separated.
	 */
	@ConfigDoc(lines = {

			"The prefix that will be added to the message to make the people know that he's writing globally",
			"With \"customchatmessage-enabled\" set to true: Replaces {public-prefix} placeholder with this one (allowing you to add it anywhere in the message)",
			"It being set to false: Adds this behind the message written"
	})
	public static String teamchat_public_prefix_msg = ChatColor.GRAY + "[ALL] ";

	@ConfigDoc(lines = {

			"Whenever a player sends a message, the plugin is going to hint them once every few days on how write globally",
			"The messages that will get send are \"TeamChat_Enabled_Hint\" and \"TeamChat_Disabled_Solo_Hint\" (found in the messages file)"
	})
	public static boolean teamchat_hint_enabled = true;


	/**
	 * Defaults to off. customchatmessage_message and its lobby variant are applied while this is
	 * on.
	 */
	@ConfigDoc(lines = "If this config is enabled, chat-messages are getting changed as specified at customchatmessage-message")
	public static boolean customchatmessage_enabled = false;

	/**
	 * {public-prefix} expands to teamchat_public_prefix_msg for global messages.
	 */
	@ConfigDoc(lines = {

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
		}
	)
	public static String customchatmessage_message = "{public-prefix}&7[{teamcolor}{team}&7] &f{chat}";

	/**
	 * The literal 'EQUALLY' means the lobby reuses customchatmessage_message instead of a separate
	 * template.
	 */
	@ConfigDoc(lines = {

		"Same as \"customchatmessage-message\", but while the arena is in the lobby state",
		"Use \"EQUALLY\" to use the same message as ingame"
	})
	public static String customchatmessage_message_lobby = "EQUALLY";


	/**
	 * Used for {team} when the player has no team; '/' by default.
	 */
	@ConfigDoc(lines = "What should be used for the {team} placeholder if the player isn't in a team")
	public static String customchatmessage_message_placeholder_team_none = "/";


	/**
	 * Prepending "" forces string concatenation, so the stored value is just the red colour code.
	 */
	@ConfigDoc(lines = "What should be used for the {teamcolor} placeholder if the player isn't in a team")
	public static String customchatmessage_message_placeholder_teamcolor_none = "" + ChatColor.RED;


	/**
	 * Defaults to true. Custom chat formatting only applies to players who are playing.
	 */
	@ConfigDoc(lines = "If this config is enabled, custom-chat-messages are only getting changed for playing players")
	public static boolean customchatmessage_onlyfor_players = true;


	/**
	 * Per its doc, it applies even with customchatmessage_enabled off.
	 */
	@ConfigDoc(lines = {

			"If this config is enabled, chat-messages by an spectator are getting changed as specified at customchatmessage-message",
			"Affects even without \"customchatmessage-enabled\" being enabled"
	})
	public static boolean customchatmessage_spectator_enabled = true;

	/**
	 * The default false keeps spectator messages visible only to other spectators.
	 */
	@ConfigDoc(lines = "If this config is disabled, chat-messages by an spectator will only be visible for other spectators")
	public static boolean customchatmessage_spectator_public = false;

	@ConfigDoc(lines = {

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
	 * Hides messages from people outside the round from players in it.
	 */
	@ConfigDoc(lines = "If this config is enabled, messages by players who aren't playing won't be visible for players who are playing")
	public static boolean chat_others_unvisible = false;


	/**
	 * Works the other way from chat_others_unvisible. It hides players' messages from outsiders in
	 * the same arena but not from spectators.
	 */
	@ConfigDoc(lines = "If enabled then messages by playing players will be hidden for players who aren't playing (except spectators) in the same arena")
	public static boolean chat_playing_private = false;


	/**
	 * Opens the HOLOGRAMS & ENTITY TYPES section. The title text is joined with ChatColor.YELLOW
	 * at class load.
	 */
	@ConfigSection(section = "HOLOGRAMS & ENTITY TYPES")
	@ConfigDoc(lines = {

			"The name of the dealer you can spawn with \"/bw spawn dealer\" or within \"/bw arena setupgui\"",
			"It's possible to have multiple lines by simply splitting the lines through a \\n",
			"Note that \"/bw reload\" won't have any effect. You must restart your server after a change"
	})
	public static String dealer_title = ChatColor.YELLOW + "DEALER";

	/**
	 * The upgrade dealer's title, coloured gold at class load.
	 */
	@ConfigDoc
	public static String upgradedealer_title = ChatColor.GOLD + "UPGRADES";


	/**
	 * Defaults to false, so only right-click opens the shop for most players.
	 */
	@ConfigDoc(lines = {
			"Allow players to left click on the dealer to open the shop, by default only right click is permitted.",
			"This is always enabled for bedrock players for compatibility reasons."
	})
	public static boolean dealer_left_click_openshop = false;


	/**
	 * Defaults to true, so any villager opens the shop, not only dealers spawned by the plugin.
	 */
	@ConfigDoc(lines = "Whether or not it should open the shop when you click on a villager that you didn't spawn with \"/bw spawn dealer\"")
	public static boolean villager_interact_openshop = true;

	@ConfigDoc(lines = {

			"Run a command when you interact a villager that you did not spawn with \"/bw spawn dealer\". Leave it empty to disable",
			"Placeholders: {player}, {playeruuid}, {entityid}"
	})
	public static String villager_interact_runcommand = "";


	/**
	 * True runs villager_interact_runcommand from the console; false runs it as the player who
	 * clicked.
	 */
	@ConfigDoc(lines = {

			"True: The console will execute 'villager-interact-runcommand'",
			"False: It'll act like if the player wrote the command"
	})
	public static boolean villager_interact_runcommand_asop = false;


	/**
	 * A Pair of entity kind and skin data. Each of the four defaults creates its own
	 * VillagerSpawnData, so no two fields share that object.
	 */
	@ConfigDoc(lines = {

			"You can change the hologram types for the dealer, hub and teamselect here.",
			"Wiki entry: https://links.example/mbww4",
			"You can choose between:",
			" - Villager",
			" - NPC[<UUID from owner of skin>]",
			" - NPC[self]",
			" - ArmorStand{<Parameters>}"
	})
	public static Pair<EntityKind, SkinProperties> entitytype_dealer = new Pair<EntityKind, SkinProperties>(
			EntityKind.VILLAGER,
			new VillagerSpawnData()
	);

	/**
	 * Same VILLAGER default as the dealer, with its own VillagerSpawnData instance.
	 */
	@ConfigDoc
	public static Pair<EntityKind, SkinProperties> entitytype_arenasguistatue = new Pair<EntityKind, SkinProperties>(
			EntityKind.VILLAGER,
			new VillagerSpawnData()
	);

	@ConfigDoc
	public static Pair<EntityKind, SkinProperties> entitytype_teamselect = new Pair<EntityKind, SkinProperties>(
			EntityKind.VILLAGER,
			new VillagerSpawnData()
	);

	@ConfigDoc
	public static Pair<EntityKind, SkinProperties> entitytype_upgradedealer = new Pair<EntityKind, SkinProperties>(
			EntityKind.VILLAGER,
			new VillagerSpawnData()
	);


	/**
	 * A factor on the spacing between hologram lines. 1.0 keeps the base spacing, and 2.0 would
	 * double the gap.
	 */
	@ConfigDoc(lines = {

			"The vertical spacing factor between the hologram title lines.",
			"This applies to stats holos, dealers, spawners, and more."
	})
	public static double hologram_title_vertical_spacings = 1d;


	/**
	 * Opens the PLACEHOLDERS section; the string below is used outside arenas.
	 */
	@ConfigSection(section = "PLACEHOLDERS")
	@ConfigDoc(lines = "This string will be used for the provided PAPI placeholders whenever the player is not inside an arena")
	public static String placeholderapi_not_inside_arena = "";


	/**
	 * Keys are mode names used in the placeholder, and values are arena-picker expressions. '[]'
	 * carries no filter, while the other four filter on players_per_team. It is an anonymous
	 * HashMap subclass built by double-brace initialization.
	 */
	@ConfigDoc(lines = {

			"Create custom mode placeholders to how many players are in certain arenas",
			"Example: Config -> 'bigArena: [teams=12]' PAPI Placeholder -> '%mbedwars_players-in-mode-bigArena%'",
			"Read more about arena pickers: https://links.example/mbww15"
	}, exported = false)
	public static Map<String, String> player_picker_placeholder = new HashMap<String, String>(){{
		put("all", "[]");
		put("solos", "[players_per_team=1]");
		put("doubles", "[players_per_team=2]");
		put("trios", "[players_per_team=3]");
		put("quads", "[players_per_team=4]");
	}};


	/**
	 * The pattern 'MM.dd.yyyy' puts a two-digit month first, then a two-digit day, then the
	 * four-digit year, separated by dots.
	 */
	@ConfigDoc(lines = {

			"Create custom mode placeholders to how many players are in certain arenas",
			"Example: Config -> 'bigArena: [teams=12]' PAPI Placeholder -> '%mbedwars_players-in-mode-bigArena%'",
			"Read more about arena pickers: https://links.example/mbww15",
			"The format of the dates which are being used"
	}, exported = false)
	public static DateFormat dateformat = DateFormat.of("MM.dd.yyyy");


	/**
	 * Returned for a player without a team, in place of a team colour.
	 */
	@ConfigDoc(lines = "The value that %mbedwars_playerarena-current-team-color% returns if a player does not have a team")
	public static String placeholderapi_no_team_color = "";


	/**
	 * AUTO prefers a nickname when one exists. The two other options always return the display
	 * name or the real name.
	 */
	@ConfigDoc(lines = {

			"How player names should be formatted throughout the plugin",
			"AUTO - Returns the player nick if one exists, otherwise returns the player's name",
			"DISPLAY_NAME - Returns the player's display name",
			"REAL_NAME - Returns the player's unformatted name"
	})
	public static PlayersDisplayName players_public_displayed_name = PlayersDisplayName.AUTO;


	@ConfigDoc(lines = "The ip for the placeholder {ip} in the scoreboard", exported = false)
	public static String ip_display = "myserver.com";


	/**
	 * Tokens for each team shown in one horizontal line. The three entries cover alive, bed gone
	 * and dead, and each is drawn in the team colour.
	 */
	@ConfigDoc(lines = {

		"Allows you to display all of the teams, in the current arena, in a horizontal line.",
		"To use this feature, simply add this placeholder into the ingame scoreboard config file: {teamsleft}",
		"Placeholders: {team}, {teamcolor} {playersremaining}"
	})
	public static String scoreboard_ingame_teamsleft = "{teamcolor}\u25a3";

	/**
	 * With the bed gone and three players left, it shows 3 in the team colour.
	 */
	@ConfigDoc
	public static String scoreboard_ingame_teamsleft_bed_gone = "{teamcolor}{playersremaining}";

	@ConfigDoc
	public static String scoreboard_ingame_teamsleft_dead = "{teamcolor}X";


	/**
	 * Experience rewards for the integration this section names. The amounts below are ints
	 * awarded per event.
	 */
	@ConfigSection(section = "PLUGIN: PvPLevels")
	@ConfigDoc(lines = {
			"Enabling this will give players a specified amount of exp if they do something special like breaking a bed",
			"Requires of course the plugin PvPLevels"
	})
	public static boolean pvplevels_enabled = true;


	/**
	 * Per-event amounts: win 100, lose 60, bed 20. A final kill (7) earns more than a normal kill
	 * (5), and killing the last player of a team earns 8.
	 */
	@ConfigDoc(lines = "The amount of exp that'll be given for doing an event")
	public static int pvplevels_exp_win = 100;

	@ConfigDoc
	public static int pvplevels_exp_lose = 60;

	@ConfigDoc
	public static int pvplevels_exp_beddestroy = 20;

	@ConfigDoc
	public static int pvplevels_exp_killplayer = 5;

	@ConfigDoc
	public static int pvplevels_exp_killplayer_final = 7;

	@ConfigDoc
	public static int pvplevels_exp_killplayer_lastinteam = 8;


	/**
	 * Coin rewards mirror the exp table exactly: 100, 60, 20, 5, 7 and 8.
	 */
	@ConfigSection(section = "PLUGIN: DKCoins/NickAPI (Coins)")
	@ConfigDoc(lines = {
			"Enabling this will give players a specified amount of coins if they do something special as breaking a bed",
			"Obviously requires DKCoins or NickAPI installed"
	})
	public static boolean coins_enabled = true;


	/**
	 * A win pays 100 coins and a loss 60, so a loss still earns most of a win.
	 */
	@ConfigDoc(lines = "The amount of coins that'll be given for doing an event")
	public static int coins_give_win = 100;

	@ConfigDoc
	public static int coins_give_lose = 60;

	@ConfigDoc
	public static int coins_give_beddestroy = 20;

	@ConfigDoc
	public static int coins_give_killplayer = 5;

	@ConfigDoc
	public static int coins_give_killplayer_final = 7;

	@ConfigDoc
	public static int coins_give_killplayer_lastinteam = 8;


	/**
	 * Defaults to on. It works with any party system hooked into the plugin.
	 */
	@ConfigSection(section = "PLUGIN: Parties/PaF etc.")
	@ConfigDoc(lines = {

			"Make members of a party follow their leader if he joins an arena",
			"This is for any plugin that has a party system that is hooked into this plugin",
			"See the wiki for more info: https://links.example/mbww18"
	})
	public static boolean parties_member_follow_enabled = true;


	/**
	 * Opens the AUTOMATIC JOIN section; defaults to off.
	 */
	@ConfigSection(section = "AUTOMATIC JOIN")
	@ConfigDoc(lines = {
			"If this config is enabled, people will automatically join an arena if they're joining the server.",
			"IMPORTANT: It's NOT recommended to use this with BungeeCord. We recommend you to use the BungeeCord Addon!"
	})
	public static boolean autojoin_enabled = false;


	/**
	 * Accepts an arena-picker expression as well as a plain arena name, as the doc example shows.
	 */
	@ConfigDoc(exported = false, lines = {

			"Specify the arena they will enter (autojoin-enabled has to be enabled for this)",
			"Did you enable \"voting\" and would like to make people automatically spectate the active match?",
			"Or did you enable \"voting\" and would like to auto-start a new arena with your active Cloud System?",
			"Then you might want to insert the following: %best_prefer_non_voting[status=3 | type=\"voting\"]%",
			"Read more about arena pickers: https://links.example/mbww15"
	})
	public static String autojoin_arena = "";


	/**
	 * When true, autojoin_arena is ignored and only the send-back method in autojoin_way runs.
	 */
	@ConfigDoc(lines = {

			"Enable this if you don't actually want to make the player automatically join an arena,",
			"but instead would like to only send him back using the below configs",
			"If this config is set to true, then the config \"autojoin-arena\" has no use"

	})
	public static boolean autojoin_only_send_back = false;


	/**
	 * KickAction constants use mixed case, such as Kick, which matches the names in the doc.
	 */
	@ConfigDoc(lines = {
			"Specify the way how the player should be send back.",
			"You can choose between 'Kick', 'BungeeCord' and 'Nothing'."
	})
	public static KickAction autojoin_way = KickAction.Kick;


	@ConfigDoc(exported = false, lines = {
			"Make sure to fill this if you chose BungeeCord above.",
			"Remember: This won't work with the BungeeCord Add-On"
	})
	public static String autojoin_way_bungeecord_lobby = "name_of_lobby";


	/**
	 * Opens the CLOUDSYSTEM section. cloudsystem_arena names the arena whose data is sent.
	 */
	@ConfigSection(section = "CLOUDSYSTEM")
	@ConfigDoc(lines = {

			"If config is enabled, this plugin will send the arena data which has been specified in the config 'cloudsystem-arena' to the CloudSystem",
			"Currently supported CloudSystems: CloudSystemIO, CaveCloud, CloudNetV2, CloudNetV3, TimoCloud, ReformCloud",
			"Wiki page: https://links.example/mbww6"
	})
	public static boolean cloudsystem_enabled = false;


	@ConfigDoc(exported = false, lines = {"Specify here which arena should be send to the CloudSystem"})
	public static String cloudsystem_arena = "";


	/**
	 * With the default ARENA, the arena fills the extra field, or the MOTD when that field is
	 * missing.
	 */
	@ConfigDoc(lines = {

			"What the extra field should be.",
			"If the config does not have an extra field, the motd will be set with the extra.",
			"You can choose between:",
			" - NONE",
			" - ARENA",
			" - TEAMS_X_TEAMPLAYERS"
	})
	public static CloudSystemExtra cloudsystem_extra = CloudSystemExtra.ARENA;


	/**
	 * Opens the STORAGE section. The enum type StatsUuidIndex holds the backend choice, with LOCAL
	 * as the default.
	 */
	@ConfigSection(section = "STORAGE")
	@ConfigDoc(lines = {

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

	/**
	 * Connection settings shared by the SQL backends. Most are marked exported = false, and the
	 * default port is 3306.
	 */
	@ConfigDoc(lines = "The settings of your SQL database", exported = false)
	public static String sql_host = "localhost";
	@ConfigDoc(exported = false)
	public static int sql_port = 3306;
	@ConfigDoc(exported = false)
	public static String sql_database = "mbedwars";
	@ConfigDoc(exported = false)
	public static String sql_user = "root";
	@ConfigDoc(exported = false)
	public static String sql_password = "123456";

	/**
	 * A query string: it starts with '?' and separates key=value pairs with '&'. The doc says it
	 * has no effect for MICROSOFT_SQL.
	 */
	@ConfigDoc(lines = {
		"Do not change it unless you actually know what you are doing. Things might break if you are not cautious",
		"This config has no effect for MICROSOFT_SQL"
	}, exported = false)
	public static String sql_parameters = "?useUnicode=yes&characterEncoding=UTF-8&allowMultiQueries=true&serverTimezone=UTC";

	/**
	 * These two flags only concern MICROSOFT_SQL.
	 */
	@ConfigDoc(lines = "These configs are explicit to MICROSOFT_SQL")
	public static boolean sql_mssql_encrypt = true;
	@ConfigDoc
	public static boolean sql_mssql_integrated_security = false;

	/**
	 * MongoDB settings with port 27017. Some of them are marked exported = false and some are not.
	 */
	@ConfigDoc(lines = "The settings of your MongoDB database", exported = false)
	public static String mongodb_host = "localhost";
	@ConfigDoc
	public static int mongodb_port = 27017;
	@ConfigDoc
	public static boolean mongodb_use_ssl = false;
	@ConfigDoc(exported = false)
	public static String mongodb_database = "mbedwars";
	/**
	 * Defaults to false. mongodb_authdb, mongodb_user and mongodb_password sit next to this flag.
	 */
	@ConfigDoc
	public static boolean mongodb_authenticate = false;
	@ConfigDoc(exported = false)
	public static String mongodb_authdb = "admin";
	@ConfigDoc(exported = false)
	public static String mongodb_user = "root";
	@ConfigDoc(exported = false)
	public static String mongodb_password = "123456";


	// don't export internal stuff
	@Deprecated
	public static String lobbyvillager_prefix = ChatColor.GOLD + "Bedwars " + ChatColor.YELLOW;


	// messages with prefix
	public static Set<Message> messages_with_prefix = EnumSet.of(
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
	);


	/**
	 * Declared static final with a constant value, so Java inlines 10 into any class that reads it
	 * at compile time, and those classes must be recompiled if it changes. It carries no ConfigDoc
	 * annotation.
	 */
	public static final int autosave_interval = 10;
}
