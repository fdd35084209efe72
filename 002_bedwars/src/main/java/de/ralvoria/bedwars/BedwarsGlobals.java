/*
 * Holds the plugin's process-wide static state: file handles under the plugin data folder, shared
 * collections of arenas, players and ranking holograms, and service objects, next to a set of
 * general helpers. initFiles must run before any File field is read, because they stay null until
 * then, and getDataFolders, relativePath and getPlayerFolder all depend on them. addArena is the
 * main-thread entry for adding an arena: it fires a creation event and initializes the arena
 * before storing it. The lookup methods search the shared arenas collection, and findRemoteArena
 * also searches the remote API by name or picker expression. The remaining helpers refresh ranking
 * holograms, send players to the hub, convert config maps, pick random elements, work on arrays
 * and tag companion entities with an owner.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.MigrationProcess;
import de.ralvoria.bedwars.api.PluginState;
import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.PlayerDamageInfo;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.arena.picker.ArenaPicker;
import de.ralvoria.bedwars.api.event.arena.ArenaCreateEvent;
import de.ralvoria.bedwars.api.event.player.PlayerTeleportHubEvent;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardHandler;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItem;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemType;
import de.ralvoria.bedwars.api.game.upgrade.Upgrade;
import de.ralvoria.bedwars.api.message.MessageProcessor;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.api.player.PlayerAchievement;
import de.ralvoria.bedwars.api.remote.AddRemotePlayerInfo;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.remote.RemotePlayer;
import de.ralvoria.bedwars.api.remote.RemotePlayerAddResult;
import de.ralvoria.bedwars.api.remote.RemotePlayerAddResult.GeneralResult;
import de.ralvoria.bedwars.api.remote.RemotePlayerAddResult.PlayerResult;
import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.SpecialBlock;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.libraries.com.google.gson.Gson;
import de.ralvoria.bedwars.libraries.com.google.gson.GsonBuilder;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.gui.ClickableGUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;
import org.bukkit.plugin.Plugin;

public class BedwarsGlobals {

	/**
	 * These folder handles stay null until initFiles assigns them. In this class only
	 * getPlayerFolder creates a directory on disk.
	 */
	public static File serverFolder, dataFolder, copyFolder, dataSubFolder, arenaBlocksFolder, arenaBlocksTmpFolder, arenaDataFolder, arenaDataTmpFolder;
	@Deprecated
	public static File achievementsFolder, legacyFolder;
	@Deprecated
	public static File playerStatsFolder;
	public static File backupsFolder, modulesCacheFolder, playersFolder, worldsFolder, languageFolder, addOnsFolder, arenaGuiLayoutsFolder, scoreboardLayoutsFolder;
	public static File configFile;
	@Deprecated public static File configCm2File;
	public static File statsHologramLinesFile;
	public static File achievementsFile, spawnersFile;
	@Deprecated public static File achievementsCm2File, itemSpawnersCm2File;
	@Deprecated public static File lobbyCm2File;
	public static File lobbyHotbarFile;
	public static File rankingLinesFile;
	@Deprecated public static File scoreboardIngameCm2File;
	@Deprecated public static File scoreboardLobbyCm2File;
	public static File shopFile, upgradeShopFile, soundsFile;
	@Deprecated public static File shopCm2File, upgradeShopCm2File, soundsCm2File;
	public static File spectatorHotbarFile;
	@Deprecated public static File spectatorInventoryCm2File;
	public static File dataCfgFile, rankingCfgFile, amCfgFile;
	public static File readMeFile;
	
	/**
	 * PREFIX has a single %s slot, which each name below fills through String.format.
	 * BED_ITEM_NAME passes a literal "%s ", so its result still contains a %s for a later format
	 * call to fill.
	 */
	public static final String
			PREFIX = ChatColor.GOLD + "M" + ChatColor.YELLOW + "Bedwars " + ChatColor.DARK_GRAY + ">> " + ChatColor.GRAY + "%s" + ChatColor.DARK_GRAY + " <<",
			POSITION_AXE_NAME = String.format(PREFIX, "Position Axe"),
			BED_ITEM_NAME = String.format(PREFIX, "%s " + ChatColor.GRAY + "Bed"),
			SETUP_ITEM_NAME = String.format(PREFIX, "Setup Item");
	public static final boolean ENABLED_FLAG = true;
	public static final int MAX_VALUE_CONSTANT = 10;
	/**
	 * gson writes compact JSON and prettyGson writes indented JSON; both are built once and
	 * shared.
	 */
	public static final Gson gson = new Gson();
	public static final Gson prettyGson = new GsonBuilder().setPrettyPrinting().create();
	public static final Set<PlayerAchievement> playerAchievements = new HashSet<>();
	public static final LazyLocation gameDoneLocation = new LazyLocation();
	public static final List<Upgrade> upgrades = new ArrayList<>();
	/**
	 * This is a synchronized wrapper, so any iteration must hold the list's own lock, as
	 * updateRankingSigns does; single get or add calls are locked by the wrapper itself.
	 */
	public static final List<LeaderboardHologram> rankingEntries = Collections.synchronizedList(new ArrayList<LeaderboardHologram>());
	public static final HologramViewers hologramViewers = new HologramViewers();
	/**
	 * The program's arenas (ServiceRegistry.arenaManager): a copy-on-write list, so other threads
	 * iterate without locking while the main thread adds arenas.
	 */
	public static final Collection<Arena2> arenas = ServiceRegistry.arenaManager.getAll();
	public static final List<Arena2> arenasCopy = new CopyOnWriteArrayList<Arena2>();
	/**
	 * Keys are compared by reference (==), not by equals, and every access goes through the
	 * synchronized wrapper.
	 */
	public static final Map<Player, Arena2> playerArenas = Collections.synchronizedMap(new IdentityHashMap<>());
	public static final CommandHandler2 playerStateStore = ServiceRegistry.playerStateStore;
	public static final ArenaGUIManager guiManager = ServiceRegistry.guiManager;
	public static final ArenasGuiOpener arenasGuiOpener = ServiceRegistry.arenasGuiOpener;
	public static final BungeeChannelListener bungeeChannel = ServiceRegistry.bungeeChannel;
	public static final RejoinManager rejoinManager = new RejoinManager();
	public static final ArenaTicker2 mainLoop = ServiceRegistry.mainLoop;
	public static final SkinFetcher skinFetcher = ServiceRegistry.skinFetcher;
	public static final ArenaCloningManagerImpl cloningManager = new ArenaCloningManagerImpl();
	public static final SetupWizard setupWizard = ServiceRegistry.setupWizard;
	public static final FileLockExecutor fileLockExecutor = new FileLockExecutor();
	public static final RegenerationQueue regenerationQueue = ServiceRegistry.regenerationQueue;
	public static final ArenaPlaceholderManager placeholderManager = ServiceRegistry.placeholderManager;
	public static final TimeoutService hookManager = ServiceRegistry.hookManager;
	public static final PerformanceTimer performanceTimer = new PerformanceTimer(true);
	public static ModuleManager moduleManager;
	public static final ScoreboardHandler defaultScoreboardHandler = new BedwarsScoreboardHandler();
	/**
	 * scoreboardHandler starts as the default instance and can be reassigned, while
	 * defaultScoreboardHandler keeps a reference to the original; messageProcessor below works the
	 * same way.
	 */
	public static ScoreboardHandler scoreboardHandler = BedwarsGlobals.defaultScoreboardHandler;
	public static final MessageProcessor defaultMessageProcessor = new TranslatingMessageProcessor();
	public static MessageProcessor messageProcessor = BedwarsGlobals.defaultMessageProcessor;
	public static final PermaChunkLoader permaChunkLoader = new PermaChunkLoader();
	public static final BackgroundExecutor backgroundExecutor = new BackgroundExecutor();
	
	/**
	 * Neither field is assigned in this class, and disablePlugin2 dereferences commandWrapper, so
	 * it must be set before that method runs.
	 */
	public static CommandWrapper commandWrapper;
	public static AbstractStorage storage;
	
	/**
	 * These identity maps have no synchronized wrapper, unlike playerArenas.
	 */
	public static final Map<Player, PlayerSession> playerGuis = new IdentityHashMap<>();
	public static final List<ArenaEvent> arenaListeners = new ArrayList<>();
	public static final Map<Player, Location> playerLocations = new IdentityHashMap<>();
	public static final Collection<MigrationProcess> migrationProcesses = new CopyOnWriteArrayList<>();
	/**
	 * Unlike the maps above, this field is not final, so it can be replaced with a whole new map.
	 */
	public static Map<Player, PlayerDamageInfo> playerDamageInfos = new IdentityHashMap<>();
	
	/**
	 * Every path is derived from the plugin's data folder, and serverFolder is that folder's
	 * parent, so copyFolder sits beside the data folder and not inside it. The method only builds
	 * File objects and creates nothing on disk. It also assigns the deprecated legacy paths.
	 */
	public static void initFiles(){
		serverFolder = MBedwars.instance.getDataFolder().getParentFile();
		dataFolder = MBedwars.instance.getDataFolder();
		copyFolder = new File(serverFolder, "MBedwars.copy");
		dataSubFolder = new File(dataFolder, "data");
		arenaBlocksFolder = new File(dataSubFolder, "arenablocks");
		arenaBlocksTmpFolder = new File(arenaBlocksFolder, "tmp");
		arenaDataFolder = new File(dataSubFolder, "arenadata");
		arenaDataTmpFolder = new File(arenaDataFolder, "tmp");
		achievementsFolder = new File(dataSubFolder, "playerachievements");
		playerStatsFolder = new File(dataSubFolder, "playerstats");
		backupsFolder = new File(dataSubFolder, "backups");
		modulesCacheFolder = new File(dataSubFolder, "modulescache");
		playersFolder = new File(dataSubFolder, "players");
		worldsFolder = new File(dataSubFolder, "worlds");
		languageFolder = new File(dataFolder, "language");
		addOnsFolder = new File(dataFolder, "add-ons");
		arenaGuiLayoutsFolder = new File(dataFolder, "arenasgui-layouts");
		scoreboardLayoutsFolder = new File(dataFolder, "scoreboard-layouts");
		configFile = new File(dataFolder, "config.yml");
		configCm2File = new File(dataFolder, "config.cm2");
		statsHologramLinesFile = new File(dataFolder, "stats-hologram-lines.cm2");
		achievementsFile = new File(dataFolder, "achievements.yml");
		achievementsCm2File = new File(dataFolder, "achievements.cm2");
		spawnersFile = new File(dataFolder, "spawners.yml");
		itemSpawnersCm2File = new File(dataFolder, "itemspawners.cm2");
		lobbyHotbarFile = new File(dataFolder, "lobby-hotbar.yml");
		lobbyCm2File = new File(dataFolder, "lobby.cm2");
		rankingLinesFile = new File(dataFolder, "ranking-lines.cm2");
		scoreboardIngameCm2File = new File(dataFolder, "scoreboard-ingame.cm2");
		scoreboardLobbyCm2File = new File(dataFolder, "scoreboard-lobby.cm2");
		shopFile = new File(dataFolder, "shop.yml");
		shopCm2File = new File(dataFolder, "shop.cm2");
		soundsFile = new File(dataFolder, "sounds.yml");
		soundsCm2File = new File(dataFolder, "sounds.cm2");
		upgradeShopFile = new File(dataFolder, "upgrade-shop.yml");
		upgradeShopCm2File = new File(dataFolder, "upgrade-shop.cm2");
		spectatorHotbarFile = new File(dataFolder, "spectator-hotbar.yml");
		spectatorInventoryCm2File = new File(dataFolder, "spectator-inventory.cm2");
		dataCfgFile = new File(dataSubFolder, "data.cfg");
		rankingCfgFile = new File(dataSubFolder, "ranking.cfg");
		amCfgFile = new File(dataSubFolder, "am.cfg");
		readMeFile = new File(dataFolder, "ReadMe.txt");
	}
	
	/**
	 * Parent folders come before their tmp children. The deprecated folders, worldsFolder and
	 * copyFolder are not part of this list.
	 */
	public static File[] getDataFolders(){
		return new File[]{
				dataFolder,
				dataSubFolder,
				arenaBlocksFolder,
				arenaDataFolder,
				backupsFolder,
				modulesCacheFolder,
				languageFolder,
				addOnsFolder,
				playersFolder,
				arenaGuiLayoutsFolder,
				scoreboardLayoutsFolder,
				arenaDataTmpFolder,
				arenaBlocksTmpFolder
		};
	}
	
	/**
	 * No creator is passed, so addArena skips onCreate.
	 */
	public static boolean addArenaDefault(Arena2 arena) {
		return addArena(arena, null);
	}

	/**
	 * Returns false without firing any event when the name is already taken (compared
	 * case-sensitively) or is invalid. Otherwise it fires the event, notifies listeners, calls
	 * onCreate when a creator is given, initializes the arena, and only then adds it, so the arena
	 * is visible in arenas only after initialization. Calls made off the main thread throw.
	 */
	public static boolean addArena(Arena2 arena, @Nullable Player creator) {
		if (!Bukkit.isPrimaryThread())
			throw new ConcurrentModificationException("Only run this method in the main thread");

		// The check is case-sensitive, so "Castle" and "castle" both pass it, whereas
		// getArenaByNameExcluding compares names ignoring case.
		if(arenas.stream().anyMatch(a -> a.getName().equals(arena.getName())))
			return false;
		if(!Arena2.isValidName(arena.getName()))
			return false;
		// The event's state is not read afterwards, so listeners cannot stop the arena from being
		// added.
		Bukkit.getPluginManager().callEvent(new ArenaCreateEvent(arena.getApiArena(), creator));
		arena.notifyListeners(ArenaEvent.ArenaChangeType.ADD);
		if(creator != null)
			arena.onCreate(creator);
		arena.initialize();
		arenas.add(arena);
		return true;
	}
	
	@Nullable
	public static Arena2 getArenaAt(Location loc){
		for(Arena2 a : arenas) {
			if(a.isInside(loc))
				return a;
		}
		
		return null;
	}

	@Nullable
	public static Arena2 getArenaOfPlayer(Player p) {
		return ServiceRegistry.arenaManager.getArenaOfPlayer(p);
	}

	@Nullable
	public static Arena2 getArenaOfPlayerOrVoting(Player p, boolean voting) {
		Arena2 arena = getArenaOfPlayer(p);

		if (arena != null || !voting)
			return arena;

		PlayerSession spectator = SpectatorManager.getSpectator(p);

		return spectator != null ? spectator.getNativeArena() : arena;
	}

	@Nullable
	public static Arena2 getLocalArena(String identifier) {
		final RemoteArena arena = findRemoteArena(identifier);

		return arena != null && arena.isLocal() ? (Arena2) arena.getLocal().getNative() : null;
	}
	
	@Nullable
	public static RemoteArena findRemoteArena(String identifier) {
		final Collection<RemoteArena> remoteArenas = RemoteAPI.get().getArenas();

		if (identifier.startsWith("%") && identifier.endsWith("%")) {
			try {
				final ArenaPicker picker = new ArenaPickerParser().parseString(identifier);
				final List<RemoteArena> candidates;

				if (picker.getCondition() != null) {
					candidates = new ArrayList<>();

					for (RemoteArena arena : remoteArenas) {
						if (picker.getCondition().check(arena))
							candidates.add(arena);
					}
				} else
					candidates = new ArrayList<>(remoteArenas);

				// The selector is called with null as its second argument.
				return candidates.size() == 0 ? null : picker.getSelector().run(candidates, null);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		// with case sensitivity
		for (RemoteArena arena : remoteArenas) {
			if (arena.getName().equals(identifier))
				return arena;
		}

		// ignore case sensitivity
		for (RemoteArena arena : remoteArenas) {
			if (arena.getName().equalsIgnoreCase(identifier))
				return arena;
		}

		return null;
	}
	
	@Nullable
	public static Arena2 getArenaByName(String name){
		for(Arena2 a : arenas) {
			if(a.getName().equals(name))
				return a;
		}
		
		return null;
	}

	@Nullable
	public static Arena2 getArenaByNameExcluding(String name, Arena2 excludeThisArena){
		for(Arena2 a : arenas) {
			if(a.getName().equalsIgnoreCase(name) && !a.equals(excludeThisArena))
				return a;
		}
		
		return null;
	}
	
	/**
	 * Returns every arena containing loc, in collection order, or an empty list when there is
	 * none.
	 */
	public static List<Arena2> getArenasAt(Location loc){
		return arenas.stream()
				.filter(a -> a.isInside(loc))
					.collect(Collectors.toList());
	}

	/**
	 * A player with no boots is never counted as wearing magnetic shoes.
	 */
	public static boolean isWearingMagneticShoes(Player player){
		final ItemStack item = player.getInventory().getBoots();
		
		return item != null && SpecialItemType.MAGNETIC_SHOES.getItem().isSpecialItem(item);
	}
	
	public static void teleportToHub(Player player) {
		teleportToHubOrLobby(player, true);
	}
	
	// takes the lobby into account, if auto join is enabled
	public static void teleportToHubOrLobby(Player player, boolean teleportToHub) {
		final PlayerTeleportHubEvent event = new PlayerTeleportHubEvent(player, !teleportToHub);
		Bukkit.getPluginManager().callEvent(event);
		
		if(event.isCancelled())
			return;
		
		if(Config2.autojoin_enabled){
			if(teleportToHub){
				switch(Config2.autojoin_way){
					case Kick:
						// The kick text reuses the end-lobby countdown message, with its number
						// placeholder set to "now".
						player.kickPlayer(MessageBuilder.ofConfig(Message.EndLobby_Counting)
								.setPlaceholder("number", "now")
								.done(player));
						break;
					case BungeeCord:
						bungeeChannel.connectPlayer(player, Config2.autojoin_way_bungeecord_lobby);
						break;
				}
			}
		}else if(!ParseUtil.isNotBungeeAutoJoin() || !gameDoneLocation.isPresent()){
			Logger.log("/bw setgamedonelocation hasn't been set");
			ParseUtil.teleport(player, new Location(ParseUtil.getMainWorld(), 1000, 255, 1000));
		}else {
			ParseUtil.teleport(player, gameDoneLocation.getLocation());
		}
	}
	
	public static void updateRankingSigns(@Nullable Runnable callback){
		// Runs after RankingManager recomputes the ranking. Places are 1-based, so place 3 reads
		// topStats[2], and places outside 1..topStats.length are skipped. When a place has no
		// stats, an entry that is already empty is left alone, and any other entry is cleared. A
		// missing name is shown as "??".
		RankingManager.updateRanking(() -> {
			// Iterating a synchronized list requires holding its lock manually; without it, a
			// concurrent add could throw during the loop.
			synchronized(BedwarsGlobals.rankingEntries) {
				for(LeaderboardHologram entry : BedwarsGlobals.rankingEntries){
					if(entry.getPlace() < 1 || entry.getPlace() > RankingManager.topStats.length)
						continue;

					final PlayerStats2 playerStats = RankingManager.topStats[entry.getPlace() - 1];
					final String playerStatsName = RankingManager.topNames[entry.getPlace() - 1];

					if(playerStats == null) {
						if (!entry.hasStats())
							continue;

						entry.clearPlayer();
					}else
						entry.setPlayer(playerStats, playerStatsName != null ? playerStatsName : "??");

					entry.update();
				}
			}

			ConfigUtil.applyHologramProperties(HologramControllerType.RANKING_STATUE);
			
			// Indices 0 to 2 are places 1 to 3. Each of those players gets the top-3 achievement
			// through an asynchronous load.
			for(int rank = 0; rank < 3; rank++){
				final PlayerStats2 player = RankingManager.topStats[rank];
				
				if(player != null){
					PlayerAchievements.loadAndAcquire(player.getPlayerUUID(), p -> {
						p.earn(DefaultPlayerAchievement.RANKING_TOP_3);
					});
				}

			}

			// update signs
			MainThread.runSync(() -> {
				updateBlocks(BlockType.RANKING_SIGN);
				updateBlocks(BlockType.RANKING_SKULL);

				if(callback != null)
					callback.run();
			});
		});
	}

	/**
	 * Only voting-regeneration arenas with voting currently active receive the broadcast.
	 */
	public static void updateVotingArenas(){
		for(Arena2 arena : arenas) {
			if(arena.getRegenerationType() != RegenerationType.VOTING || !arena.isVotingActive())
				continue;
			
			arena.broadcast(MessageBuilder.ofConfig(Message.ArenaVoting_ArenasUpdated)
					.done());
		}
	}
	
	/**
	 * Sorts a copy of arenas by minimum players in ascending order; Collections.sort is stable, so
	 * ties keep collection order. An arena is kept only when it uses normal regeneration, is in
	 * LOBBY, is not full and has a maximum of exactly size players. For example, size 8 never
	 * matches an arena whose maximum is 16.
	 */
	public static List<Arena2> getJoinableArenas(int size){
		final List<Arena2> list = new ArrayList<>();
		
		final List<Arena2> arenas = new ArrayList<>(BedwarsGlobals.arenas);
		
		Collections.sort(arenas, new Comparator<Arena2>(){
			
			@Override
			public int compare(Arena2 o1, Arena2 o2){
				return Integer.compare(o1.getMinPlayers(), o2.getMinPlayers());
			}
		});
		
		for(Arena2 arena : arenas){
			if (arena.getRegenerationType().isNormal() && arena.getStatus() == ArenaStatus.LOBBY && !arena.isFull() && arena.getMaxPlayers() == size)
				list.add(arena);
		}
		
		return list;
	}
	
	/**
	 * Greedy subtraction through the values from largest to smallest. For 1994: M leaves 994, CM
	 * leaves 94, XC leaves 4 and IV leaves 0, giving "MCMXCIV". Zero or negative input gives an
	 * empty string, and there is no upper bound, so 5000 gives "MMMMM".
	 */
	public static String toRoman(int number){
		final int[] values = {1000,900,500,400,100,90,50,40,10,9,5,4,1};
		final String[] numerals = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
		final StringBuilder bld = new StringBuilder();
		int i;
		
		for (i = 0; i < values.length; i++){
			while (number >= values[i]){
				number -= values[i];
				bld.append(numerals[i]);
			}
		}
		
		return bld.toString();
	}
	
	/**
	 * An interrupt ends the wait early and is only printed. Thread.sleep clears the interrupted
	 * status when it throws, and it is not set again here.
	 */
	public static void sleep(long ms){
		try {
			Thread.sleep(ms);
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Strips the data folder path plus one separator character. For a data folder
	 * /srv/plugins/MBedwars, the file /srv/plugins/MBedwars/data/x.cfg gives "data/x.cfg". The
	 * file must lie inside dataFolder for the result to make sense.
	 */
	public static String relativePath(File file){
		return file.getAbsolutePath().substring(dataFolder.getAbsolutePath().length() + 1);
	}
	
	/**
	 * Lazily scans rankingEntries by index for entries whose place equals id. pos moves past every
	 * entry it checks, and the field n caches a found entry, so repeated hasNext calls do not skip
	 * it. Once the scan is exhausted, next returns null instead of throwing
	 * NoSuchElementException.
	 */
	public static Iterator<LeaderboardHologram> rankingIterator(int id){
		return new Iterator<LeaderboardHologram>(){
			
			int pos = 0;
			LeaderboardHologram n = null;
			
			// Clearing the cache after reading makes the following call scan onward from pos.
			public LeaderboardHologram takeNext() {
				LeaderboardHologram h = findNext();
				
				n = null;
				return h;
			}

			@Override 
			public boolean hasNext() {
				return findNext() != null;
			}
			
			private LeaderboardHologram findNext() {
				// A cached match is returned without advancing, so hasNext followed by next yields
				// the same entry.
				if(n != null) return n;
				
				while(pos < rankingEntries.size()){
					final LeaderboardHologram h = rankingEntries.get(pos);
					
					++pos;
					
					if(h.getPlace() == id){
						n = h;
						return n;
					}
				}
				
				return null;
			}

			@Override
			public LeaderboardHologram next() {
				return takeNext();
			}
		};
	}
	
	/**
	 * Sorts entries by value in ascending order and copies them into a LinkedHashMap, which keeps
	 * that order. Equal values keep the source map's iteration order, because the sort is stable.
	 */
	public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map){
		final List<Entry<K, V>> list = new LinkedList<>(map.entrySet());
		final Map<K, V> result = new LinkedHashMap<>();
		
        Collections.sort( list, new Comparator<Entry<K, V>>(){
        	public int compare(Entry<K, V> o1, Entry<K, V> o2){
                return (o1.getValue()).compareTo( o2.getValue());
            }
        });
        
        for(final Entry<K, V> e : list)
            result.put(e.getKey(), e.getValue());
        
        return result;
    }
	
	/**
	 * Does nothing when the state is already DISABLED. A call from another thread is rescheduled
	 * on the main thread and returns at once. The state is set to DISABLED before any teardown, so
	 * later calls return early. Commands are removed and upgrades cleared, executors and tab
	 * completers are detached from every declared command, and then the plugin is disabled. With
	 * reset, files directly inside the module folder are deleted, without recursion, before
	 * cleanUp.
	 */
	public static void disablePlugin2(boolean reset, ModuleManager moduleManager){
		if(MBedwars.getState() == PluginState.DISABLED)
			return;
		
		if(!Bukkit.isPrimaryThread()){
			MainThread.runSync(() -> disablePlugin2(reset, moduleManager));
			return;
		}
		
		MBedwars.state = PluginState.DISABLED;
		
		// delete commands
		new ArrayList<>(commandWrapper.getCommandsCollection().getCommands())
				.forEach(cmd -> commandWrapper.getCommandsCollection().removeCommand(cmd));
		
		// delete upgrades
		upgrades.clear();
		
		// detach command executors and disable plugin
		for(String cmd : MBedwars.instance.getDescription().getCommands().keySet()){
			MBedwars.instance.getCommand(cmd).setExecutor(null);
			MBedwars.instance.getCommand(cmd).setTabCompleter(null);
		}

		Bukkit.getPluginManager().disablePlugin(MBedwars.instance);
		
		if(reset){
			// remove the storage's files
			for(File f : moduleManager.getFolder().listFiles())
				f.delete();
			
			moduleManager.cleanUp();
		}
	}

	/**
	 * Returns the first value, whichever plugin owns it, and defaultValue when the key has no
	 * metadata.
	 */
	public static long getMetadataLong(Metadatable object, String key, long defaultValue) {
		for (MetadataValue val : object.getMetadata(key))
			return val.asLong();

		return defaultValue;
	}

	@Nullable
	public static SpecialItem getSpecialItem(String id) {
		final Optional<Registries.RegistryEntry<SpecialItem>> rawReference = Registries.specialItems.find(id);

		if (rawReference.isPresent())
			return rawReference.get().get();

		for (Registries.RegistryEntry<SpecialItem> ref : Registries.specialItems.getValues()) {
			SpecialItem item = ref.get();

			if(item.getId().replace("_", "").equalsIgnoreCase(id.replace(" ", "").replace("_", ""))
					|| item.getName(null).equalsIgnoreCase(id))
				return item;
		}

		return null;
	}
	
	/**
	 * Elements found in defaultOrder take their index among the defaultOrder entries present in
	 * input, and the rest fill the array from the end backwards. For input {C, X, A} and
	 * defaultOrder [A, B, C], the filtered order is [A, C], so A goes to 0, C goes to 1 and X goes
	 * to 2, giving [A, C, X]. Unlisted elements end up in reverse iteration order.
	 */
	public static <T> T[] sortedArray(Collection<T> input, List<T> defaultOrder, Class<T> clazz){
		@SuppressWarnings("unchecked")
		final T[] output = (T[]) Array.newInstance(clazz, input.size());
		int leftover = output.length;
		final List<T> linear = defaultOrder.stream()
				.filter(e -> input.contains(e))
					.collect(Collectors.toList());
		
		for(T e : input){
			final int pos = linear.indexOf(e);
			
			if(pos >= 0){
				output[pos] = e;
			}else{
				--leftover;
				output[leftover] = e;
			}
		}
		
		return output;
	}
	
	/**
	 * Copies the outer array and each row, but the elements themselves are shared. Every row must
	 * be non-null.
	 */
	public static <T> T[][] deepCloneArray(T[][] array){
		final T[][] output = array.clone();
		
		for(int i = 0; i < array.length; ++i)
			output[i] = array[i].clone();
		
		return output;
	}
	
	@Nullable
	public static <T> T randomElementOfList(List<T> list) {
		if (list.isEmpty()){
			return null;
		}else
			return list.get(ThreadLocalRandom.current().nextInt(list.size()));
	}
	
	/**
	 * Stores value only when get returns null, so a key mapped to null is overwritten. The
	 * returned value is either the existing one or the value argument.
	 */
	public static <S, T> T getOrPut(Map<S, T> map, S key, T value) {
		T v = map.get(key);
		
		if(v == null) {
			v = value;
			map.put(key, value);
		}
		
		return v;
	}

	/**
	 * compare must be non-null because its hashCode is taken first. Null slots are skipped, a
	 * reference match returns at once, and otherwise equal hashes are checked before equals.
	 * Returns -1 when no slot matches.
	 */
	public static <T> int indexOfElement(T[] array, T compare){
		final int hash = compare.hashCode();

		for (int i = 0; i < array.length; i++) {
			if (array[i] != null && (array[i] == compare || (array[i].hashCode() == hash && array[i].equals(compare))))
				return i;
		}

		return -1;
	}
	
	/**
	 * Fans out by the first two characters of the UUID string, so a UUID starting with "3f" lives
	 * at players/3/f/<uuid>. The result of mkdirs is not checked.
	 */
	public static File getPlayerFolder(UUID uuid, boolean create) {
		final String rawUuid = uuid.toString();
		final File folder = new File(playersFolder, "/" + rawUuid.charAt(0) + "/" + rawUuid.charAt(1) + "/" + rawUuid);
		
		if(create && !folder.exists())
			folder.mkdirs();
		
		return folder;
	}
	
	/**
	 * Throws for a disabled plugin. The first task creates that plugin's list, and adding the same
	 * runnable twice stores it twice.
	 */
	public static void addPluginTask(Plugin instance, Runnable runnable) {
		if(!instance.isEnabled())
			throw new IllegalStateException("Plugin is not enabled");
		
		Registries.pluginCleanups.update(instance, list -> {
			if(list == null)
				list = new ArrayList<>();
			
			list.add(runnable);
			
			return list;
		});
	}
	
	/**
	 * Removes one occurrence of the runnable, and drops the plugin's key once its list is empty,
	 * so empty lists do not stay in the registry.
	 */
	public static void removePluginTask(Plugin instance, Runnable runnable){
		final Collection<Runnable> list = Registries.pluginCleanups.find(instance).orElse(null);
		
		if(list == null)
			return;
		
		list.remove(runnable);
		
		if(list.isEmpty())
			Registries.pluginCleanups.removeKey(instance);
	}
	
	/**
	 * Updates every special block of the given type across all worlds Bukkit currently reports.
	 */
	public static void updateBlocks(BlockType type){
		for(World world : Bukkit.getWorlds()) {
			for(SpecialBlock block : WorldSpecialBlockStorage.forWorld(world).getBlocks()){
				if(block.getType() == type)
					block.update();
			}
		}
	}
	
	/**
	 * Negative positions are skipped. A ChestGUI grows to fit a position: with a width of 9,
	 * position 17 needs ceil(18/9) = 2 rows and position 18 needs 3. Height only grows, never
	 * shrinks.
	 */
	public static void setGuiItems(ClickableGUI gui, List<Pair<GUIItem, Integer>> items) {
		for(Pair<GUIItem, Integer> pair : items) {
			final int pos = pair.getValue();
			
			if(pos < 0)
				continue;
			
			if(gui instanceof ChestGUI) {
				final int newHeight = (int) Math.ceil((pos + 1.0) / ChestGUI.WIDTH);
				
				if(gui.getHeight() < newHeight)
					((ChestGUI) gui).setHeight(newHeight);
			}
			
			gui.setItem(pair.getKey(), pos);
		}
	}
	
	@Nullable
	public static <T> T randomElementOfCollection(Collection<T> collection) {
		if (collection.isEmpty()) {
			return null;
		} else if (collection instanceof List) {
			final List<T> list = (List<T>) collection;

			return list.get(ThreadLocalRandom.current().nextInt(list.size()));
		} else {
			final int index = ThreadLocalRandom.current().nextInt(collection.size());
			int i = 0;

			for (T item : collection) {
				if (index == i++)
					return item;
			}

			return null;
		}
	}

	@Nullable
	public static <T> T randomElementOfArray(T[] arr) {
		if (arr.length == 0)
			return null;
		else
			return arr[ThreadLocalRandom.current().nextInt(arr.length)];
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T[] concatArrays(T[] arr1, T[] arr2) {
		final T[] arr = Arrays.copyOf(arr1, arr1.length + arr2.length);
		
		System.arraycopy(arr2, 0, arr, arr1.length, arr2.length);
		
		return arr;
	}

	/**
	 * "1.8.0_292" has the legacy prefix, so the single character at index 2 gives 8. "17.0.2" is
	 * cut at the first dot, giving 17. "21-ea" has no dot, and its suffix is stripped to give 21.
	 * Any text that is not numeric throws NumberFormatException.
	 */
	public static int getJavaVersion() {
		String version = System.getProperty("java.version");

		if (version.startsWith("1.")) {
			version = version.substring(2, 3);
		} else {
			int dot = version.indexOf(".");

			if(dot != -1) {
				version = version.substring(0, dot);
			}
		}

		if(version.endsWith("-ea")) {
			version = version.substring(0, version.indexOf("-ea"));
		}

		return Integer.parseInt(version);
	}

	/**
	 * Refuses a local player who already has an arena, and a remote player who is already playing.
	 * A Bukkit sender joining a local arena goes straight to tryAddPlayer, which returns an issue
	 * text or null. Every other case goes through the remote API with spectator fallback enabled;
	 * when no remote player can be found for the sender, the method returns without any message.
	 */
	public static void addPlayerToArena(CommandSenderWrapper sender, RemoteArena arena, AddPlayerCause cause) {
		// check if the player is already inside an arena
		if ((sender.isBukkitPlayer() && getArenaOfPlayer(sender.getBukkitPlayer()) != null)
				|| (sender.isRemotePlayer() && sender.getRemotePlayer().isPlaying())) {
			MessageBuilder.ofConfig(Message.AlreadyInside_Arena).send(sender);
			return;
		}

		// local arena
		if (sender.isBukkitPlayer() && arena.isLocal()) {
			final String issue = ((Arena2) arena.getLocal().getNative()).tryAddPlayer(sender.getBukkitPlayer(), cause);

			if (issue != null)
				sender.sendMessage(issue);
		} else { // remote arena
			final AddRemotePlayerInfo info = new AddRemotePlayerInfo();
			RemotePlayer remotePlayer = sender.getRemotePlayer();

			if (remotePlayer == null)
				remotePlayer = RemoteAPI.get().getOnlinePlayer(sender.getBukkitPlayer());

			if (remotePlayer == null)
				return;

			// prepare
			info.addPlayers(remotePlayer);
			info.setCause(cause);
			info.setSpectatorFallback(true);

			// move the player
			arena.addPlayer(info, result -> {
				// The callback stays silent on success. A player issue sends only its hint
				// message. Otherwise ALREADY_MOVING adds a retry notice, and in every such case a
				// general message follows: a resetting notice for END_LOBBY or RESETTING, a
				// stopped notice for any other non-lobby state, or a failure that lists both
				// result names.
				final RemotePlayerAddResult.GeneralResult generalResult = result.getGeneralResult();

				if (generalResult == RemotePlayerAddResult.GeneralResult.SUCCESS)
					return;

				final RemotePlayerAddResult.PlayerResult playerResult = result.getPlayerResult(sender.getUniqueId());

				if (playerResult == PlayerResult.HAS_ISSUE) { // the player has a problem
					// The hint may be null, in which case nothing is sent.
					final MessageBuilder msg = (MessageBuilder) result.getPlayerIssue(sender.getUniqueId()).getHintMessage(arena.getLocal());

					if (msg != null)
						msg.send(sender);
				} else {
					if (playerResult == PlayerResult.ALREADY_MOVING)
						MessageBuilder.ofConfig(Message.Try_Again_Shortly).send(sender);

					if (generalResult == GeneralResult.ARENA_NOT_LOBBY) {
						final ArenaStatus arenaStatus = arena.getStatus();

						if(arenaStatus == ArenaStatus.END_LOBBY || arenaStatus == ArenaStatus.RESETTING)
							MessageBuilder.ofConfig(Message.JoinMessage_reseting).setPlaceholder("arena", arena.getDisplayName()).send(sender);
						else
							MessageBuilder.ofConfig(Message.JoinMessage_stopped).setPlaceholder("arena", arena.getDisplayName()).send(sender);
					} else {
						MessageBuilder.ofConfig(Message.Join_Fail).setPlaceholder("reason", "[" + generalResult.name() + ", " + playerResult.name() + "]").send(sender);
					}
				}
			});
		}
	}

	/**
	 * Looks up an online player by name first and then tries the query as a UUID. A query that is
	 * neither gives null.
	 */
	public static OfflinePlayer getPlayerOrOffline(String query) {
		OfflinePlayer p = Bukkit.getPlayer(query);

		if (p == null) {
			try {
				p = Bukkit.getOfflinePlayer(UUID.fromString(query));
			} catch (IllegalArgumentException e) {
				// not a uuid, continue
			}
		}

		return p;
	}

	/**
	 * A missing path gives null, and a real section is returned as is. Any other value is treated
	 * as a Map and its top-level entries are copied into a detached MemoryConfiguration, so
	 * changes to the result are not written back. A value that is not a Map throws
	 * ClassCastException.
	 */
	public static ConfigurationSection getSubSection(ConfigurationSection section, String path) {
		if (!section.contains(path))
			return null;

		if (section.isConfigurationSection(path))
			return section.getConfigurationSection(path);
		else {
			MemoryConfiguration memConfig = new MemoryConfiguration();

			((Map<String, Object>) section.get(path)).forEach(memConfig::set);

			return memConfig;
		}
	}

	/**
	 * Only the first element decides the branch: sections are returned as they are, and otherwise
	 * every element is treated as a Map and converted recursively. A null or empty list gives an
	 * immutable empty list.
	 */
	public static List<ConfigurationSection> getSectionList(ConfigurationSection section, String path) {
		final List<?> list = section.getList(path);

		if (list == null || list.isEmpty())
			return Collections.emptyList();

		final Object first = list.get(0);

		if (first instanceof ConfigurationSection) {
			return (List<ConfigurationSection>) list;
		} else {
			// we have a list of map instances, convert them to configuration sections
			return list.stream()
					.map(m -> (Map<String, Object>) m)
					.map(BedwarsGlobals::mapToConfiguration)
					.collect(Collectors.toList());
		}
	}

	/**
	 * Nested maps become nested configurations through recursion. Keys are cast to String, and
	 * since MemoryConfiguration.set treats '.' as its path separator, a key such as "a.b" becomes
	 * a nested path.
	 */
	public static Configuration mapToConfiguration(Map<?,?> map){
		final MemoryConfiguration memConfig = new MemoryConfiguration();

		for(Entry<?, ?> e : map.entrySet()){
			if(e.getValue() instanceof Map){

				//noinspection unchecked
				memConfig.set((String) e.getKey(), mapToConfiguration((Map<String, Object>) e.getValue()));
			}else
				memConfig.set((String) e.getKey(), e.getValue());
		}

		return memConfig;
	}

	/**
	 * EnumSet.copyOf cannot learn the enum type from an empty collection that is not an EnumSet,
	 * so the empty case uses the class explicitly.
	 */
	public static <E extends Enum<E>> EnumSet<E> toEnumSet(Class<E> clazz, Collection<E> collection) {
		if (collection.isEmpty())
			return EnumSet.noneOf(clazz);
		else
			return EnumSet.copyOf(collection);
	}

	@Nullable
	public static UUID getCompanionOwner(Entity entity) {
		if (entity.getType() == EntityType.PLAYER)
			return null;

		for (MetadataValue metadata : entity.getMetadata("MBW_COMPANION_OWNER")) {
			String raw = metadata.asString();

			if (raw != null && NumberUtil.isUuid(raw))
				return UUID.fromString(raw);
		}

		return null;
	}

	/**
	 * Clears this key's values for every owning plugin, then stores a single value owned by this
	 * plugin. A null owner leaves the entity without an owner, and player entities are rejected.
	 */
	public static void setCompanionOwner(Entity entity, @Nullable UUID owner) {
		Validate.isTrue(entity.getType() != EntityType.PLAYER, "entity may not be a player");

		// delete old ones
		for (MetadataValue metadata : entity.getMetadata("MBW_COMPANION_OWNER"))
			entity.removeMetadata("MBW_COMPANION_OWNER", metadata.getOwningPlugin());

		// create the new one
		if (owner != null)
			entity.setMetadata("MBW_COMPANION_OWNER", new FixedMetadataValue(MBedwars.instance, owner.toString()));
	}

	/**
	 * Passes the player's UUID, or null when owner is null, so a null owner clears the tag.
	 */
	public static void setCompanionOwner(Entity entity, @Nullable OfflinePlayer owner) {
		setCompanionOwner(entity, owner != null ? owner.getUniqueId() : null);
	}
	
}
