/*
 * Static hub of the Bedwars plugin: it resolves the plugin's file paths, holds the global
 * registries (arenas, the player-to-arena map, shops, upgrades, lobby items, signs, statues,
 * holographic entities) and offers helpers that read and change them. registerArena adds an arena
 * on the main thread after firing its create event, and the lookups then find arenas by name,
 * location, sign or player, while the sign, lobby and tab-list helpers act on that shared state.
 * Sign names, stats hologram locations and entities are stored with Java object serialization in
 * files fixed by setupFiles, which must run before any of them. Skins are cached per UUID and
 * fetched asynchronously, with callbacks shared between concurrent requests for the same UUID.
 */
package de.ralvoria.bedwars.util;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.ArenaPicker;
import de.ralvoria.bedwars.ArenaPickerParser;
import de.ralvoria.bedwars.ArenaPickerResult;
import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.ArenaPlayers;
import de.ralvoria.bedwars.BridgeEgg;
import de.ralvoria.bedwars.BungeeConnector;
import de.ralvoria.bedwars.ExtensionManager;
import de.ralvoria.bedwars.MBedwars;
import de.ralvoria.bedwars.Permission;
import de.ralvoria.bedwars.PlaceholderHook;
import de.ralvoria.bedwars.PlayerInteractEntityListener;
import de.ralvoria.bedwars.PlayerPacketManager;
import de.ralvoria.bedwars.SpecialItem;
import de.ralvoria.bedwars.StorageManager;
import de.ralvoria.bedwars.StorageType;
import de.ralvoria.bedwars.TeamSelectGui;
import de.ralvoria.bedwars.WorldManager;
import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.api.CustomLobbyItem;
import de.ralvoria.bedwars.api.ExtraItem;
import de.ralvoria.bedwars.api.ShopOpenType;
import de.ralvoria.bedwars.api.Spawner;
import de.ralvoria.bedwars.api.SpectateReason;
import de.ralvoria.bedwars.api.arena.picker.ArenaConditionVariable;
import de.ralvoria.bedwars.api.arena.picker.ArenaPickerExecutor;
import de.ralvoria.bedwars.api.event.ArenaCreateEvent;
import de.ralvoria.bedwars.api.player.PlayerAchievement;
import de.ralvoria.bedwars.config.Config;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.config.RankingStatueConfig;
import de.ralvoria.bedwars.config.StatsSignConfig;
import de.ralvoria.bedwars.ItemKind;
import de.ralvoria.bedwars.game.IEntity;
import de.ralvoria.bedwars.game.IEntity.IEntityType;
import de.ralvoria.bedwars.game.LobbyItem;
import de.ralvoria.bedwars.game.LobbyItem.LobbySpecialType;
import de.ralvoria.bedwars.game.Team;
import de.ralvoria.bedwars.Arena2;
import de.ralvoria.bedwars.Arena2.AddPlayerFail;
import de.ralvoria.bedwars.game.arena.ArenaStatus;
import de.ralvoria.bedwars.game.arena.RegenerationType;
import de.ralvoria.bedwars.game.location.XYZ;
import de.ralvoria.bedwars.game.location.XYZW;
import de.ralvoria.bedwars.game.shop.Shop;
import de.ralvoria.bedwars.ShopPage2;
import de.ralvoria.bedwars.game.shop.upgrade.DefaultUpgradeType;
import de.ralvoria.bedwars.game.shop.upgrade.Upgrade;
import de.ralvoria.bedwars.game.shop.upgrade.UpgradeShop;
import de.ralvoria.bedwars.game.shop.upgrade.UpgradeType;
import de.ralvoria.bedwars.game.stats.Ranking;
import de.ralvoria.bedwars.game.stats.RankingStatue;
import de.ralvoria.bedwars.game.stats.StatsSign;
import de.ralvoria.bedwars.libraries.com.google.gson.Gson;
import de.ralvoria.bedwars.libraries.com.google.gson.GsonBuilder;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonArray;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.message.MessageRegistry;
import de.ralvoria.bedwars.versions.NMSClass;
import de.ralvoria.bedwars.versions.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.FireworkEffect;
import org.bukkit.FireworkEffect.Type;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitRunnable;

public class BedwarsUtil {

	// Files
	public static File pluginsFolder, pluginFolder, pluginCopyFile, dataFolder, arenaBlocksFile, arenaDataFile,
			backupsFolder, skinCacheFolder, modulesCacheFolder, playersFolder,
			languageFolder, addOnsFolder,
			configFile, statsHologramLinesFile, achievementsFile,
			itemSpawnersFile, lobbyFile, rankingLinesFile, scoreboardIngameFile, scoreboardLobbyFile,
			shopFile, upgradeShopFile, soundsFile, spectatorInventoryFile,
			dataCfgFile, holographicsFile, hologramsFile, signsFile, rankingFile, statsSignFile, amFile;
	/**
	 * Still assigned by setupFiles but left out of getDataFolders.
	 */
	@Deprecated
	public static File playerAchievementsFolder, playerInvsFolder, playerStatsFolder, achievementsCm2File;

	// Static
	public static final String PREFIX = ChatColor.GOLD+ "M"+ ChatColor.YELLOW+ "Bedwars "+ ChatColor.DARK_GRAY+ ">> "+ ChatColor.GRAY+ "%s"+ ChatColor.DARK_GRAY+ " <<",
		POSITION_AXE_MESSAGE = String.format(PREFIX, "Position Axe"),
		BED_MESSAGE = String.format(PREFIX, "%s "+ ChatColor.GRAY+ "Bed"),
		SETUP_ITEM_MESSAGE = String.format(PREFIX, "Setup Item");
	/**
	 * registerArena compares this with Thread.currentThread() and throws when they differ;
	 * iterateLocations compares it to decide when chunk loading must go through a Synchronizer. It
	 * has to be set before either of them runs.
	 */
	public static Thread mainThread;
	public static final boolean DEBUG = true;
	public static final Random RAND = new Random();
	public static final int SIZE_LIMIT = 10;

	// Managers
	public static ExtensionManager extensionManager;
	public static MessageRegistry messageRegistry;
	public static BungeeManager bungeeManager;
	public static WorldManager worldManager;

	// Gson
	public static final Gson gson = new Gson(),
			prettyGson = new GsonBuilder().setPrettyPrinting().create();

	// Misc
	public static boolean
		ready = true;

	public static Set<PlayerAchievement> playerAchievements = new HashSet<>();

	/**
	 * sendToLobby teleports here when a location is present; otherwise it logs a warning and uses
	 * a fixed fallback point in the main world.
	 */
	public static SavedLocation gameDoneLocation = new SavedLocation();

	public static final long timeoutMillis = 5000;
	public static final float defaultSpeed = 0.1F;

	/**
	 * Maps a join sign's block position to the name of its arena. loadSignArenas replaces the
	 * whole map from signsFile and saveSignArenas writes it back; getArenaBySign and updateSigns
	 * remove entries whose world, sign or arena is gone.
	 */
	public static Map<XYZW, String> signArenaNames = new HashMap<XYZW, String>();
	public static List<RankingStatue> rankingStatues = new ArrayList<RankingStatue>();
	public static Map<String, StatsSign> statsSigns = new HashMap<String, StatsSign>();
	/**
	 * Replaced wholesale by loadStatsLocations from hologramsFile and written back by
	 * saveStatsLocations.
	 */
	public static List<XYZW> statsLocations = new ArrayList<XYZW>();
	/**
	 * createEntityMap puts an empty list under every IEntityType, so get(type) in spawnEntity and
	 * removeEntity finds a list without a null check.
	 */
	public static Map<IEntityType, List<IEntity>> entitiesByType = createEntityMap();
	/**
	 * Filled only by loadEntities with entities that were dropped from the spawn lists, keyed by
	 * their stored world name.
	 */
	public static Map<String, List<IEntity>> entitiesByWorld = new HashMap<>();
	public static de.ralvoria.bedwars.holographic.HologramManager hologramManager = new de.ralvoria.bedwars.holographic.HologramManager();

	public static List<Arena2> arenas = new ArrayList<Arena2>(),
			pendingArenas = new ArrayList<>();
	/**
	 * Keyed by the Player object. getPlayerArena reads it, and the tab-list helpers treat its keys
	 * as the players who are inside an arena.
	 */
	public static Map<Player, Arena2> playerArenas = new HashMap<>();
	public static List<ShopPage2> shopPages = new ArrayList<>();
	public static List<LobbyItem> lobbyItems = new ArrayList<>();
	public static List<ExtraItem> extraItems = new ArrayList<>();
	public static List<Spawner> spawners = new ArrayList<>();
	public static List<CustomLobbyItem> customLobbyItems = new ArrayList<>();
	public static List<Runnable> enableTasks = new ArrayList<>(),
			disableTasks = new ArrayList<>();
	public static Map<String, UpgradeType> upgradeTypes = new HashMap<>();
	public static List<Upgrade> upgrades = new ArrayList<>();
	public static List<DefaultUpgradeType> defaultUpgradeTypes = new ArrayList<>(Arrays.asList(DefaultUpgradeType.values()));
	public static Map<Player, PlayerPacketManager> openShops = new HashMap<>();
	public static List<de.ralvoria.bedwars.game.arena.ArenaUpdateListener> updateListeners = new ArrayList<>();
	public static StorageManager storage;
	public static ArenaPicker arenaPicker = new ArenaPicker();
	public static Map<String, ArenaConditionVariable<?>> conditionVariables = new HashMap<>();
	public static Map<String, ArenaPickerExecutor> pickerExecutors = new HashMap<>();
	public static Map<Player, Location> savedLocations = new HashMap<>();

	private static Arena2 defaultArena = null;
	public static boolean entitiesLoaded = false;
	/**
	 * Number of deferred saveEntities retries that are waiting; saveEntities keeps it at one or
	 * less.
	 */
	private static int scheduledSaves = 0;
	/**
	 * Callbacks for skin downloads that are still running, keyed by UUID. requestSkin appends
	 * later requests to the existing list instead of starting a second download.
	 */
	private static Map<UUID, List<Consumer<SkinData>>> skinCallbacks = new HashMap<>();

	/**
	 * Every file and folder field is null until this runs, and it reads MBedwars.instance, so the
	 * plugin instance must exist first. Player data goes under data/players, configuration files
	 * sit directly in the plugin folder, and serialized runtime data (.cfg) sits in data.
	 */
	public static void setupFiles(){
		// init
		pluginsFolder = MBedwars.instance.getDataFolder().getParentFile();

		pluginFolder = MBedwars.instance.getDataFolder();

		pluginCopyFile = new File(pluginsFolder, "MBedwars.copy");

		dataFolder = new File(pluginFolder, "data");

		arenaBlocksFile = new File(dataFolder, "arenablocks");
		arenaDataFile = new File(dataFolder, "arenadata");
		playerAchievementsFolder = new File(dataFolder, "playerachievements");
		playerInvsFolder = new File(dataFolder, "playerinvs");
		playerStatsFolder = new File(dataFolder, "playerstats");
		backupsFolder = new File(dataFolder, "backups");
		skinCacheFolder = new File(dataFolder, "skincache");
		modulesCacheFolder = new File(dataFolder, "modulescache");
		playersFolder = new File(dataFolder, "players");

		languageFolder = new File(pluginFolder, "language");
		addOnsFolder = new File(pluginFolder, "add-ons");

		configFile = new File(pluginFolder, "config.cm2");
		statsHologramLinesFile = new File(pluginFolder, "stats-hologram-lines.cm2");

		achievementsFile = new File(pluginFolder, "achievements.yml");
		achievementsCm2File = new File(pluginFolder, "achievements.cm2");
		itemSpawnersFile = new File(pluginFolder, "itemspawners.cm2");
		lobbyFile = new File(pluginFolder, "lobby.cm2");
		rankingLinesFile = new File(pluginFolder, "ranking-lines.cm2");
		scoreboardIngameFile = new File(pluginFolder, "scoreboard-ingame.cm2");
		scoreboardLobbyFile = new File(pluginFolder, "scoreboard-lobby.cm2");
		shopFile = new File(pluginFolder, "shop.cm2");
		upgradeShopFile = new File(pluginFolder, "upgrade-shop.cm2");
		soundsFile = new File(pluginFolder, "sounds.cm2");
		spectatorInventoryFile = new File(pluginFolder, "spectator-inventory.cm2");

		dataCfgFile = new File(dataFolder, "data.cfg");
		holographicsFile = new File(dataFolder, "holographics.cfg");
		hologramsFile = new File(dataFolder, "holograms.cfg");
		signsFile = new File(dataFolder, "signs.cfg");
		rankingFile = new File(dataFolder, "ranking.cfg");
		statsSignFile = new File(dataFolder, "stats-sign.cfg");
		amFile = new File(dataFolder, "am.cfg");
	}

	/**
	 * Returns the plugin folder, the data folder and the entries below it that the plugin owns.
	 * Single configuration files and the deprecated folders are not included.
	 */
	public static File[] getDataFolders(){
		return new File[]{ pluginFolder, dataFolder, arenaBlocksFile, arenaDataFile, backupsFolder, skinCacheFolder, modulesCacheFolder, languageFolder, addOnsFolder, playersFolder };
	}

	/**
	 * Absolute difference of two values, so the order of the arguments does not matter:
	 * distance(3, 7) and distance(7, 3) both return 4.
	 */
	public static double distance(double Value1, double Value2){
		return Value1>Value2 ? Value1-Value2 : Value2-Value1;
	}

	public static boolean areArenasResetting(){
		if(arenas.size() == 0) return false;

		for(Arena2 arena : arenas){
			if(arena.getStatus() == ArenaStatus.Resetting)
				return true;
		}

		return false;
	}

	public static boolean registerArena(Arena2 arena){
		return registerArena(arena, null);
	}

	/**
	 * Must run on mainThread or it throws ConcurrentModificationException. A name already present
	 * with the same case makes it return false without firing anything. The event, the hub packet,
	 * the arena handler and the update notification all happen before the arena is added to
	 * arenas, so any of them that looks the arena up by name will not find it yet.
	 */
	public static boolean registerArena(Arena2 arena, @Nullable Player issue){
		if(mainThread != Thread.currentThread())
			throw new ConcurrentModificationException("Only run this method in the main thread");

		//Return if already registered
		if(arenas.stream().filter(other -> other.getName().equals(arena.getName())).findAny().isPresent())
			return false;

		// Call Event
		final ArenaCreateEvent event = new ArenaCreateEvent(arena, issue);

		// The event result is not read afterwards, so listeners cannot stop the registration here.
		Bukkit.getPluginManager().callEvent(event);

		if(MBedwars.isHubEnabled())
			MBedwars.bungeeHub.send(
					new de.ralvoria.bedwars.ArenaAddPacket(arena));

		// When issue is non-null the creator is stored only after the event and handler calls, so
		// those calls see no creator on the arena yet.
		MBedwars.arenaHandler.handleAdd(arena);

		// Notify arena update listeners
		notifyUpdate(arena, de.ralvoria.bedwars.game.arena.ArenaUpdateListener.UpdateType.ADD);

		if(issue != null)
			arena.setCreator(issue);

		// prepare runs before the arena is added to arenas, so a failure inside prepare leaves it
		// unregistered even though the event and handlers have already seen it.
		arena.prepare();

		// Register
		arenas.add(arena);

		return true;
	}

	/**
	 * Compares the world and the exact double coordinates, ignoring yaw and pitch. A world that is
	 * null on loc1 throws.
	 */
	public static boolean equals(Location loc1, Location loc2){
		return loc1.getWorld().equals(loc2.getWorld()) &&
				loc1.getX() == loc2.getX() &&
				loc1.getY() == loc2.getY() &&
				loc1.getZ() == loc2.getZ();
	}

	/**
	 * Returns the first registered arena whose bounds contain the location; getArenas returns all
	 * of them when arenas overlap.
	 */
	public static @Nullable Arena2 getArenaAt(Location location){
		for(Arena2 arena: arenas){
			if(arena.isInside(location))
				return arena;
		}

		return null;
	}

	public static @Nullable Arena2 getPlayerArena(Player player){
		return playerArenas.get(player);
	}

	/**
	 * A name starting with "%" is treated as an arena picker expression instead of a literal name.
	 * Plain names are matched exactly first and then without case, so with both "Castle" and
	 * "castle" registered, "castle" returns the exact match and "CASTLE" returns whichever of the
	 * two comes first.
	 */
	public static @Nullable Arena2 getArenaByName(String name){
		// Arena Picker Name?
		if(name.startsWith("%") && name.startsWith("%")){
			// Any parse or executor failure is printed and turned into null, the same result as
			// when no arena is found.
			try{
				final ArenaPickerResult result = new ArenaPickerParser()
						.parse(name);
				List arenas = null;

				// With a condition, only arenas from the local list that pass check() are
				// candidates; without one, the full list from BedwarsAPI is handed to the
				// executor.
				if(result.getCondition() != null){
					arenas = new ArrayList<>();

					for(Arena2 arena: BedwarsUtil.arenas){
						if(result.getCondition().check(arena))
							arenas.add(arena);
					}

				}else arenas = BedwarsAPI.getArenas();

				if(arenas.size() == 0)
					return null;

				// The executor picks one arena from the candidates and receives defaultArena as an
				// extra argument; the result is cast back to Arena2.
				return (Arena2) result.getExecutor().run(arenas, BedwarsUtil.defaultArena);
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		}

		// exact name
		for(Arena2 arena: arenas){
			// The exact-case pass runs over the whole list before any case-insensitive comparison,
			// so an exact match always wins.
			if(arena.getName().equals(name))
				return arena;
		}

		// case insensitive
		for(Arena2 arena: arenas){
			if(arena.getName().equalsIgnoreCase(name))
				return arena;
		}

		return null;
	}

	/**
	 * Case-insensitive name match that skips the arena equal to except; null when only except
	 * carries that name.
	 */
	public static @Nullable Arena2 getOtherArenaByName(String name, Arena2 except){
		for(Arena2 a: BedwarsUtil.arenas){
			if(!a.getName().equalsIgnoreCase(name) || a.equals(except))
				continue;

			return a;
		}

		return null;
	}

	/**
	 * Searches signArenaNames for the clicked block and removes stale entries as it goes. Entries
	 * are removed when their world is unloaded while no world load is in progress and no
	 * World-regenerating arena uses that world name, or when their position matches the block but
	 * their arena name no longer resolves. The scan stops at the first match, so entries after it
	 * are not checked.
	 */
	public static @Nullable Arena2 getArenaBySign(Block block){
		if(block == null || block.getType() == null || !BlockUtil.isSign(block))
			return null;

		final Iterator<Map.Entry<XYZW, String>> it = signArenaNames.entrySet().iterator();

		while(it.hasNext()){
			final Map.Entry<XYZW, String> ent = it.next();
			final XYZW loc = ent.getKey();
			final World world = loc.getWorld();

			// A null world is kept while worlds are loading or when a World-regenerating arena
			// owns the name; such entries then fail the world comparison below and are skipped
			// rather than removed.
			if(world != null || de.ralvoria.bedwars.WorldLoader.isLoading() || hasWorldArena(loc.getWorldString())){
				if(!block.getWorld().equals(world) || loc.getX() != block.getX() || loc.getY() != block.getY() || loc.getZ() != block.getZ())
					continue;

				// The stored name goes through getArenaByName, so a stored "%" picker expression
				// is resolved again on each lookup.
				final Arena2 a = getArenaByName(ent.getValue());

				if(a != null)
					return a;

				// the arena doesn't exist anymore
				it.remove();

			}else it.remove(); // the world doesn't exist anymore
		}

		return null;
	}

	/**
	 * Same search and removal rules as getArenaBySign, applied to stats signs; the first sign
	 * whose world and block coordinates match is returned.
	 */
	public static @Nullable StatsSign getStatsSignAt(@Nullable Block block){
		if(block == null || block.getType() == null || !BlockUtil.isSign(block))
			return null;

		final Iterator<StatsSign> it = statsSigns.values().iterator();

		while(it.hasNext()){
			final StatsSign sign = it.next();
			final Location loc = sign.getLocation();
			final World world = loc.getWorld();

			if(world != null || de.ralvoria.bedwars.WorldLoader.isLoading() || hasWorldArena(loc.getWorld().getName())){
				if(!block.getWorld().equals(world) || loc.getX() != block.getX() || loc.getY() != block.getY() || loc.getZ() != block.getZ())
					continue;

				// so yeah we found the stats sign
				return sign;

			}else it.remove(); // the world doesn't exist anymore
		}

		return null;
	}

	/**
	 * Collects every arena whose bounds contain the location, in registration order; the list is
	 * empty when none do.
	 */
	public static List<Arena2> getArenas(Location location){
		List<Arena2> list = new ArrayList<Arena2>();

		for(Arena2 arena: arenas){
			if(arena.isInside(location))
				list.add(arena);
		}

		return list;
	}

	public static List<Arena2> getArenasInWorld(World world){
		List<Arena2> list = new ArrayList<Arena2>();

		for(Arena2 arena: arenas){
			if(arena.getWorld() != null && arena.getWorld().equals(world))
				list.add(arena);
		}

		return list;
	}

	public static LobbyItem getLobbyItemBySlot(int slot){
		for(LobbyItem li: lobbyItems){
			if(li.getSlot() == slot)
				return li;
		}

		return null;
	}

	/**
	 * Returns the first lobby item in the slot that is visible for this arena. For MapVote arenas,
	 * SelectTeam items are skipped while arena.voting is true and VoteArena items while it is
	 * false, so two items can share a slot and switch with the voting flag.
	 */
	public static LobbyItem getLobbyItemForArena(int slot, Arena2 arena){
		for(LobbyItem li: lobbyItems){
			if(li.getSlot() != slot)
				continue;

			if(arena.getRegenerationType() == RegenerationType.MapVote && li.getSpecial() != null){
				if(li.getSpecial().getType() == LobbySpecialType.SelectTeam || li.getSpecial().getType() == LobbySpecialType.VoteArena){
					if(li.getSpecial().getType() == LobbySpecialType.SelectTeam && arena.voting)
						continue;
					else if(li.getSpecial().getType() == LobbySpecialType.VoteArena && !arena.voting)
						continue;
				}
			}

			return li;
		}

		return null;
	}

	public static LobbyItem getLobbyItemByName(String displayName){
		for(LobbyItem li: lobbyItems){
			if(li.getItemStack().getItemMeta().getDisplayName().equalsIgnoreCase(displayName))
				return li;
		}

		return null;
	}

	public static CustomLobbyItem getCustomLobbyItemByName(String itemName){
		for(CustomLobbyItem item: customLobbyItems){
			if(item.getName().equalsIgnoreCase(itemName))
				return item;
		}

		return null;
	}

	/**
	 * Only players in arenas located in that world are counted. Spectators are added when the flag
	 * is set, and a player present in two such arenas appears twice.
	 */
	public static List<Player> getPlayersInWorld(World world, boolean addSpectators){
		List<Player> list = new ArrayList<Player>();

		for(Arena2 arena: getArenasInWorld(world)){
			list.addAll(arena.getPlayers());

			if(addSpectators)
				list.addAll(arena.getSpectators());
		}

		return list;
	}

	public static Spawner getSpawnerByName(String name){
		for(Spawner spawner: spawners){
			if(spawner.getName().equalsIgnoreCase(name))
				return spawner;
		}

		return null;
	}

	/**
	 * Only the material of the boots is compared with the magnet-shoes item; display name and meta
	 * are ignored.
	 */
	public static boolean hasMagnetShoes(Player player){
		ItemStack item = player.getInventory().getBoots();

		if(item == null || item.getType() == null || item.getType() != SpecialItem.MAGNET_SHOES.getItemStack().getType())
			return false;

		return true;
	}

	/**
	 * Inclusive: points exactly 1 apart count as near.
	 */
	public static boolean isNear(XYZ a, XYZ b){
		if(a.distance(b) <= 1)
			return true;

		return false;
	}

	/**
	 * Parses with Integer.valueOf, so out-of-range input such as "2147483648" returns false, and
	 * null or blank input returns false as well.
	 */
	public static boolean isInteger(String string){
		try{
			Integer.valueOf(string);
		}catch(Exception e){
			return false;
		}

		return true;
	}

	public static boolean isLong(String string){
		try{
			Long.valueOf(string);
		}catch(Exception e){
			return false;
		}

		return true;
	}

	/**
	 * Any string Double.valueOf accepts counts, including "1e3", "NaN" and "Infinity".
	 */
	public static boolean isDouble(String string){
		try{
			Double.valueOf(string);
		}catch(Exception e){
			return false;
		}

		return true;
	}

	public static boolean isBoolean(String string){
		try{
			Boolean.valueOf(string);
		}catch(Exception e){
			return false;
		}

		return true;
	}

	public static boolean isByte(String string){
		try{
			Byte.valueOf(string);
		}catch(Exception e){
			return false;
		}

		return true;
	}

	/**
	 * Removes all stats holograms, then reloads the list from hologramsFile and spawns a hologram
	 * for each valid entry. An entry is dropped when its world is missing or any single coordinate
	 * is exactly 0, and the file is rewritten only if something was dropped. If the file is
	 * missing or unreadable, no holograms are spawned and statsLocations keeps its previous
	 * content.
	 */
	public static void loadStatsLocations(){
		de.ralvoria.bedwars.game.stats.StatsHolograms.removeAll();

		boolean resave = false;

		// fetch locations
		if(hologramsFile.exists()){
			try{
				FileInputStream fis = new FileInputStream(hologramsFile);
				ObjectInputStream ois = new ObjectInputStream(fis);

				statsLocations = (List<XYZW>) ois.readObject();

				ois.close();

				for(XYZW loc: new ArrayList<XYZW>(statsLocations)){
					// The list is iterated over a copy because entries are removed from
					// statsLocations inside the loop.
					if(loc.getWorld() == null || loc.getX() == 0 || loc.getY() == 0 || loc.getZ() == 0){
						statsLocations.remove(loc);

						resave = true;
					}else{
						de.ralvoria.bedwars.game.stats.StatsHolograms.spawn(loc.toBukkit());
					}
				}
			}catch(IOException | ClassNotFoundException e){
				e.printStackTrace();
			}
		}

		if(resave)
			saveStatsLocations();
	}

	/**
	 * On a read failure the previous map stays in place, and with no file present nothing changes.
	 */
	public static void loadSignArenas(){
		if(signsFile.exists()){
			try{
				FileInputStream fis = new FileInputStream(signsFile);
				ObjectInputStream ois = new ObjectInputStream(fis);

				signArenaNames = (HashMap<XYZW, String>) ois.readObject();

				ois.close();
			}catch(IOException | ClassNotFoundException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * A stack counts only when it has the same material as item and a display name equal to
	 * item's, ignoring case. Stacks without a display name never count, and item itself must have
	 * meta.
	 */
	public static int countSimilarItems(Player p, ItemStack item){
		PlayerInventory inv = p.getInventory();
		int amount = 0;

		for(ItemStack i : inv.getContents()){
			if(i != null && i.getType() == item.getType() && i.getItemMeta() != null){
				if(i.getItemMeta().getDisplayName() != null){
					if(i.getItemMeta().getDisplayName().equalsIgnoreCase(item.getItemMeta().getDisplayName()))
						amount += i.getAmount();
				}
			}
		}

		return amount;
	}

	public static int countItems(Player p, Material material){
		PlayerInventory inv = p.getInventory();
		int amount = 0;

		for(ItemStack i : inv.getContents()){
			if(i == null || i.getType() != material)
				continue;

			amount += i.getAmount();
		}

		return amount;
	}

	/**
	 * Adds item in two passes over the 36 main slots: first it tops up similar stacks, then it
	 * fills empty slots, and whatever is left is dropped at the player's feet. Example with a max
	 * stack of 64: 70 items where slot 0 holds 60 similar ones → slot 0 becomes 64, the first
	 * empty slot gets 64, the next gets 2. The passed item is never modified; clones are placed in
	 * the inventory.
	 */
	public static void giveItems(Player p, ItemStack item){
		if(item.getAmount() <= 0)
			return;

		PlayerInventory inv = p.getInventory();
		// Pass one records every slot's contents here, so pass two can find empty slots without
		// reading the inventory again.
		ItemStack[] content = new ItemStack[36];
		int amount = item.getAmount();

		for(int a = 0; a < content.length; a++){
			ItemStack i = content[a] = inv.getItem(a);

			if(item.isSimilar(i)){
				// Amount that still fits on this stack, capped by what is left to give. If the
				// stack is already full this is 0 and the slot is left alone.
				int res = Math.min(amount, i.getMaxStackSize()-i.getAmount());

				if(res > 0){
					i.setAmount(i.getAmount()+res);
					inv.setItem(a, i);

					amount -= res;

					if(amount <= 0)
						return;
				}
			}
		}

		// Pass two only runs when pass one did not place everything; both passes return as soon as
		// amount reaches zero.
		for(int a = 0; a < content.length; a++){
			ItemStack i = content[a];

			if(i != null && i.getType() != Material.AIR)
				continue;

			int res = Math.min(amount, item.getMaxStackSize());

			content[a] = item.clone();
			content[a].setAmount(res);
			inv.setItem(a, content[a]);

			amount -= res;

			if(amount <= 0)
				return;
		}

		// Reached only when every slot is used; the dropped stack carries the whole remainder in
		// one ItemStack.
		item = item.clone();
		item.setAmount(amount);

		p.getWorld().dropItem(p.getLocation(), item);
	}

	/**
	 * Writes the whole statsLocations list to hologramsFile with Java serialization, the format
	 * loadStatsLocations reads back. An IOException is printed and nothing is retried.
	 */
	public static void saveStatsLocations(){
		try{
			FileOutputStream fos = new FileOutputStream(hologramsFile);
			ObjectOutputStream oos = new ObjectOutputStream(fos);

			oos.writeObject(statsLocations);

			oos.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	public static void saveSignArenas(){
		try{
			FileOutputStream fos = new FileOutputStream(signsFile);
			ObjectOutputStream oos = new ObjectOutputStream(fos);

			oos.writeObject(signArenaNames);

			oos.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	public static void sendToLobby(Player player){
		sendToLobby(player, null);
	}

	public static void sendToLobby(Player player, Arena2 arena){
		sendToLobby(player, arena, true);
	}

	/**
	 * Checks run in priority order. Active auto-join either does nothing (sendBackTo false), kicks
	 * the player or connects them to the configured BungeeCord lobby, and returns in every case.
	 * Otherwise BungeeCord mode sends the player to the hub. Only when neither applies is the
	 * player teleported, and only if sendBackTo is set.
	 */
	public static void sendToLobby(Player player, Arena2 arena, boolean sendBackTo){
		try{
			// autojoin
			if(ConfigValue.autojoin_enabled && ConfigValue.autojoin_way != Config.AutoJoin_SendBackWay.Nothing){
				// With auto-join active and sendBackTo false the player is not moved at all, not
				// even by the BungeeCord branch further down.
				if(!sendBackTo)
					return;

				if(ConfigValue.autojoin_way == Config.AutoJoin_SendBackWay.Kick)
					player.kickPlayer(MessageBuilder.fromMessages(Message.EndLobby_Counting).placeholder("number", "now").done(player));
				else if(ConfigValue.autojoin_way == Config.AutoJoin_SendBackWay.BungeeCord)
					BungeeConnector.connect(player, ConfigValue.autojoin_way_bungeecord_lobby);

				return;
			}

			// bungeecord
			if(ConfigValue.bungeecord_enabled){
				MBedwars.bungeeHub.sendToHub(player);
				return;
			}

			// send back
			if(sendBackTo){
				// Fallback when no game-done location is set: x 1000, z 1000 in the main world, at
				// the maximum height of the first loaded world.
				if(BedwarsUtil.gameDoneLocation.isPresent())
					player.teleport(BedwarsUtil.gameDoneLocation.get());
				else{
					Logger.warn("/bw setgamedonelocation hasn't been set");

					player.teleport(new Location(getMainWorld(), 1000, Bukkit.getWorlds().get(0).getMaxHeight(), 1000));
				}
			}

		}catch(Exception e){
			// Every exception is swallowed. Only the failure caused by an unregistered BungeeCord
			// plugin channel is kept out of the console; all others are printed.
			String cause = e.getMessage() != null ? e.getMessage() : "";

			if(!cause.equals("Attempted to send a plugin message through the unregistered channel `BungeeCord'."))
				e.printStackTrace();
		}
	}

	/**
	 * Ranking.update receives a Synchronizer-wrapped task, which refreshes statues and ranking
	 * signs, saves both configs, respawns stats holograms through loadStatsLocations and finally
	 * runs the callback. Places are 1-based: place 1 reads Ranking.entries[0]. Places outside
	 * 1..entries.length are skipped, so an empty ranking refreshes nothing.
	 */
	public static void updateStatsAndSave(@Nullable Runnable callback){
		Ranking.update(Synchronizer.sync(() -> {
			for(RankingStatue stat : rankingStatues){
				if(stat.getPlace() < 1 || stat.getPlace() > Ranking.entries.length)
					continue;

				int index = stat.getPlace() - 1;
				stat.setEntry(Ranking.entries[index], Ranking.scores[index]);
				stat.refresh();
			}

			// ranking signs
			for(StatsSign sign : statsSigns.values()){
				if(sign.getPlace() < 1 || sign.getPlace() > Ranking.entries.length)
					continue;

				int index = sign.getPlace() - 1;
				sign.setEntry(Ranking.entries[index], Ranking.scores[index]);
				sign.update();
			}

			// The configs are saved after the entries are set, so the stored state matches what
			// the statues and signs now show.
			RankingStatueConfig.save();
			StatsSignConfig.save();
			loadStatsLocations();

			if(callback != null)
				callback.run();
		}));
	}

	// Update signs
	public static void updateSigns(Arena2 arena){
		// Entries whose world is unloaded or whose block is no longer a sign are removed while
		// iterating, for every arena and not only for the one passed in.
		final Iterator<Map.Entry<XYZW, String>> it = signArenaNames.entrySet().iterator();

		while(it.hasNext()){
			final Map.Entry<XYZW, String> entry = it.next();
			if(!entry.getValue().equals(entry.getValue()))
				continue;

			final Location loc = entry.getKey().toBukkit();
			final World world = entry.getKey().getWorld();

			// The removal goes through the iterator, because removing through the map during
			// iteration would throw ConcurrentModificationException.
			if(loc == null || world == null || !BlockUtil.isSign(loc.getBlock())){
				it.remove();
				continue;
			}

			// Only signs whose stored name equals this arena's name exactly are redrawn.
			if(entry.getValue().equals(arena.getName()))
				updateSign(loc, arena);
		}
	}

	/**
	 * The block at location must be a sign, because its state is cast to Sign, and the status must
	 * supply at least four lines.
	 */
	public static void updateSign(Location location, Arena2 arena){
		Sign sign = (Sign) location.getBlock().getState();
		Block signblock = BlockUtil.getAttachedBlock(location.getBlock());
		String[] lines = arena.getStatus().getSignLines(arena);

		for(int a = 0; a <= 3; a++)
			sign.setLine(a, lines[a]);

		// The attached block is set to stone before sign.update, so the sign is written while its
		// support is a plain block and the coloured material is applied only afterwards.
		if(ConfigValue.signblock_enabled)
			signblock.setType(Material.STONE); // reset color

		sign.update();

		if(ConfigValue.signblock_enabled){
			ConfigValue.signblock_material.apply(signblock, false);
			DyeColor color = DyeColor.WHITE;

			// Colours by status: Lobby, Running and Resetting each have their own configured
			// colour, and EndLobby and Stopped share the stopped colour. A status not listed keeps
			// WHITE.
			switch(arena.getStatus()){
				case Lobby:
					color = ConfigValue.signblock_color_lobby;
					break;
				case Running:
					color = ConfigValue.signblock_color_running;
					break;
				case EndLobby:
				case Stopped:
					color = ConfigValue.signblock_color_stopped;
					break;
				case Resetting:
					color = ConfigValue.signblock_color_reseting;
					break;
			}

			BlockUtil.setColor(signblock, color);
		}
	}

	/**
	 * Splits milliseconds into days, hours, minutes and seconds and fills the configured template.
	 * With only-nonnull enabled, units equal to zero are left out. Example: 3,725,000 ms → 0 days,
	 * 1 hour, 2 minutes, 5 seconds; with only-nonnull the {days} part becomes an empty string.
	 */
	public static String formatCountingTime(long time){
		// 1000·60·60·24 = 86,400,000 still fits in an int, so the divisor does not overflow; the
		// division is done on the long time value before the cast.
		int days = (int) (time / (1000 * 60 * 60 * 24));
		int hours = (int) (time / (1000 * 60 * 60) % 24);
		int minutes = (int) (time / (1000 * 60) % 60);
		int seconds = (int) (time / 1000) % 60;
		String result, ds = "", dm = "", dh = "", dd = "";

		if(seconds != 0 || !ConfigValue.display_counting_time_entry_only_nonnull)
			ds = ConfigValue.display_counting_time_entry_seconds.replace("{value}", seconds+ "");

		if(minutes != 0 || !ConfigValue.display_counting_time_entry_only_nonnull)
			dm = ConfigValue.display_counting_time_entry_minutes.replace("{value}", minutes+ "");

		if(hours != 0 || !ConfigValue.display_counting_time_entry_only_nonnull)
			dh = ConfigValue.display_counting_time_entry_hours.replace("{value}", hours+ "");

		if(days != 0 || !ConfigValue.display_counting_time_entry_only_nonnull)
			dd = ConfigValue.display_counting_time_entry_days.replace("{value}", days+ "");

		// One replace pass collapses each double space left by an empty unit into one; longer runs
		// of spaces are only partly reduced.
		result = ConfigValue.display_counting_time
				.replace("{seconds}", ds)
				.replace("{minutes}", dm)
				.replace("{hours}", dh)
				.replace("{days}", dd)
				.replace("  ", " ");

		// erase space at the beginning
		while(result.startsWith(" "))
			result = result.substring(1, result.length());

		// When every unit was left out (for example time 0 with only-nonnull), the seconds entry
		// with value 0 is returned instead of an empty string.
		return result.isEmpty() ? ConfigValue.display_counting_time_entry_seconds.replace("{value}", "0") : result;
	}

	/**
	 * Calendar.HOUR is the 12-hour field (0–11) in the default time zone, so this returns a value
	 * from -1 to 10.
	 */
	public static long getCalendarHour(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);

		return c.get(Calendar.HOUR)-1;
	}

	/**
	 * The inventory and armor are replaced with empty arrays of the same length instead of being
	 * cleared slot by slot, and the cursor item is removed as well.
	 */
	public static void resetPlayer(Player player){
		// Clear Inv
		player.getInventory().setContents(new ItemStack[player.getInventory().getContents().length]);
		player.getInventory().setArmorContents(new ItemStack[player.getInventory().getArmorContents().length]);

		player.setItemOnCursor(null);

		// Basic Data
		player.setGameMode(GameMode.SURVIVAL);
		// The maximum health is set before the health, so setting the health to the maximum always
		// gives 20.
		player.setMaxHealth(20D);
		player.setHealth(player.getMaxHealth());
		player.setFoodLevel(20);
		player.setLevel(0);
		player.setExp(0F);
		player.setFireTicks(0);
		player.setFallDistance(0);
		player.setWalkSpeed(0.2F);
		player.setFlySpeed(0.2F);

		// Extra Data
		player.setExhaustion(0F);
		// Saturation is set to the food level that was just set to 20.
		player.setSaturation(player.getFoodLevel());

		// Remove Potion Effects
		for(PotionEffect effect: player.getActivePotionEffects())
			player.removePotionEffect(effect.getType());

	}

	public static Player getNearestEnemy(Arena2 arena, Player player){
		return getNearestPlayer(arena, player.getLocation(), arena.getTeam(player));
	}

	/**
	 * Scans the arena's players and skips those in ownTeam or in another world. Because the
	 * comparison uses <=, the player seen last wins a tie. Returns null when nobody qualifies.
	 */
	public static Player getNearestPlayer(Arena2 arena, Location location, Team ownTeam){
		Player tmpPlayer = null;
		double dist = Double.MAX_VALUE;

		for(Player p: arena.getPlayers()){
			// The world is compared first, because Location.distance throws for locations in
			// different worlds.
			if(arena.getTeam(p) != ownTeam && // no people from the same team
					p.getWorld() == location.getWorld() &&
					p.getLocation().distance(location) <= dist){
				tmpPlayer = p;
				dist = p.getLocation().distance(location);
			}
		}

		return tmpPlayer;
	}

	/**
	 * Each RGB channel is drawn with nextInt(255), i.e. 0–254; the type and flicker are random and
	 * a trail is always added.
	 */
	public static FireworkEffect randomFirework(){
		FireworkEffect.Builder builder = FireworkEffect.builder();

		return builder
				.flicker(RAND.nextBoolean())
				.with(Type.values()[RAND.nextInt(Type.values().length)])
				.withColor(Color.fromRGB(RAND.nextInt(255), RAND.nextInt(255), RAND.nextInt(255)))
				.withFade(Color.fromRGB(RAND.nextInt(255), RAND.nextInt(255), RAND.nextInt(255)))
				.withTrail()
				.build();
	}

	/**
	 * Returns the message explaining why the player cannot join, or null when nothing blocks it.
	 * It also performs the join: in Lobby state the player is actually added, and in Running state
	 * the player is made a spectator. Callers must not call addPlayer again after a null result.
	 */
	public static String getJoinIssue(Player player, Arena2 arena){
		if(ConfigValue.beta && !EntityUtil.hasPermission(player, Permission.BetaUser))
			return MessageBuilder.fromMessages(Message.Only_BetaMember).done(player);

		if(arena.getWorld() == null)
			return MessageBuilder.fromMessages(Message.Arena_JoinIssue_WorldDoesntExists).placeholder("arena", arena.getName()).done(player);

		// addPlayer failure causes other than the four handled here fall through and lead to the
		// null return.
		if(arena.getStatus() == ArenaStatus.Lobby){
			AddPlayerFail cause = arena.addPlayer(player, null, de.ralvoria.bedwars.game.arena.JoinCause.JOIN);

			if(cause != null){
				if(cause == AddPlayerFail.Full)
					return MessageBuilder.fromMessages(Message.JoinMessage_full).placeholder("arena", arena.getDisplayName()).done(player);
				else if(cause == AddPlayerFail.AlreadyInside)
					return MessageBuilder.fromMessages(Message.JoinMessage_alreadyInside).placeholder("arena", arena.getDisplayName()).done(player);
				else if(cause == AddPlayerFail.OnlyNormalArenas)
					return MessageBuilder.fromMessages(Message.Arena_JoinIssue_VotingDisabled).placeholder("arena", arena.getDisplayName()).done(player);
				else if(cause == AddPlayerFail.OnlyVoteArenas)
					return MessageBuilder.fromMessages(Message.Arena_JoinIssue_VotingEnabled).placeholder("arena", arena.getDisplayName()).done(player);
			}

		}else if(arena.getStatus() == ArenaStatus.Running){
			// While an arena is running, the lobby world is checked in addition to the arena world
			// before the player can spectate.
			if(arena.getWorld() == null || arena.getLobby().getWorld() == null)
				return MessageBuilder.fromMessages(Message.Arena_JoinIssue_WorldDoesntExists).placeholder("arena", arena.getName()).done(player);

			// Only the same arena counts as already inside; a player in another arena passes this
			// check and goes on to spectate.
			Arena2 alreadyArena = getPlayerArena(player);

			if(alreadyArena != null && alreadyArena == arena)
				return MessageBuilder.fromMessages(Message.JoinMessage_alreadyInside).placeholder("arena", arena.getDisplayName()).done(player);

			if(!ConfigValue.spectating)
				return MessageBuilder.fromMessages(Message.JoinMessage_running).placeholder("arena", arena.getDisplayName()).done(player);

			// spectate
			ArenaPlayers.spectate(player, arena, SpectateReason.ENTER);

		}else if(arena.getStatus() == ArenaStatus.Resetting || arena.getStatus() == ArenaStatus.EndLobby)
			return MessageBuilder.fromMessages(Message.JoinMessage_reseting).placeholder("arena", arena.getDisplayName()).done(player);

		else if(arena.getStatus() == ArenaStatus.Stopped)
			return MessageBuilder.fromMessages(Message.JoinMessage_stopped).placeholder("arena", arena.getDisplayName()).done(player);

		// Null also covers a successful spectate and a Lobby join without error.
		return null;
	}

	/**
	 * Returns the first MapVote arena whose voting flag is false and whose vote entries contain
	 * the given arena, or null when none does.
	 */
	public static Arena2 getMapVoteArenaFor(Arena2 arena){
		for(Arena2 foundArena: BedwarsUtil.arenas){
			if(foundArena.getRegenerationType() != RegenerationType.MapVote || foundArena.voting)
				continue;

			for(Arena2.VoteEntry entry: foundArena.voteEntries){
				if(entry.arena.equals(arena))
					return foundArena;
			}
		}

		return null;
	}

	public static void broadcastArenaVoteUpdate(){
		for(Arena2 arena: BedwarsUtil.arenas){
			if(arena.getRegenerationType() != RegenerationType.MapVote || !ConfigValue.arenavoting_enabled || !arena.isVotingOpen())
				continue;

			arena.broadcast(MessageBuilder.fromMessages(Message.ArenaVoting_ArenasUpdated).done((Player) null));
		}
	}

	/**
	 * Places amount points evenly on a horizontal circle at the centre's height. Example: radius 2
	 * and amount 4 give offsets (2,0), (0,2), (-2,0), (0,-2) on x/z. With amount 0 or less the
	 * list is empty.
	 */
	public static List<Location> getCircleLocations(Location center, double radius, int amount){
		// With amount 0 this is infinite, but the loop below does not run, so no NaN reaches a
		// Location.
		double increment = 2 * Math.PI / amount;
		List<Location> locations = new ArrayList<Location>();

		for(int i = 0; i < amount; i++){
			double angle = i * increment;
			double x = center.getX() + (radius * Math.cos(angle));
			double z = center.getZ() + (radius * Math.sin(angle));

			locations.add(new Location(center.getWorld(), x, center.getY(), z));
		}

		return locations;
	}

	// entities
	public static void loadEntities(){
		// Existing entities are despawned first without saving, so entitiesByType starts empty and
		// spawnEntity repopulates it.
		clearEntities(false);

		List<IEntity> list;
		boolean resave = false;

		if(holographicsFile.exists()){
			try{
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(holographicsFile));
				Map<IEntityType, List<IEntity>> ent = (Map<IEntityType, List<IEntity>>) ois.readObject();

				ois.close();

				for(IEntityType type: ent.keySet()){
					list = ent.get(type);

					for(IEntity entity: new ArrayList<>(list)){
						// An entity is dropped when it has no location, when its world is unloaded
						// and no World-regenerating arena uses that world name, or when it sits
						// exactly at 0,0,0. The && inside the parentheses binds before ||, so the
						// origin test is independent of the world test.
						if(entity.getLocation() == null ||
								(entity.getLocation().getWorld() == null && !BedwarsUtil.hasWorldArena(entity.getLocation().getWorldString()) ||
								entity.getLocation().getX() == 0 && entity.getLocation().getY() == 0 && entity.getLocation().getZ() == 0)){

							resave = true;

							list.remove(entity);

							// Dropped entities that still know their world name are kept in
							// entitiesByWorld, grouped by that name.
							if(entity.getLocation() != null && entity.getLocation().getWorldString() != null){
								List<IEntity> worldList = entitiesByWorld.get(entity.getLocation().getWorldString());

								if(worldList == null){
									worldList = new ArrayList<>();
									entitiesByWorld.put(entity.getLocation().getWorldString(), worldList);
								}

								worldList.add(entity);
							}

							continue;
						}

						// spawnEntity appends the entity to entitiesByType and calls saveEntities
						// each time; since entitiesLoaded is still false here, those saves are
						// deferred and merged into one retry.
						spawnEntity(entity);
					}
				}
			}catch(IOException | ClassNotFoundException e){
				e.printStackTrace();
			}
		}

		// Set even when the file was missing or unreadable, so saves work from now on; a failed
		// read followed by a save replaces the file with the entities currently loaded.
		entitiesLoaded = true;

		if(resave)
			saveEntities();
	}

	/**
	 * Before loadEntities has finished, a save is postponed by 20 ticks and retried;
	 * scheduledSaves keeps at most one such retry pending, so a burst of calls during loading
	 * leads to a single write. Afterwards the whole entitiesByType map is serialized to
	 * holographicsFile.
	 */
	public static void saveEntities(){
		if(!entitiesLoaded){
			if(scheduledSaves >= 1)
				return;

			scheduledSaves++;

			// The retry calls saveEntities again, so it keeps postponing itself until
			// entitiesLoaded is true.
			new BukkitRunnable(){

				@Override
				public void run(){
					scheduledSaves--;

					saveEntities();
				}

			}.runTaskLater(MBedwars.instance, 20);

			return;
		}

		try{
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(holographicsFile));

			oos.writeObject(entitiesByType);

			oos.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	public static void spawnEntity(final IEntity entity){
		spawnEntity(entity, false);
	}

	/**
	 * update is true only when called again for an entity that is already listed, so the list
	 * append is skipped. Click, damage and remove listeners are attached only after a real spawn,
	 * and each call ends with saveEntities.
	 */
	public static void spawnEntity(final IEntity entity, boolean update){
		if(!update){
			List<IEntity> list = entitiesByType.get(entity.getType());
			list.add(entity);
			entitiesByType.put(entity.getType(), list);
		}

		// While the entity cannot spawn, the method returns before any listener is attached and
		// tries again every 100 ticks with update set, so the entity is listed but has no hologram
		// listeners until it spawns.
		if(!entity.isSpawnable()){
			new BukkitRunnable(){

				@Override
				public void run(){
					spawnEntity(entity, true);
				}

			}.runTaskLater(MBedwars.instance, 100);

			return;
		}

		entity.spawn();
		final IEntityType type = entity.getType();

		// Set Click Listeners
		if(type == IEntityType.Dealer){
			// Opens the item shop only for players in a Running arena who are not spectators;
			// players outside a running arena get the Not_Ingame message.
			entity.getHologram().addListener(new de.ralvoria.bedwars.holographic.HologramListener(){

				@Override
				public void onClick(final Player p){
					new Synchronizer(){

						@Override
						public void run(){
							Arena2 tmp = getPlayerArena(p);

							if(tmp == null || tmp.getStatus() != ArenaStatus.Running)
								BedwarsUtil.sendMessage(p, MessageBuilder.fromMessages(Message.Not_Ingame));
							else if(!ArenaPlayers.spectators.containsKey(p))
								Shop.eOpen(p, tmp, ShopOpenType.VILLAGER);
						}

					};
				}
			});
		}else if(type == IEntityType.TeamSelect){
			entity.getHologram().addListener(new de.ralvoria.bedwars.holographic.HologramListener(){

				@Override
				public void onClick(final Player p){
					new Synchronizer(){

						@Override
						public void run(){
							Arena2 tmp = getPlayerArena(p);

							if(tmp == null || tmp.getStatus() != ArenaStatus.Lobby)
								BedwarsUtil.sendMessage(p, MessageBuilder.fromMessages(Message.Not_Ingame));
							else{
								// getData()[0] must hold the Team this entity represents. After
								// the team change, every player viewing this arena's team GUI gets
								// a refresh; the viewer list is copied because update can change
								// it.
								tmp.setTeam(p, (Team) entity.getData()[0]);

								// Refresh Team GUI
								if(TeamSelectGui.viewers.containsKey(tmp)){
									for(Player slotPlayer: new ArrayList<Player>(TeamSelectGui.viewers.get(tmp)))
										TeamSelectGui.update(tmp, slotPlayer);
								}
							}
						}

					};
				}
			});
		}else if(type == IEntityType.Hub){
			entity.getHologram().addListener(new de.ralvoria.bedwars.holographic.HologramListener(){

				@Override
				public void onClick(final Player p){
					new Synchronizer(){

						@Override
						public void run(){
							if(getPlayerArena(p) != null)
								BedwarsUtil.sendMessage(p, MessageBuilder.fromMessages(Message.AlreadyInside_Arena));
							else{
								// getData()[0] chooses the mode. With 0, [1] is compared to the
								// number of enabled teams and [2] to the players per team, and the
								// GUI title is built from both, e.g. "4x2". With 1, [1] is an
								// arena name or "%" picker expression. Any other value does
								// nothing.
								int action = (int) entity.getData()[0];

								if(action == 0){
									// by size
									int maxPlayers = (int) entity.getData()[1],
											teamPlayers = (int) entity.getData()[2];
									List<Arena2> arenas = new ArrayList<Arena2>();

									for(Arena2 arena: BedwarsUtil.arenas){
										// Arenas are filtered only by team count and team size;
										// their status is not checked here.
										if(arena.getTeamSettings().getEnabledTeams().size() != maxPlayers || arena.getTeamPlayers() != teamPlayers)
											continue;

										arenas.add(arena);
									}

									// The GUI is built on each click from the current arenas list,
									// so it shows arenas registered after the entity was spawned.
									PlayerInteractEntityListener.createVillagerGui(entity, arenas, maxPlayers+ "x"+ teamPlayers).open(p);
								}else if(action == 1){
									// by name
									Arena2 arena = BedwarsUtil.getArenaByName((String) entity.getData()[1]);

									if(arena != null)
										PlayerInteractEntityListener.createVillagerGui(entity,
												Arrays.asList(arena), arena.getDisplayName()).open(p);
									else
										Message.sendArenaNotFound(p, (String) entity.getData()[1]);

								}
							}
						}

					};
				}
			});
		}else if(type == IEntityType.UpgradeDealer){
			entity.getHologram().addListener(new de.ralvoria.bedwars.holographic.HologramListener(){

				@Override
				public void onClick(final Player p){
					new Synchronizer(){

						@Override
						public void run(){
							Arena2 tmp = getPlayerArena(p);

							if(tmp == null || tmp.getStatus() != ArenaStatus.Running)
								BedwarsUtil.sendMessage(p, MessageBuilder.fromMessages(Message.Not_Ingame));
							else if(!ArenaPlayers.spectators.containsKey(p))
								UpgradeShop.eOpen(p, tmp);
						}

					};
				}
			});
		}

		// Damage & remove listener
		entity.getHologram().addListener(new de.ralvoria.bedwars.holographic.HologramListener(){

			@Override
			public void onDamage(Player player){
				// Non-damageable entities ignore hits. Otherwise the hitter needs the entity
				// damage permission and must be neither in an arena nor spectating, and each hit
				// deals 2 damage.
				if(!(entity.getHologram().getEntity() instanceof de.ralvoria.bedwars.holographic.DamageableEntity))
					return;

				// damage
				if(!EntityUtil.hasPermission(player, Permission.Damage_Entity))
					return;

				// This keeps players who are inside an arena, including spectators, from damaging
				// these entities.
				if(getPlayerArena(player) != null || ArenaPlayers.spectators.containsKey(player))
					return;

				((de.ralvoria.bedwars.holographic.DamageableEntity) entity.getHologram().getEntity()).damage(player, 2F);
			}

			@Override
			public void onRemove(){
				// remove
				removeEntity(entity);
			}

		});

		// Every spawn ends with a save; during loading this becomes the merged deferred retry of
		// saveEntities.
		saveEntities();
	}

	public static void removeEntity(IEntity entity){
		removeEntity(entity, true);
	}

	/**
	 * Despawns the entity, drops its cached villager GUI and removes it from its type list; update
	 * decides whether the file is rewritten right away.
	 */
	public static void removeEntity(IEntity entity, boolean update){
		entity.remove();

		PlayerInteractEntityListener.villagerGuis.remove(entity);
		entitiesByType.get(entity.getType()).remove(entity);

		if(update)
			saveEntities();
	}

	public static void removeAllEntities(){
		clearEntities(true);
	}

	/**
	 * Each type list is copied before iterating, because removeEntity removes from that same list.
	 * With update false nothing is written, which loadEntities relies on before it reloads the
	 * file.
	 */
	public static void clearEntities(boolean update){
		for(IEntityType type: entitiesByType.keySet()){

			for(IEntity entity: new ArrayList<IEntity>(entitiesByType.get(type))){
				removeEntity(entity, false);
			}

		}

		if(update)
			saveEntities();
	}

	/**
	 * Used once to initialise entitiesByType with an empty list for every enum constant.
	 */
	private static Map<IEntityType, List<IEntity>> createEntityMap(){
		Map<IEntityType, List<IEntity>> map = new HashMap<>();

		for(IEntityType type: IEntityType.values())
			map.put(type, new ArrayList<>());

		return map;
	}

	public static void preloadClass(String className) {
		try {
			BedwarsUtil.class.getClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A spawn position qualifies when the feet and head blocks are air and the block below is not
	 * air; other passable blocks count as blocked.
	 */
	static boolean isSafeSpawn(Location loc) {
		if (loc.getBlock().getType() == Material.AIR
				&& loc.clone().add(0, 1, 0).getBlock().getType() == Material.AIR
				&& loc.clone().add(0, -1, 0).getBlock().getType() != Material.AIR)
			return true;
		else return false;
	}

	/**
	 * True only for arenas that regenerate by world and whose world name matches exactly, case
	 * included; other arenas are ignored even when they sit in that world.
	 */
	public static boolean hasWorldArena(String worldName){
		for(Arena2 arena: arenas){
			if(arena.getRegenerationType() == RegenerationType.World &&
					arena.worldName.equals(worldName))
				return true;
		}

		return false;
	}

	// Rotation
	public static Location rotateLocation(Location location, Location orbit, double addDegrees){
		// location is changed in place: its Y is set to the orbit's Y before the distance is
		// measured, so only the horizontal distance counts. location must differ from orbit
		// horizontally, otherwise cosAlpha is 0/0 and the result is NaN.
		location.setY(orbit.getY());
		float yaw = orbit.getYaw() % 360;


		// acos only returns 0..π, so when orbit.z < location.z the angle is mirrored to 2π - angle
		// before the rotation is added.
		double angle, dist = location.distance(orbit),
				cosAlpha = (orbit.getX() - location.getX()) / dist;

		angle = Math.acos(cosAlpha);

		// Example: orbit (0,0) and location (-2,0) give dist 2 and cosAlpha 1, hence angle 0;
		// adding 90° gives π/2, offsets x 0 and z 2, and the result is (-2, 2).
		if(orbit.getZ() < location.getZ()){
			angle = 2 * Math.PI - angle;
			angle += addDegrees * Math.PI / 180;

			double x = Math.cos(angle) * dist,
					z = Math.sin(angle) * dist;

			// The offset is added to a clone of location, not of orbit; the yaw becomes (orbit yaw
			// mod 360 + addDegrees) mod 360.
			location = location.clone().add(x, 0, z);

			location.setYaw((float) ((yaw + addDegrees) % 360));

			return location;
		}

		angle += addDegrees * Math.PI / 180;

		double x = Math.cos(angle) * dist,
				z = Math.sin(angle) * dist;

		location = location.clone().add(x, 0, z);

		location.setYaw((float) ((yaw + addDegrees) % 360));

		return location;
	}

	public static List<String> getArenaNames(){
		List<String> list = new ArrayList<String>();

		for(Arena2 ga: arenas)
			list.add(ga.getName());

		return list;
	}

	/**
	 * Case-insensitive prefix filter that keeps the original order and casing: ["Castle", "city",
	 * "Dome"] with "C" gives ["Castle", "city"].
	 */
	public static List<String> filterStartsWith(List<String> origin, String compare){
		List<String> result = new ArrayList<String>();

		for(String s: origin){
			if(s.toLowerCase().startsWith(compare.toLowerCase()))
				result.add(s);
		}

		return result;
	}

	public static void sendMessage(CommandSender sender, MessageBuilder mb){
		sendMessage(sender, mb, true);
	}

	/**
	 * compute must not return null, or a RuntimeException is thrown; an empty message sends
	 * nothing. The text is split into lines, empty lines are skipped, and for players with
	 * PlaceholderAPI enabled every registered hook rewrites each line before it is sent.
	 */
	public static void sendMessage(CommandSender se, MessageBuilder mb, boolean usePrefix){
		MessageUtil.prepare(mb);

		String message = mb.compute(se, usePrefix);
		if(message == null)
			throw new RuntimeException("Computed message shouldn't be null");
		else if(message.length() == 0)
			return;

		for(String msg: message.split("\\\\n")){ // NOTE: Multiple backslashes to make sure they're not escaped
			// Empty segments come from leading, trailing or doubled line-break escapes, and
			// dropping them avoids blank chat lines.
			if(msg.isEmpty())
				continue;

			// Placeholder API
			if(ConfigValue.placeholderapi_enabled && se instanceof Player){
				for(PlaceholderHook hook: extensionManager.getHooks(PlaceholderHook.class))
					msg = hook.replace((Player) se, msg);
			}

			// Send Message
			se.sendMessage(msg);
		}
	}

	public static boolean isSQLConnected(){
		if(storage.getType() == StorageType.SQL)
			return true;

		return false;
	}

	/**
	 * Works on a copy sorted by minimum players in ascending order, and List.sort is stable, so
	 * arenas with the same minimum keep their registration order. It keeps only non-MapVote arenas
	 * in Lobby state that no map vote lists and whose maximum player count equals size exactly.
	 */
	public static List<Arena2> getLobbyArenasBySize(int size){
		List<Arena2> list = new ArrayList<>();
		List<Arena2> sortedArenas = new ArrayList<>(arenas);

		// sort the arenas by their minimum players
		sortedArenas.sort(new Comparator<Arena2>(){

			public int compareArenas(Arena2 arena1, Arena2 arena2){
				return Integer.compare(arena1.getMinPlayers(), arena2.getMinPlayers());
			}

			@Override
			public int compare(Arena2 arena1, Arena2 arena2){
				return compareArenas(arena1, arena2);
			}

		});

		for(Arena2 arena: sortedArenas){
			// MapVote arenas are skipped here, and the arenas offered inside a map vote are
			// skipped by the next check.
			if(arena.getRegenerationType() == RegenerationType.MapVote || arena.getStatus() != ArenaStatus.Lobby)
				continue;

			if(getMapVoteArenaFor(arena) != null) // skip arenas that are part of a map vote
				continue;

			if(arena.getMaxPlayers() != size)
				continue;

			list.add(arena);
		}

		return list;
	}

	/**
	 * @return The current hwid, else ip or "unknown"
	 */
	public static @Nullable String getHardwareId(){
		// Formats the MAC of the interface bound to the local host address as upper-case hex pairs
		// joined by "-", e.g. bytes 0x0A and 0x1B give "0A-1B". When no interface is found, or any
		// other exception happens, the outer catch returns "unknown".
		try{
			InetAddress ip = InetAddress.getLocalHost();
			NetworkInterface network = NetworkInterface.getByInetAddress(ip);
			byte[] mac = network.getHardwareAddress();

			if(mac != null){
				StringBuilder sb = new StringBuilder();

				for(int a = 0; a < mac.length; a++)
					sb.append(String.format("%02X%s", mac[a], (a < mac.length - 1) ? "-" : ""));

				return sb.toString();
			}else{
				try{
					// Without a MAC, the first line from a public IP echo service is returned; a
					// failed request is printed and "unknown" is returned.
					URL url = new URL("http://checkip.amazonaws.com");
					BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));

					return br.readLine();
				}catch(IOException e){
					e.printStackTrace();
				}

				return "unknown";
			}
		}catch(Exception e){
			return "unknown";
		}
	}

	public static String getCurrentDate(){
		return formatDate(new Date(), ConfigValue.dateformat);
	}

	public static String formatDate(Date date){
		return formatDate(date, ConfigValue.dateformat);
	}

	/**
	 * A new SimpleDateFormat is made on each call, because that class is not thread-safe and must
	 * not be shared between threads. An invalid pattern throws IllegalArgumentException.
	 */
	public static String formatDate(Date date, String format){
		return new SimpleDateFormat(format).format(date);
	}

	public static List<Upgrade> getUpgradesByLevel(List<Upgrade> upgrades, int level){
		List<Upgrade> list = new ArrayList<>();

		for(Upgrade u: upgrades){
			if(u.getLvl() == level)
				list.add(u);
		}

		return list;
	}

	public static @Nullable Upgrade getUpgrade(UpgradeType type, int lvl){
		for(Upgrade u: upgrades){
			if(u.getType() == type && u.getLvl() == lvl)
				return u;
		}

		return null;
	}

	/**
	 * Counts levels up from 1 and stops at the first one that is missing, so for levels 1, 2 and 4
	 * it returns level 2. Without a level-1 upgrade it returns getUpgrade(type, 0), which is null
	 * unless a level-0 upgrade is registered.
	 */
	public static @Nullable Upgrade getMaxUpgrade(UpgradeType type){
		int lvl = 1;

		while(getUpgrade(type, lvl) != null)
			lvl++;

		return getUpgrade(type, lvl-1);
	}

	/**
	 * Highest level in the list, unlike getMaxUpgrade this ignores gaps; an empty list or only
	 * non-positive levels give 0.
	 */
	public static int getMaxLevel(List<Upgrade> upgrades){
		int level = 0;

		for(Upgrade u : upgrades){
			if(u.getLvl() > level)
				level = u.getLvl();
		}

		return level;
	}

	/**
	 * An interrupt is printed and the method returns early; the thread's interrupt flag is not
	 * restored.
	 */
	public static void sleep(long millis){
		try{
			Thread.sleep(millis);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
	}

	/**
	 * Breaks text into lines at the first space once the current line has 35 or more characters
	 * (that space is dropped), and at a real newline or a literal backslash-n escape. Every line
	 * after the first is prefixed with the last colour and format code seen so far, so colours
	 * carry over.
	 */
	public static List<String> wrapText(String string){
		List<String> list = new ArrayList<>();
		String current = "";
		ChatColor lastColor = null, lastEffect = null;
		Character lastChar = null;

		for(int a = 0; a < string.length(); a++){
			Character character = string.charAt(a);
			// A colour code is detected by joining the previous and the current character and
			// matching the pair against the ChatColor strings, which are the section sign plus a
			// code letter.
			ChatColor color = lastChar != null ? getChatColor("" + lastChar + character) : null;

			if(color != null){
				if(!color.isFormat()){
					lastColor = color;
					lastEffect = null;
				}else
					lastEffect = color;
			}

			if(current.length() >= 35 && character == ' '){
				list.add((list.size() >= 1 ? (lastColor != null ? lastColor : "") + "" + (lastEffect != null ? lastEffect : "") : "") + current);

				current = "";

			}else if(character == '\n' || (character == 'n' && lastChar != null && lastChar.equals('\\'))){
				// For a backslash-n escape, the backslash already added to current is cut off by
				// dropping the last character; a real newline was never added, so nothing is cut.
				list.add((list.size() >= 1 ? (lastColor != null ? lastColor : "") + "" + (lastEffect != null ? lastEffect : "") : "") + current.substring(0, character == '\n' ? current.length() : current.length()-1));

				current = "";

			}else
				current += character;

			lastChar = character;
		}

		if(!current.isEmpty())
			list.add((list.size() >= 1 ? (lastColor != null ? lastColor : "") + "" + (lastEffect != null ? lastEffect : "") : "") + current);

		return list;
	}

	/**
	 * Linear search over all ChatColor values; null when the string is not exactly one
	 * two-character code.
	 */
	public static ChatColor getChatColor(String string){
		for(ChatColor color: ChatColor.values()){
			if(color.toString().equals(string))
				return color;
		}

		return null;
	}

	/**
	 * Each upgrade gets the level of the highest consecutive upgrade of its type, or 0 when none
	 * exists, e.g. levels 1, 2 and 4 give 2. getMaxUpgrade is called twice per upgrade when one is
	 * found.
	 */
	public static void updateUpgradeMaxLevels(){
		for(Upgrade upgrade: upgrades)
			upgrade.setMaxLvl(getMaxUpgrade(upgrade.getType()) != null ? getMaxUpgrade(upgrade.getType()).getLvl() : 0);
	}

	/**
	 * Only items whose material has an armour slot are changed, in both the inventory contents and
	 * the armour contents. Levels add up: an item with Protection II given level 1 ends up with
	 * Protection III.
	 */
	public static void enchantAllItems(Player player, Enchantment enchantment, int level){
		Consumer<ItemStack> con = (item) -> {
			if(item == null || item.getType() == null ||
					!BedwarsMaterial.findByMaterial(item.getType(), ItemKind.ITEM, BedwarsMaterial.AIR).hasArmorSlot())
				return;

			final ItemMeta meta = item.getItemMeta();

			// The last argument true allows levels above the vanilla maximum, which is needed
			// since the levels keep adding up.
			meta.addEnchant(
					enchantment,
					level+ meta.getEnchantLevel(enchantment),
					true);

			item.setItemMeta(meta);
		};

		// inventory
		for(ItemStack item: player.getInventory().getContents())
			con.accept(item);

		// armor
		for(ItemStack item: player.getInventory().getArmorContents())
			con.accept(item);
	}

	/**
	 * Like enchantAllItems but only for swords in the main contents, adding levelAmount to the
	 * level already present.
	 */
	public static void enchantInventory(Player player, Enchantment ench, int levelAmount){
		for(ItemStack item: player.getInventory().getContents()){
			if(item == null || item.getType() == null ||
					!BedwarsMaterial.findByMaterial(item.getType(), ItemKind.ITEM, BedwarsMaterial.AIR).isSword())
				continue;

			final ItemMeta meta = item.getItemMeta();

			meta.addEnchant(
					ench,
					levelAmount+ meta.getEnchantLevel(ench),
					true);

			item.setItemMeta(meta);
		}
	}

	/**
	 * file must lie inside pluginFolder; the folder path plus one separator character is cut off,
	 * so <plugin>/data/signs.cfg gives "data/signs.cfg".
	 */
	public static String getRelativePath(File file){
		return file.getAbsolutePath().substring(BedwarsUtil.pluginFolder.getAbsolutePath().length() + 1);
	}

	/**
	 * Lazy filter over the live rankingStatues list by index. hasNext stores the match it finds,
	 * so repeated hasNext calls do not skip statues. After the end, next returns null instead of
	 * throwing NoSuchElementException.
	 */
	public static Iterator<RankingStatue> getRankingStatuesByPlace(int place){
		return new Iterator<RankingStatue>(){
			int pos = 0;
			RankingStatue cache = null;

			@Override
			public boolean hasNext(){
				return findNext() != null;
			}

			@Override
			public RankingStatue next(){
				final RankingStatue statue = findNext();

				cache = null;

				return statue;
			}

			// pos moves past every statue it checks, so a statue added to the list behind pos is
			// still found during iteration.
			private RankingStatue findNext(){
				if(cache != null)
					return cache;

				RankingStatue statue;

				while(true){
					if(pos >= rankingStatues.size())
						return null;

					statue = rankingStatues.get(pos);
					pos++;

					if(statue.getPlace() == place){
						cache = statue;
						return cache;
					}
				}
			}

		};
	}

	/**
	 * Same lookup as getRankingStatuesByPlace, but the signs are copied into an array when the
	 * iterator is created, so later changes to statsSigns are not seen.
	 */
	public static Iterator<StatsSign> getStatsSignsByPlace(int place){
		return new Iterator<StatsSign>(){
			final StatsSign[] array = statsSigns.values().toArray(new StatsSign[statsSigns.size()]);
			int pos = 0;
			StatsSign cache = null;

			@Override
			public boolean hasNext(){
				return findNext() != null;
			}

			@Override
			public StatsSign next(){
				final StatsSign sign = findNext();

				cache = null;

				return sign;
			}

			private StatsSign findNext(){
				if(cache != null)
					return cache;

				StatsSign sign;

				while(true){
					if(pos >= array.length)
						return null;

					sign = array[pos];
					pos++;

					if(sign.getPlace() == place){
						cache = sign;
						return cache;
					}
				}
			}

		};
	}

	public static boolean isUUID(String uuidStr) {
		try {
			UUID.fromString(uuidStr);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * The arena's own listeners run before the global ones; both loops run inside a Synchronizer.
	 */
	public static void notifyUpdate(Arena2 arena, de.ralvoria.bedwars.game.arena.ArenaUpdateListener.UpdateType update){
		new Synchronizer(){

			@Override
			public void run(){
				for(de.ralvoria.bedwars.game.arena.ArenaUpdateListener dListener: arena.getUpdateListeners())
					dListener.onUpdate(arena, update);

				for(de.ralvoria.bedwars.game.arena.ArenaUpdateListener dListener: BedwarsUtil.updateListeners)
					dListener.onUpdate(arena, update);
			}

		};
	}

	/**
	 * The first type registered under an identifier stays; a later one with the same identifier is
	 * refused with false.
	 */
	public static boolean registerUpgradeType(UpgradeType upgradeType){
		if(upgradeTypes.containsKey(upgradeType.getIdentifier()))
			return false;

		upgradeTypes.put(upgradeType.getIdentifier(), upgradeType);

		return true;
	}

	/**
	 * Uses decimal units (1000): 999 gives "999 B" and 1,500 gives "1.5 kB". The largest long
	 * reaches exponent 6, the "E" in the prefix string.
	 */
	public static String formatBytes(long bytes){
		int unit = 1000;

		if(bytes < unit)
			return bytes + " B";

		// Integer part of log base 1000 of bytes, used as an index into "kMGTPE" minus one: 1,500
		// → 1.06 → 1 → 'k'.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = "kMGTPE".charAt(exp - 1) + "";

		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Delivers a skin from the first source that has one: the online player's profile, the cached
	 * .mcskin file, or a download. Online and cached results reach the callback right away on the
	 * calling thread; downloaded ones reach it on the asynchronous task thread.
	 */
	public static void requestSkin(UUID dataFileId, Consumer<SkinData> callback){
		// A download for this UUID is already running, so the callback joins its list and runs
		// when that download succeeds.
		if(skinCallbacks.containsKey(dataFileId)){
			skinCallbacks.get(dataFileId).add(callback);
			return;
		}

		// init
		final File file = new File(skinCacheFolder, dataFileId.toString() + ".mcskin");

		// check online
		final Player player = EntityUtil.getPlayer(dataFileId);

		// Skin data of an online player is read from the server's profile through the version
		// adapter and handed to the callback at once, without a download.
		if(player != null){
			final SkinData data = Version.getCurrent().getSkin(file, player);

			callback.accept(data);
			return;
		}

		// Use downloaded one
		if(file.exists()){
			// A cache file that cannot be loaded falls through to a download, which writes a new
			// file.
			final SkinData data = SkinData.load(file, dataFileId);

			if(data != null){
				callback.accept(data);
				return;
			}
		}

		// register
		skinCallbacks.put(dataFileId, new ArrayList<>(Arrays.asList(callback)));

		// download
		new BukkitRunnable(){

			@Override
			public void run(){
				// The task runs at once and then every 12,000 ticks (10 × 60 × 20, ten minutes at
				// 20 ticks per second) until a download succeeds; the failure log states the same
				// interval.
				final SkinData data = downloadSkin(file, dataFileId);

				if(data != null){
					data.save();

					// notify
					for(Consumer<SkinData> callback: skinCallbacks.get(dataFileId))
						callback.accept(data);

					skinCallbacks.remove(dataFileId);

					// Cancelling stops the repeating retry once all waiting callbacks have run and
					// the entry has been removed.
					this.cancel();

				}else
					Logger.info("Failed to download a skin (maybe banned by mojang for a short time because of too many requests). Skins won't get displayed in the time. Retrying in 10 minutes.");
			}

		}.runTaskTimerAsynchronously(MBedwars.instance, 0, 10 * 60 * 20);
	}

	/** @return The SkinData or null if the process failed **/
	private static @Nullable SkinData downloadSkin(File file, UUID dataFileId){
		// Asks the session server for the profile with signed properties and returns the first
		// "textures" property as SkinData built from the value and signature strings. A profile
		// without one is logged and gives null.
		try{
			final HttpURLConnection con = (HttpURLConnection) new URL("https://sessionserver.mojang.com/session/minecraft/profile/" + dataFileId.toString().replace("-", "") + "?unsigned=false")
					.openConnection();
			final InputStreamReader reader;

			try{
				reader = new InputStreamReader(con.getInputStream());

				try{
					final JsonObject property = gson.fromJson(reader, JsonObject.class);
					final JsonArray array = property.getAsJsonArray("properties");

					for(JsonElement ele: array){
						final JsonObject obj = ele.getAsJsonObject();

						if(!obj.get("name").getAsString().equals("textures"))
							continue;

						final String texture = obj.get("value").getAsString();
						final String sign = obj.get("signature").getAsString();
						// The value and signature are stored as the bytes of their strings, not
						// decoded.
						final SkinData data = new SkinData(file, dataFileId, texture.getBytes(), sign.getBytes());

						return data;
					}

					Logger.info("It's not possible to fetch the skin from \"" + dataFileId + "\" since he doesn't even have one!");

				}finally{
					reader.close();
				}
			}catch(Exception e){
				// Any failure while reading is caught; HTTP 429 (too many requests) is not
				// printed, since the caller retries later anyway.
				if(con == null || con.getResponseCode() != 429)
					e.printStackTrace();
			}

		}catch(IOException e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Clamps to 0..10 and scales to 0..1: 7.5 gives 0.75, -3 gives 0 and 12 gives 1.0.
	 */
	public static float normalizeValue(float value){
		if(value < 0)
			value = 0;
		else if(value > 10)
			value = 10;

		return value / 10F;
	}

	public static @Nullable Arena2 getFullestLobbyArena(){
		final TreeMap<Integer, Arena2> map = new TreeMap<>();

		for(Arena2 candidate: BedwarsUtil.arenas){
			// With arena voting enabled only MapVote arenas count, and with it disabled only the
			// others; in both cases the arena must be in Lobby state.
			if((!ConfigValue.arenavoting_enabled || candidate.getRegenerationType() != RegenerationType.MapVote) &&
					(ConfigValue.arenavoting_enabled || candidate.getRegenerationType() == RegenerationType.MapVote) ||
					candidate.getStatus() != ArenaStatus.Lobby)
				continue;

			if(candidate.getPlayers().size() >= candidate.getMaxPlayers())
				continue;

			// Full arenas are already excluded, and arenas with the same player count replace each
			// other in the TreeMap, so for counts 3, 5 and 5 the arena registered later with 5
			// players is returned.
			map.put(candidate.getPlayers().size(), candidate);
		}

		// the map is sorted by player count, so the last entry is the fullest arena
		return map.size() >= 1 ? map.lastEntry().getValue() : null;
	}

	/**
	 * Compares against level-name from the server properties, or "world" when it is missing; the
	 * _nether and _the_end variants count only when the server allows that dimension.
	 */
	public static boolean isMainWorld(World world){
		String mainWorldName = Version.getCurrent().getServerProperty("level-name");

		if(mainWorldName == null)
			mainWorldName = "world";

		final String name = world.getName();

		return name.equals(mainWorldName)
				|| Bukkit.getAllowNether() && name.equals(mainWorldName + "_nether")
				|| Bukkit.getAllowEnd() && name.equals(mainWorldName + "_the_end");
	}

	public static World getMainWorld(){
		return Bukkit.getWorld(Version.getCurrent().getServerProperty("level-name"));
	}

	/**
	 * Returns a new LinkedHashMap in ascending value order; Collections.sort is stable, so keys
	 * with equal values keep the input map's iteration order.
	 */
	public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map){
		List<Map.Entry<K, V>> list = new LinkedList<>(map.entrySet());
		Map<K, V> result = new LinkedHashMap<>();

		Collections.sort(list, new Comparator<Map.Entry<K, V>>(){

			public int compareEntries(Map.Entry<K, V> e1, Map.Entry<K, V> e2){
				return e1.getValue().compareTo(e2.getValue());
			}

			@Override
			public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2){
				return compareEntries(e1, e2);
			}

		});

		for (Map.Entry<K, V> entry : list){
			result.put(entry.getKey(), entry.getValue());
		}

		return result;
	}

	/**
	 * Creates the version-specific chat text component through reflection with the given string;
	 * any reflection failure is printed and null is returned.
	 */
	public static Object newNmsInstance(String string){
		try{
			return NMSClass.ChatComponentTextClass.getConstructor(String.class).newInstance(string);
		}catch(InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Walks every block position of the box from point1 to point1 plus each size, inclusive, with
	 * x changing fastest, then y, then z. Sizes 1, 0, 0 give two positions. hasNext stores the
	 * next position, so calling it repeatedly does not advance, and after the end next returns
	 * null.
	 */
	public static Iterator<Location> iterateLocations(Location point1, int sizeX, int sizeY, int sizeZ){
		final Location loc = point1;

		return new Iterator<Location>(){
			private int x = loc.getBlockX(),
					y = loc.getBlockY(),
					z = loc.getBlockZ();
			private Location cache = null;
			private boolean finished = false;

			@Override
			public boolean hasNext(){
				return findNext() != null;
			}

			@Override
			public Location next(){
				Location loc = findNext();

				cache = null;

				return loc;
			}

			private Location findNext(){
				if(cache != null)
					return cache;

				// finished is set while the last position is handed out, so the call after that
				// one returns null.
				if(finished)
					return null;

				// make sure the chunk is loaded
				if(Thread.currentThread() != BedwarsUtil.mainThread && !loc.getWorld().isChunkLoaded(x >> 4, z >> 4)){
					// Off the main thread the chunk load is handed to a Synchronizer instead of
					// loading the chunk on this thread.
					new Synchronizer(true){

						@Override
						public void run(){
							loc.getWorld().loadChunk(x >> 4, z >> 4);
						}

					};
				}

				// Calculate next cache
				cache = new Location(loc.getWorld(), x, y, z);

				// The counters already point at the next position when this position is returned.
				x++;

				if(x > loc.getBlockX() + sizeX){
					x = loc.getBlockX();

					y++;

					if(y > loc.getBlockY() + sizeY){
						y = loc.getBlockY();

						// The pre-increment compares the new z, so the iterator ends after the
						// Z layer at point1.z+sizeZ, still handing out its last position.
						if(++z > loc.getBlockZ() + sizeZ){
							this.finished = true;

							return cache;
						}
					}
				}

				return cache;
			}

		};
	}

	/**
	 * Iterates only the non-air blocks of the inclusive box from point1 to point1 plus the sizes,
	 * going chunk section by chunk section and skipping sections the version adapter reports as
	 * empty. Negative sizes throw IllegalArgumentException, and the first read throws
	 * IllegalStateException when the Y range leaves sections 0–15, i.e. blocks 0–255.
	 */
	public static Iterator<Block> iterateBlocks(Location point1, int x, int y, int z){
		// Check variables
		if(x < 0)
			throw new IllegalArgumentException("sizeX less than 0");
		else if(y < 0)
			throw new IllegalArgumentException("sizeY less than 0");
		else if(z < 0)
			throw new IllegalArgumentException("sizeZ less than 0");

		final Location loc = point1;
		// x is copied into size so the iterator can read it under another name, because its own
		// fields localX and chunkX are also used.
		final int size = x;

		return new Iterator<Block>(){

			/* Iteration order, outermost first:
				Chunk Z, Chunk X, Chunk section Y,
				then inside the section: Z, Y, X
			 */

			// Chunk section data
			private final int
					maxChunkX = (loc.getBlockX() + size) >> 4,
					maxChunkY = (loc.getBlockY() + y) >> 4,
					maxChunkZ = (loc.getBlockZ() + z) >> 4,
					minChunkX = loc.getBlockX() >> 4,
					minChunkY = loc.getBlockY() >> 4,
					minChunkZ = loc.getBlockZ() >> 4;

			// In-chunk section data
			private final int
					maxLocalX = Math.floorMod(loc.getBlockX() + size, 16),
					maxLocalY = Math.floorMod(loc.getBlockY() + y, 16),
					maxLocalZ = Math.floorMod(loc.getBlockZ() + z, 16),
					minLocalX = Math.floorMod(loc.getBlockX(), 16),
					minLocalY = Math.floorMod(loc.getBlockY(), 16),
					minLocalZ = Math.floorMod(loc.getBlockZ(), 16);

			// Current chunk section data
			private int chunkX = minChunkX,
					chunkZ = minChunkZ,
					chunkY = minChunkY,
					localX = minLocalX - 1, // gets incremented before the first block is read
					localY = minLocalY,
					localZ = minLocalZ;

			// Cache
			private Block cache = null;
			// first triggers the bounds check and the skipping of empty sections before the first
			// block is read, instead of doing it when the iterator is created.
			private boolean finished = false,
					first = true;

			@Override
			public boolean hasNext(){
				return nextBlock() != null;
			}

			@Override
			public Block next(){
				Block block = nextBlock();

				cache = null;

				return block;
			}

			// finished is tested before cache; this works because advanceChunk, the only place
			// that sets finished, runs only when no block is cached.
			private Block nextBlock(){
				if(finished)
					return null;

				if(cache != null)
					return cache;

				while(true){
					if(first){
						first = false;

						// This check runs lazily, so creating the iterator with a bad Y range does
						// not throw until hasNext or next is first called.
						if(maxChunkY >= 16 || minChunkY < 0)
							throw new IllegalStateException("min/max chunk sections out of bounds (loc:"+ loc.toString() +", sizeX:"+ size +", sizeY:"+ y +", sizeZ:"+ z +", minSec:"+ minChunkY +", maxChunkSection:"+ maxChunkY +")");

						// skip empty chunk sections
						while(Version.getCurrent().isChunkSectionEmpty(loc.getWorld(), chunkX, chunkZ, chunkY)){
							if(advanceChunk())
								return null;
						}
					}

					// Local X runs fastest. In the last chunk along an axis the local index stops
					// at the max local value; elsewhere it wraps at 16. Example: block x 5..20
					// gives minLocalX 5 and maxLocalX 4, so chunk 0 yields local x 5–15 and chunk
					// 1 yields 0–4, which is x 16–20.
					localX++;

					// Check each range for a chunk overflow and change section if necessary
					if(localX == 16 || (chunkX == maxChunkX && localX-1 >= maxLocalX)){
						// Each wrap restarts at the box's minimum local value when in the first
						// chunk of that axis and at 0 otherwise.
						localX = chunkX == minChunkX ? minLocalX : 0;

						localY++;

						if(localY == 16 || (chunkY == maxChunkY && localY-1 >= maxLocalY)){
							localY = chunkY == minChunkY ? minLocalY : 0;

							localZ++;

							if(localZ == 16 || (chunkZ == maxChunkZ && localZ-1 >= maxLocalZ)){
								// advance chunk section
								if(advanceChunk())
									return null;

								// skip empty chunk sections
								while(Version.getCurrent().isChunkSectionEmpty(loc.getWorld(), chunkX, chunkZ, chunkY)){
									if(advanceChunk())
										return null;
								}
							}
						}
					}

					// validate block
					Block block = loc.getWorld().getBlockAt((chunkX << 4) + localX, (chunkY << 4) + localY, (chunkZ << 4) + localZ);

					// Air is skipped by looping again, so a box containing only air ends with null
					// once the chunks run out.
					if(block.getType() != Material.AIR){
						cache = block;
						return block;
					}
				}
			}

			// Moves to the next section with Y innermost, then chunk X, then chunk Z, resetting
			// the local counters to the box's start in edge chunks. Returns true and sets finished
			// when the last chunk Z is passed, which the callers turn into a null result.
			private boolean advanceChunk(){
				localX = chunkX == minChunkX ? minLocalX : 0;
				localZ = chunkZ == minChunkZ ? minLocalZ : 0;

				// The post-increment compares the old value, so the last section (equal to the
				// max) is still visited before the wrap.
				if(chunkY++ >= maxChunkY){
					chunkY = minChunkY;
					localY = minLocalY;

					if(chunkX++ >= maxChunkX){
						chunkX = minChunkX;
						localX = minLocalX;

						if(chunkZ++ == maxChunkZ){
							finished = true;
							return true;
						}

						localZ = 0;

					}else
						localX = 0;

				}else
					localY = 0;

				return false;
			}

		};
	}

	/**
	 * Asks a Synchronizer to load the chunk computed from x/16 and z/16 when it is not loaded,
	 * then returns the block without waiting for that load.
	 */
	public static Block getBlockSafely(World world, int x, int y, int z){
		final int chunkX = x / 16,
				chunkZ = z / 16;

		if(!world.isChunkLoaded(chunkX, chunkZ)){
			new Synchronizer(true){

				@Override
				public void run(){
					world.loadChunk(chunkX, chunkZ);
				}

			};
		}

		return world.getBlockAt(x, y, z);
	}

	/**
	 * Only red, green and blue are copied; the alpha of the AWT colour is dropped.
	 */
	public static Color toBukkitColor(java.awt.Color color){
		return Color.fromRGB(color.getRed(), color.getGreen(), color.getBlue());
	}

	/** Disables the plugin; if requested, it also deletes the files in the world manager's folder */
	public static void disablePlugin2(boolean wipeDuelWorlds, WorldManager extraManager){
		// Clear
		MBedwars.state = MBedwars.PluginState.Disabled;

		// The plugin state and command list change at once, while the actual Bukkit disable runs
		// in a scheduled task, so code running until then sees a disabled state with no commands.
		MBedwars.commandHandler.getCommands().clear();

		// Both registries are set to null rather than emptied; code that reads them before the
		// plugin is disabled gets a NullPointerException.
		BedwarsUtil.upgradeTypes = null;
		BedwarsUtil.openShops = null;

		new BukkitRunnable(){

			@Override
			public void run(){
				Bukkit.getPluginManager().disablePlugin(MBedwars.instance);
			}

		}.runTask(MBedwars.instance);

		// Deletes the entries directly inside the world manager's folder and then resets the
		// manager; File.delete does not remove a folder that still has contents.
		if(wipeDuelWorlds){
			for(File file: extraManager.getFolder().listFiles())
				file.delete();

			extraManager.reset();
		}
	}

	/**
	 * Returns the first metadata value stored under id, whichever plugin set it, or defaultValue
	 * when there is none.
	 */
	public static long getMetadataLong(Metadatable metadatable, String id, long defaultValue){
		for(MetadataValue val: metadatable.getMetadata(id))
			return val.asLong();

		return defaultValue;
	}

	/**
	 * An item without a display name never matches. Built-in special items are checked before the
	 * registered extra items, so a registered item identical to a built-in one is never returned.
	 */
	public static @Nullable ExtraItem getExtraItemByStack(Player player, ItemStack item){
		if(ItemUtil.getDisplayName(item) == null) // early null test
			return null;

		for(SpecialItem custom: SpecialItem.values()){
			if(!ItemUtil.isSimilar(item, custom.getItemStack()))
				continue;

			return custom.getExtraItem();
		}

		for(ExtraItem extra: extraItems){
			if(!ItemUtil.isSimilar(item, extra.getItemStack()))
				continue;

			return extra;
		}

		return null;
	}

	public static @Nullable ExtraItem getExtraItemByName(String name){
		// note: built-in items always have priority!
		for(SpecialItem custom: SpecialItem.values()){
			// A built-in item matches either its enum name without underscores against the input
			// without spaces and underscores, case-insensitive (MAGNET_SHOES matches "magnet
			// shoes" and "MagnetShoes"), or its display name resolved without a player.
			if(custom.name().replace("_", "").equalsIgnoreCase(name.replace(" ", "").replace("_", "")) || custom.getName(null).equalsIgnoreCase(name))
				return custom.getExtraItem();
		}

		for(ExtraItem extra: extraItems){
			if(!extra.getName().equalsIgnoreCase(name))
				continue;

			return extra;
		}

		return null;
	}

	/**
	 * Copies the outer array and each row, but the elements themselves are shared with the
	 * original.
	 */
	public static <T> T[][] deepCloneArray(T[][] array){
		T[][] clone = array.clone();

		for(int a = 0; a < array.length; a++)
			clone[a] = array[a].clone();

		return clone;
	}


	public static @Nullable <T> T getRandomElement(List<T> list){
		if(list.size() == 0)
			return null;

		return list.get(RAND.nextInt(list.size()));
	}

	/**
	 * A key mapped to null is treated as missing: def is stored and returned, and a present
	 * non-null value is returned unchanged.
	 */
	public static <S, T> T getOrPut(Map<S, T> map, S key, T def){
		T result = map.get(key);

		if(result == null){
			result = def;

			map.put(key, def);
		}

		return result;
	}

	/**
	 * Identity is checked before equals, so a null needle matches a null entry; returns -1 when
	 * nothing matches.
	 */
	public static <T> int indexOf(final T[] array, final T needle){
		for(int a = 0; a < array.length; a++){
			if(array[a] == needle || array[a].equals(needle))
				return a;
		}

		return -1;
	}

	public static <T> boolean containsElement(final T[] array, final T needle){
		return indexOf(array, needle) != -1;
	}

	/**
	 * Spreads player folders over two levels named after the first two UUID characters: a UUID
	 * starting "ab12" goes to players/a/b/ab12…. Missing folders are created on each call.
	 */
	public static File getPlayerDataFolder(final UUID uuid){
		final String uuidStr = uuid.toString();
		final File folder = new File(playersFolder, "/"+ uuidStr.charAt(0) +"/"+ uuidStr.charAt(1) +"/"+ uuidStr);

		if(!folder.exists())
			folder.mkdirs();

		return folder;
	}

	/**
	 * Updates who sees p1 in the tab list and who p1 sees, and does nothing when both tab options
	 * are off. p1 is compared with players of this arena (playing2) and with anyone in an arena or
	 * spectating (ig2).
	 */
	public static void updateTabList(Player p1, Arena2 arena, boolean hideFromOthers, boolean playing){
		if(!ConfigValue.tab_removenonplayers && !ConfigValue.tab_removeplayers)
			return;

		for(Player p2: Version.getCurrent().getOnlinePlayers()){
			if(p2 == p1)
				continue;

			final boolean playing2 = arena.playerMap.containsKey(p2);
			final boolean ig2 = playerArenas.containsKey(p2) || ArenaPlayers.spectators.containsKey(p2);

			// p1 joins play: it and the same-arena players see each other, though with
			// hideFromOthers only p1 sees them. With removeplayers, players outside every arena
			// stop seeing p1; with removenonplayers, p1 stops seeing everyone not in this arena.
			if(playing){
				if(playing2){
					p1.showPlayer(p2);

					if(!hideFromOthers)
						p2.showPlayer(p1);
				}

				if(ConfigValue.tab_removeplayers && !ig2)
					p2.hidePlayer(p1);

				if(ConfigValue.tab_removenonplayers && !playing2)
					p1.hidePlayer(p2);

			}else{
				// p1 leaves play: with removenonplayers p1 sees everyone again but in-game players
				// hide p1; with removeplayers p1 hides in-game players, while everyone else sees
				// p1 again.
				if(ConfigValue.tab_removenonplayers){
					p1.showPlayer(p2);

					if(ig2)
						p2.hidePlayer(p1);
				}

				if(ConfigValue.tab_removeplayers){
					if(ig2)
						p1.hidePlayer(p2);
					else
						p2.showPlayer(p1);
				}
			}
		}
	}

	/**
	 * With removenonplayers, players in arenas and spectators stop seeing the given player; with
	 * removeplayers, the given player stops seeing them.
	 */
	public static void hideTabPlayers(Player player){
		if(ConfigValue.tab_removenonplayers){
			// inside
			for(Player insidePlayer: playerArenas.keySet())
				insidePlayer.hidePlayer(player);

			// spectator
			for(Player spectator: ArenaPlayers.spectators.keySet())
				spectator.hidePlayer(player);
		}

		if(ConfigValue.tab_removeplayers){
			// inside
			for(Player insidePlayer: playerArenas.keySet())
				player.hidePlayer(insidePlayer);

			// spectator
			for(Player spectator: ArenaPlayers.spectators.keySet())
				player.hidePlayer(spectator);

			return;
		}
	}

	/**
	 * Placement is allowed when the target block material is on an enabled whitelist or among the
	 * bridge egg materials, or when the first argument equals the trap item's material.
	 */
	public static boolean isPlaceable(Material pdfObjectType, Material blockAt){
		return (ConfigValue.placeableblock_whitelist_enabled && ConfigValue.placeableblock_whitelist.contains(blockAt)) ||
				BridgeEgg.materials.containsKey(blockAt) ||
				pdfObjectType == SpecialItem.TRAP.getItemStack().getType();
	}

}
