package de.ralvoria.bedwars;

import de.ralvoria.bedwars.ArenaEvent.ArenaChangeType;
import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.arena.AddPlayerIssue;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.ArenaTimeType;
import de.ralvoria.bedwars.api.arena.ArenaWeatherType;
import de.ralvoria.bedwars.api.arena.BedDestructionInfo;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.arena.QuitPlayerMemory;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.arena.RejoinPlayerCause;
import de.ralvoria.bedwars.api.arena.RejoinPlayerIssue;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.arena.ArenaBedBreakEvent;
import de.ralvoria.bedwars.api.event.arena.ArenaIssuesCheckEvent;
import de.ralvoria.bedwars.api.event.arena.ArenaPropertyChangeEvent;
import de.ralvoria.bedwars.api.event.arena.ArenaStatusChangeEvent;
import de.ralvoria.bedwars.api.event.arena.RoundEndEvent;
import de.ralvoria.bedwars.api.event.player.PlayerOpenArenaChestEvent.ChestType;
import de.ralvoria.bedwars.api.event.remote.RemoteArenaPropertiesChangeEvent;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardType;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardUpdateCause;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemUseSession;
import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.game.arena.ArenaTeams;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;
import de.ralvoria.bedwars.tools.Either;
import de.ralvoria.bedwars.tools.PersistentBlockData;
import de.ralvoria.bedwars.tools.VarSound;
import de.ralvoria.bedwars.tools.location.IntXYZ;
import de.ralvoria.bedwars.tools.location.XYZ;
import de.ralvoria.bedwars.tools.location.XYZD;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.io.File;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * One arena of the plug-in: its settings (name, region, lobby, teams, spawners, world), its state
 * while a match runs (status, players, spectators, placed blocks, countdowns) and the wiring to the
 * handlers that do the work (players handler, ticker, respawns, voting, regeneration).
 * The public API sees an arena through {@link ArenaApiAdapter} ({@link #getApi()}), whose
 * {@code getNative()} hands this object back.
 */
public class Arena2 {

	/** Game world name of an arena whose world was never set. */
	public static final String WORLD_NOT_DEFINED = "%notdefined";

	/** How many regeneration durations are kept for the estimate of the next one. */
	private static final int REGEN_HISTORY_SIZE = 10;

	/** Arena names name folders, so only letters, digits, '-' and '_' are allowed. */
	private static final Pattern NAME_PATTERN = Pattern.compile("^[A-Za-z0-9_\\-]{1,64}$");

	// ---------------------------------------------------------------------------------------------
	// settings
	// ---------------------------------------------------------------------------------------------

	private String name = "";
	/**
	 * Only in effect while a custom name is also set; see getDisplayName().
	 */
	private boolean customNameEnabled = false;
	@Nullable private String customName;
	private ItemStack icon = new ItemStack(Material.PAPER);
	private final List<String> authors = new CopyOnWriteArrayList<>();
	private RegenerationType regenerationType = RegenerationType.REGION;
	/**
	 * The same default that setMinPlayers(Integer) uses for null.
	 */
	private int minPlayers = 2;
	/**
	 * In a voting arena this holds the total player cap, not a per-team count; see
	 * getMaxPlayers().
	 */
	private int playersPerTeam = 1;
	private ArenaTimeType timeType = ArenaTimeType.DEFAULT;
	private ArenaWeatherType weatherType = ArenaWeatherType.DEFAULT;

	/**
	 * Both corners at 0,0,0 read as "no region" in hasRegion(), so a region whose corners are both
	 * the origin counts as unset.
	 */
	private XYZ minCorner = new XYZ();
	private XYZ maxCorner = new XYZ();
	@Nullable private XYZYP spectatorSpawn;

	/** Name of the world in which the game is played. */
	public String worldName = WORLD_NOT_DEFINED;
	/**
	 * Cached by getWorld() once found; cleared when the name changes or the world is unloaded.
	 */
	@Nullable private World world;
	private World.Environment worldEnvironment = World.Environment.NORMAL;
	private boolean worldLoaded = false;
	private boolean slimeWorld = false;

	/** Name of the world of the lobby (null: the game world). */
	@Nullable public String lobbyWorldName;
	private World.Environment lobbyEnvironment = World.Environment.NORMAL;
	/**
	 * Final: the lobby is changed through its setters, never replaced, so references to it stay
	 * valid.
	 */
	private final LobbyPoint lobby = new LobbyPoint();

	/** Properties that a slime world loader keeps with the world (001's form). */
	private ValueHolder worldData = new ValueHolder.ByteValueHolder(null);
	/** Properties that a slime world loader keeps with the world (002's form). */
	private DataValue slimeProperties = new DataValue.ByteArrayDataValue(null);

	private final ArenaTeamState teamState;
	private final List<DropSpawner> spawners = new CopyOnWriteArrayList<>();
	/** Regeneration durations in seconds, newest last. */
	public final ConcurrentLinkedDeque<Double> regenerationDurations = new ConcurrentLinkedDeque<>();

	// ---------------------------------------------------------------------------------------------
	// state
	// ---------------------------------------------------------------------------------------------

	private ArenaStatus status = ArenaStatus.STOPPED;
	/** Whether the arena manager holds this arena. */
	public boolean active = false;
	private boolean inSetup = false;
	public boolean savingRegenerationBlocks = false;
	private boolean spawnersDisplayed = false;
	/** While the spawners are displayed: the hologram above each, naming its type. */
	private final Map<DropSpawner, HologramImpl> spawnerDisplays = new HashMap<>();
	@Nullable private String statusText;
	@Nullable private Player creator;

	/** The arena this one was cloned from. */
	@Nullable public Arena2 cloneParent;
	/** Old name of {@link #cloneParent} (002). */
	@Nullable public Arena2 parent;
	public final List<Arena2> clones = new CopyOnWriteArrayList<>();

	/** The countdown of the lobby, and of the end lobby after a match. */
	@Nullable public CountdownTask lobbyTimer;
	/**
	 * Whether the running lobby countdown was forced by {@link #forceStart(Player)}; cleared whenever
	 * another countdown is set and once the countdown is over.
	 */
	private boolean forceStarted;
	/**
	 * Reset to the configured timer on entering LOBBY or RUNNING and by prepare().
	 */
	public int ingameTimeRemaining;
	/** Seconds the round is running (003's timer). */
	public int timer;
	@Nullable private Instant roundStartTime;
	@Nullable private Instant roundStopTime;

	public boolean resetPlayerTimeOnQuit = true;
	public boolean resetPlayerWeatherOnQuit = true;

	private final ArenaPlayersHandler playersHandler;
	private final ArenaTicker ticker;
	private final RespawnManager respawnManager;
	private final ArenaVotingHandlerImpl votingHandler;
	private ArenaApiAdapter apiAdapter;

	/** Players spectating this arena. */
	private final Set<Player> spectators = ConcurrentHashMap.newKeySet();
	/** Players that finished their join and are followed while inside. */
	private final Set<Player> trackedPlayers = ConcurrentHashMap.newKeySet();
	/** Players whose deeds do not count for achievements (e.g. given items by an admin). */
	private final Set<Player> achievementExemptPlayers = ConcurrentHashMap.newKeySet();
	/** Placed traps and who placed them. */
	private final Map<IntXYZ, Player> traps = new ConcurrentHashMap<>();
	/**
	 * The same map object as traps, so a write under either name is seen under both.
	 */
	public final Map<IntXYZ, Player> placedTraps = traps;
	private final Map<UUID, QuitPlayerMemory> quitMemories = new ConcurrentHashMap<>();
	/**
	 * The same map object as quitMemories.
	 */
	public final Map<UUID, QuitPlayerMemory> quitPlayerMemories = quitMemories;

	/** Blocks that players placed during the match (broken freely, removed on regeneration). */
	private final Set<IntXYZ> playerPlacedBlocks = ConcurrentHashMap.newKeySet();
	/** Blocks broken during the match that were not placed by players. */
	private final Set<IntXYZ> removedBlocks = ConcurrentHashMap.newKeySet();
	/** Blocks remembered by the region saver until the next save of the region. */
	private final Map<String, Object> savedBlocks = new ConcurrentHashMap<>();
	/**
	 * The same map object as savedBlocks.
	 */
	public final Map<String, Object> storedBlocks = savedBlocks;

	private final List<ItemUseSession> itemUseSessions = new CopyOnWriteArrayList<>();
	public final List<SpecialItemUseSession> specialItemSessions = new CopyOnWriteArrayList<>();
	private final List<ArenaEvent> listeners = new CopyOnWriteArrayList<>();
	private final Map<Block, Inventory> vanillaChests = new ConcurrentHashMap<>();

	@Nullable private Regenerator regenerator;
	@Nullable private Object activeRecording;

	/** Votes of the players in the lobby of a voting arena (002's vote). */
	public final List<VoteEntry> voteEntries = new CopyOnWriteArrayList<>();
	public boolean voting = false;
	public boolean votingActive = false;

	// live views on the players of the match
	public final Map<Player, ArenaPlayersHandler.PlayerRecord> players;
	public final Map<Player, ArenaPlayersHandler.PlayerRecord> playerMap;
	public final Map<Player, ArenaPlayersHandler.PlayerRecord> joinedPlayers;
	public final Map<Player, ArenaPlayersHandler.PlayerRecord> j;
	public final Map<Player, Map<BuyGroupImpl, Integer>> buyGroupLevels;
	public final Map<Player, Set<ShopItem2>> playerShopItems;

	/**
	 * Field initializers, even those written further down such as hotbarHandler, settings and
	 * boundPlayers, have run before this body. The handlers get this before the record views below
	 * are assigned, so their constructors must not read players, buyGroupLevels or
	 * playerShopItems.
	 */
	public Arena2() {
		this.teamState = new ArenaTeamState(this);
		this.playersHandler = new ArenaPlayersHandler(this);
		this.ticker = new ArenaTicker(this);
		this.respawnManager = new RespawnManager(this);
		this.votingHandler = new ArenaVotingHandlerImpl(this);

		// The identity mapper makes the values the player records themselves.
		this.players = new RecordView<>(record -> record);
		this.playerMap = this.players;
		this.joinedPlayers = this.players;
		this.j = this.players;
		this.buyGroupLevels = new RecordView<>(ArenaPlayersHandler.PlayerRecord::getBuyGroupLevels);
		this.playerShopItems = new RecordView<>(ArenaPlayersHandler.PlayerRecord::getOneTimePurchaseBoughtItems);
	}

	// ---------------------------------------------------------------------------------------------
	// names
	// ---------------------------------------------------------------------------------------------

	public static boolean isValidName(@Nullable String name) {
		// Null is invalid; the pattern takes 1 to 64 characters.
		return name != null && NAME_PATTERN.matcher(name).matches();
	}

	public static boolean isNameValid(@Nullable String name) {
		return isValidName(name);
	}

	/**
	 * The folder in which the files of the arena with the given name are kept.
	 */
	public static File getDirectory(String name) {
		return new File(DataFiles.arenasFolder, name);
	}

	public File getFolder() {
		return getDirectory(this.name);
	}

	public String getName() {
		return this.name;
	}

	public String getArenaName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Renames the arena with its folder. Fails when the name is invalid or taken by another arena.
	 */
	public boolean rename(String newName) {
		// Renaming to the current name counts as a failure, so nothing is saved or announced.
		if (!isValidName(newName) || newName.equals(this.name))
			return false;

		// The lookup leaves this arena out.
		if (ServiceRegistry.arenaManager.findOtherArenaWithName(newName, this) != null)
			return false;

		final File oldFolder = getFolder();
		final File newFolder = getDirectory(newName);

		// An existing target folder is never merged into or overwritten.
		if (newFolder.exists())
			return false;

		// An arena without a folder yet goes on without renaming. A failed folder rename stops
		// before anything else changes.
		if (oldFolder.exists() && !oldFolder.renameTo(newFolder))
			return false;

		// Runs before the name field changes, so the manager can still read the old name from the
		// arena.
		if (exists())
			ServiceRegistry.arenaManager.renameArena(this, newName);

		this.name = newName;

		// Saved after the name is set, so the file goes into the new folder, which getFolder()
		// derives from the name.
		save();
		notifyChange(ArenaChangeType.RENAME);

		return true;
	}

	public String getDisplayName() {
		// '&' colour codes of the custom name are translated; the plain name is returned as it is.
		return this.customNameEnabled && this.customName != null
				? ChatColor.translateAlternateColorCodes('&', this.customName)
				: this.name;
	}

	public boolean isCustomNameEnabled() {
		return this.customNameEnabled;
	}

	public boolean hasCustomName() {
		return this.customNameEnabled;
	}

	public void setCustomNameEnabled(boolean enabled) {
		this.customNameEnabled = enabled;
	}

	public void setHasCustomName(boolean hasCustomName) {
		this.customNameEnabled = hasCustomName;
	}

	public void setHasCustomName(@Nullable Boolean hasCustomName) {
		// Null counts as false.
		this.customNameEnabled = hasCustomName != null && hasCustomName;
	}

	@Nullable
	public String getCustomName() {
		return this.customName;
	}

	public void setCustomName(@Nullable String customName) {
		this.customName = customName;
		notifyChange(ArenaChangeType.RENAME);
	}

	public ItemStack getIcon() {
		return this.icon;
	}

	public void setIcon(ItemStack icon) {
		this.icon = icon;
		notifyChange(ArenaChangeType.ICON);
	}

	// authors

	public List<String> getAuthors() {
		return this.authors;
	}

	public List<String> getAuthorList() {
		return this.authors;
	}

	public void setAuthors(Collection<String> authors) {
		this.authors.clear();
		this.authors.addAll(authors);
	}

	public void addAuthor(String author) {
		if (!this.authors.contains(author))
			this.authors.add(author);
	}

	public void addAuthors(Collection<String> authors) {
		for (String author : authors)
			addAuthor(author);
	}

	public boolean removeAuthor(String author) {
		// Matches ignoring case, while addAuthor() compares exactly. So "ab" and "AB" can both be
		// added, and removing either drops both.
		return this.authors.removeIf(a -> a.equalsIgnoreCase(author));
	}

	public void clearAuthors() {
		this.authors.clear();
	}

	/**
	 * The authors joined by commas; "Unknown" in the language of the sender when none is known.
	 */
	public String getDisplayedAuthors(@Nullable CommandSender sender) {
		if (this.authors.isEmpty())
			return "-";

		return String.join(", ", this.authors);
	}

	public String formatAuthors(CommandSenderWrapper sender) {
		return getDisplayedAuthors(sender.getCommandSender());
	}

	public void setCreator(@Nullable Player creator) {
		this.creator = creator;

		// addAuthor() skips a name that is already listed.
		if (creator != null)
			addAuthor(creator.getName());
	}

	/**
	 * Called by the arena manager when a player has created the arena.
	 */
	public void onCreatedBy(@Nullable Player creator) {
		setCreator(creator);
	}

	public void onCreate(@Nullable Player creator) {
		onCreatedBy(creator);
	}

	// ---------------------------------------------------------------------------------------------
	// settings of the match
	// ---------------------------------------------------------------------------------------------

	public RegenerationType getRegenerationType() {
		return this.regenerationType;
	}

	public RegenerationType getType() {
		return this.regenerationType;
	}

	public void setRegenerationType(RegenerationType type) {
		this.regenerationType = type;
	}

	public int getMinPlayers() {
		return this.minPlayers;
	}

	public void setMinPlayers(int minPlayers) {
		// Zero and negative values become 1.
		this.minPlayers = Math.max(1, minPlayers);
	}

	public void setMinPlayers(@Nullable Integer minPlayers) {
		// Null gives the default 2.
		setMinPlayers(minPlayers != null ? minPlayers.intValue() : 2);
	}

	public int getPlayersPerTeam() {
		return this.playersPerTeam;
	}

	public int getPerTeamPlayers() {
		return this.playersPerTeam;
	}

	public int getTeamPlayers() {
		return this.playersPerTeam;
	}

	public void setPlayersPerTeam(int playersPerTeam) {
		// Values below 1 become 1. The property event fires even when the value did not change.
		this.playersPerTeam = Math.max(1, playersPerTeam);
		callPropertyChange(ArenaPropertyChangeEvent.Property.MAX_PLAYERS);
	}

	public void setPlayersPerTeam(@Nullable Integer playersPerTeam) {
		setPlayersPerTeam(playersPerTeam != null ? playersPerTeam.intValue() : 1);
	}

	/**
	 * Every enabled team times the players per team; a voting arena (no teams) keeps its total
	 * there, as its setup GUI sets it.
	 */
	public int getMaxPlayers() {
		// In a voting arena playersPerTeam holds the total, as it has no teams. Otherwise 4
		// enabled teams with 2 players each give 8.
		if (this.regenerationType == RegenerationType.VOTING)
			return this.playersPerTeam;

		return this.teamState.getEnabledTeams().size() * this.playersPerTeam;
	}

	public boolean isFull() {
		// "Full" also holds when more players are inside than the cap.
		return getPlayersCount() >= getMaxPlayers();
	}

	public ArenaTimeType getTimeType() {
		return this.timeType;
	}

	public void setTimeType(ArenaTimeType timeType) {
		this.timeType = timeType;
	}

	public ArenaWeatherType getWeatherType() {
		return this.weatherType;
	}

	public void setWeatherType(ArenaWeatherType weatherType) {
		this.weatherType = weatherType;
	}

	/**
	 * Applies the time and weather of the arena to the player. With force, a default time or
	 * weather resets the player's own one to the world's.
	 */
	public void applyClimate(Player player, boolean force) {
		// A null type counts as DEFAULT.
		final ArenaTimeType time = this.timeType != null ? this.timeType : ArenaTimeType.DEFAULT;

		switch (time) {
		case DAY:
			// Minecraft time in ticks, one day being 24000: 6000 is noon and 18000 midnight. With
			// relative false the player's time stands still instead of following the world.
			player.setPlayerTime(6000L, false);
			break;
		case SUNSET:
			player.setPlayerTime(12500L, false);
			break;
		case NIGHT:
			player.setPlayerTime(18000L, false);
			break;
		default:
			// Without force the player's own time is left as it is.
			if (force)
				player.resetPlayerTime();
		}

		final ArenaWeatherType weather = this.weatherType != null ? this.weatherType : ArenaWeatherType.DEFAULT;

		switch (weather) {
		case CLEAR:
			player.setPlayerWeather(WeatherType.CLEAR);
			break;
		case RAIN:
			// DOWNFALL is the Bukkit weather type for rain or snow.
			player.setPlayerWeather(WeatherType.DOWNFALL);
			break;
		default:
			if (force)
				player.resetPlayerWeather();
		}
	}

	public boolean isInSetup() {
		return this.inSetup;
	}

	public void setInSetup(boolean inSetup) {
		this.inSetup = inSetup;
	}

	public boolean areSpawnersDisplayed() {
		return this.spawnersDisplayed;
	}

	public void setSpawnersDisplayed(boolean displayed) {
		this.spawnersDisplayed = displayed;

		refreshSpawnerDisplays();
		notifyChange(ArenaChangeType.API_CUSTOM);
	}

	/**
	 * Shows, while the spawners are displayed, a hologram with its type's name above each spawner,
	 * and none otherwise.
	 */
	private void refreshSpawnerDisplays() {
		// Removing through the iterator keeps the HashMap from throwing
		// ConcurrentModificationException.
		for (Iterator<Map.Entry<DropSpawner, HologramImpl>> it = this.spawnerDisplays.entrySet().iterator(); it.hasNext(); ) {
			final Map.Entry<DropSpawner, HologramImpl> display = it.next();

			// The holograms of spawners still in the arena are kept while displayed; all others
			// are removed.
			if (this.spawnersDisplayed && this.spawners.contains(display.getKey()))
				continue;

			display.getValue().remove();
			it.remove();
		}

		// With no loaded world no new holograms are made, but the removal above has already run.
		if (!this.spawnersDisplayed || getGameWorld() == null)
			return;

		for (DropSpawner spawner : this.spawners) {
			if (this.spawnerDisplays.containsKey(spawner))
				continue;

			// Spawners that already have a hologram are skipped, so repeated calls add none twice.
			this.spawnerDisplays.put(spawner, HologramFactory.spawnWithType(
					EntityKind.HOLOGRAM,
					new HologramSettings()
							.setSmall(false)
							.setLines(spawner.getSpawnerType().getName(null)),
					spawner.getLocation().toLocation(getGameWorld()).add(0.5D, 1D, 0.5D)));
		}
	}

	@Nullable
	public String getStatusText() {
		return this.statusText;
	}

	public void setStatusText(@Nullable String statusText) {
		this.statusText = statusText;
	}

	// ---------------------------------------------------------------------------------------------
	// region
	// ---------------------------------------------------------------------------------------------

	public XYZ getMinCorner() {
		return this.minCorner;
	}

	public XYZ getMaxCorner() {
		return this.maxCorner;
	}

	public XYZ getMinPosition() {
		return this.minCorner;
	}

	public XYZ getMaxPosition() {
		return this.maxCorner;
	}

	public XYZ getMinPos() {
		return this.minCorner;
	}

	public XYZ getMaxPos() {
		return this.maxCorner;
	}

	public XYZ getPosMin() {
		return this.minCorner;
	}

	public XYZ getPosMax() {
		return this.maxCorner;
	}

	public XYZ getBorderMin() {
		return this.minCorner;
	}

	public XYZ getBorderMax() {
		return this.maxCorner;
	}

	public void setMinCorner(XYZ min) {
		// Goes through setCorners, so a new min above the current max swaps them on that axis.
		setCorners(min, this.maxCorner);
	}

	public void setMaxCorner(XYZ max) {
		setCorners(this.minCorner, max);
	}

	public void setMinLocation(XYZ min) {
		setMinCorner(min);
	}

	public void setMaxLocation(XYZ max) {
		setMaxCorner(max);
	}

	/**
	 * Sets both corners of the region; each axis is sorted so that the first is the smaller one.
	 */
	public void setCorners(XYZ a, XYZ b) {
		// Each axis is sorted on its own: (5,0,1) and (2,8,3) give min (2,0,1) and max (5,8,3).
		this.minCorner = new XYZ(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
		this.maxCorner = new XYZ(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
	}

	public void setPositions(XYZ a, XYZ b) {
		setCorners(a, b);
	}

	/**
	 * Sets the corners from a setup command and stores the arena.
	 */
	public void applyCorners(XYZ a, XYZ b) {
		setCorners(a, b);
		save();
	}

	/** Whether both corners are still unset. */
	public boolean hasRegion() {
		final XYZ zero = new XYZ();

		// Only both corners exactly at the origin count as unset. A region with one corner at the
		// origin counts as set.
		return !(this.minCorner.equals(zero) && this.maxCorner.equals(zero));
	}

	public boolean isInside(XYZ pos) {
		// The +1 admits any position within the max block, its far face included: a max x of 10
		// lets x up to 11.0 pass.
		return pos.getX() >= this.minCorner.getX() && pos.getX() <= this.maxCorner.getX() + 1
				&& pos.getY() >= this.minCorner.getY() && pos.getY() <= this.maxCorner.getY() + 1
				&& pos.getZ() >= this.minCorner.getZ() && pos.getZ() <= this.maxCorner.getZ() + 1;
	}

	public boolean isInside(@Nullable Location loc) {
		if (loc == null || loc.getWorld() == null)
			return false;

		final World world = getWorld();

		// An arena whose game world is not loaded contains no location.
		if (world == null || !world.equals(loc.getWorld()))
			return false;

		// a world arena is its whole world
		if (this.regenerationType == RegenerationType.WORLD)
			return true;

		return isInside(new XYZ(loc));
	}

	public boolean containsLocation(Location loc) {
		return isInside(loc);
	}

	/**
	 * Spectators may fly a bit around the region, but not off into the world.
	 */
	public boolean isInSpectatorArea(Location loc) {
		final World world = getWorld();

		if (world == null || loc.getWorld() != world)
			return false;

		// 30 blocks around the sides and below, and three times that (90) above the max corner.
		final double margin = 30;

		return loc.getX() >= this.minCorner.getX() - margin && loc.getX() <= this.maxCorner.getX() + margin
				&& loc.getY() >= this.minCorner.getY() - margin && loc.getY() <= this.maxCorner.getY() + margin * 3
				&& loc.getZ() >= this.minCorner.getZ() - margin && loc.getZ() <= this.maxCorner.getZ() + margin;
	}

	/**
	 * Shows the region's corners to a player with particles of the border.
	 */
	public void showCorners(Player player) {
		BorderParticles.drawBorder(player, this.minCorner, this.maxCorner);
	}

	// ---------------------------------------------------------------------------------------------
	// worlds
	// ---------------------------------------------------------------------------------------------

	/**
	 * The game world; looked up by its name when it was not given yet (null when not loaded).
	 */
	@Nullable
	public World getWorld() {
		// A failed lookup caches nothing, so it is tried again on the next call. The placeholder
		// name is never looked up.
		if (this.world == null && this.worldName != null && !WORLD_NOT_DEFINED.equals(this.worldName))
			this.world = Bukkit.getWorld(this.worldName);

		return this.world;
	}

	@Nullable
	public World getGameWorld() {
		return getWorld();
	}

	@Nullable
	public World getBukkitWorld() {
		return getWorld();
	}

	@Nullable
	public World getArenaWorld() {
		return getWorld();
	}

	@Nullable
	public World resolveWorld() {
		return getWorld();
	}

	public void setWorld(@Nullable World world) {
		setWorld(world, true);
	}

	/**
	 * Binds the arena to a game world. With save, the arena is stored afterwards.
	 */
	public void setWorld(@Nullable World world, boolean save) {
		this.world = world;

		// A null world only drops the cached object; name, environment and loaded flag stay.
		if (world != null) {
			this.worldName = world.getName();
			this.worldEnvironment = world.getEnvironment();
			this.worldLoaded = true;
		}

		if (save)
			save();
	}

	public void setGameWorld(@Nullable World world, boolean save) {
		setWorld(world, save);
	}

	public String getWorldName() {
		return this.worldName;
	}

	public String getGameWorldName() {
		return this.worldName;
	}

	public void setWorldName(@Nullable String name) {
		// Null is stored as WORLD_NOT_DEFINED. The cache is cleared so the next getWorld() looks
		// up the new name.
		this.worldName = name != null ? name : WORLD_NOT_DEFINED;
		this.world = null;
	}

	public void setGameWorldName(@Nullable String name) {
		setWorldName(name);
	}

	public World.Environment getWorldEnvironment() {
		return this.worldEnvironment;
	}

	public World.Environment getGameWorldEnvironment() {
		return this.worldEnvironment;
	}

	public void setWorldEnvironment(World.Environment env) {
		this.worldEnvironment = env;
	}

	public void setGameWorldEnvironment(World.Environment env) {
		this.worldEnvironment = env;
	}

	public World.Environment getLobbyEnvironment() {
		return this.lobbyEnvironment;
	}

	public World.Environment getLobbyWorldEnvironment() {
		return this.lobbyEnvironment;
	}

	public void setLobbyEnvironment(World.Environment env) {
		this.lobbyEnvironment = env;
	}

	public void setLobbyWorldEnvironment(World.Environment env) {
		this.lobbyEnvironment = env;
	}

	public boolean isWorldLoaded() {
		// Needs the flag and a world findable by name; either alone is not enough.
		return this.worldLoaded && getWorld() != null;
	}

	public void setWorldLoaded(boolean loaded) {
		this.worldLoaded = loaded;

		// Unloading also drops the cached World, so no stale object is handed out.
		if (!loaded)
			this.world = null;
	}

	public boolean isSlimeWorld() {
		return this.slimeWorld;
	}

	public boolean usesSlimeWorld() {
		return this.slimeWorld;
	}

	public void setSlimeWorld(boolean slimeWorld) {
		this.slimeWorld = slimeWorld;
	}

	public void setSlimeWorld(@Nullable Boolean slimeWorld) {
		this.slimeWorld = slimeWorld != null && slimeWorld;
	}

	public ValueHolder getWorldData() {
		return this.worldData;
	}

	public ValueHolder getSlimeWorldProperties() {
		return this.worldData;
	}

	public ValueHolder getWorldLoadSettings() {
		return this.worldData;
	}

	public void setWorldData(ValueHolder data) {
		this.worldData = data;
	}

	public DataValue getSlimeProperties() {
		return this.slimeProperties;
	}

	public DataValue getRegenerationSettings() {
		return this.slimeProperties;
	}

	/**
	 * Chosen by parameter type: this overload sets slimeProperties, the ValueHolder one sets
	 * worldData.
	 */
	public void setWorldData(DataValue data) {
		this.slimeProperties = data;
	}

	/**
	 * Tells a player that the game world of the arena is not loaded.
	 */
	public void sendWorldMissing(CommandSender sender) {
		sender.sendMessage(ChatColor.RED + "The world \"" + this.worldName + "\" of the arena " + this.name + " is not loaded.");
	}

	// ---------------------------------------------------------------------------------------------
	// lobby and spectator points
	// ---------------------------------------------------------------------------------------------

	public LobbyPoint getLobby() {
		return this.lobby;
	}

	public LobbyPoint getLobbyLocation() {
		return this.lobby;
	}

	public LobbyPoint getLobbyPosition() {
		return this.lobby;
	}

	public LobbyPoint getSpawnData() {
		return this.lobby;
	}

	public boolean hasLobby() {
		// False too when the lobby's world is not loaded, as the location then resolves to null.
		return this.lobby.toLocation() != null;
	}

	public void setLobbyLocation(@Nullable Location loc) {
		this.lobby.setLocation(loc);
	}

	@Nullable
	public Location getSpawnLocation() {
		return this.lobby.getLocation();
	}

	public void setSpawnLocation(@Nullable Location loc) {
		this.lobby.setLocation(loc);
	}

	/**
	 * Sets the lobby from a setup command and stores the arena.
	 */
	public void applyLobbyLocation(Location loc) {
		setLobbyLocation(loc);
		save();
	}

	@Nullable
	public XYZYP getSpectatorSpawn() {
		return this.spectatorSpawn;
	}

	@Nullable
	public XYZYP getSpectateSpawn() {
		return this.spectatorSpawn;
	}

	@Nullable
	public XYZYP getSpectatorLocation() {
		return this.spectatorSpawn;
	}

	@Nullable
	public XYZYP getSpectatorPoint() {
		return this.spectatorSpawn;
	}

	public void setSpectatorSpawn(@Nullable XYZYP pos) {
		this.spectatorSpawn = pos;
	}

	public void setSpectatorLocation(@Nullable XYZYP pos) {
		this.spectatorSpawn = pos;
	}

	public void setSpectatorPoint(@Nullable XYZYP pos) {
		this.spectatorSpawn = pos;
	}

	// ---------------------------------------------------------------------------------------------
	// teams
	// ---------------------------------------------------------------------------------------------

	/**
	 * The state of the teams: enabled teams, spawns, beds, chests, upgrades and team effects.
	 */
	public ArenaTeamState getTeamManager() {
		return this.teamState;
	}

	public ArenaTeamState getTeamData() {
		return this.teamState;
	}

	public ArenaTeamState getTeamInfo() {
		return this.teamState;
	}

	public ArenaTeamState getTeamSettings() {
		return this.teamState;
	}

	public ArenaTeamState getTeamSpawns() {
		return this.teamState;
	}

	public ArenaTeamState getTeamsHolder() {
		return this.teamState;
	}

	public ArenaTeamState getSpawns() {
		return this.teamState;
	}

	public ArenaTeamState getSpawnPoints() {
		return this.teamState;
	}

	public ArenaTeamState getBedStates() {
		return this.teamState;
	}

	public ArenaTeamState getTeamEffects() {
		return this.teamState;
	}

	public ArenaTeamState getTeamEnchantments() {
		return this.teamState;
	}

	public ArenaTeamState getEnchantmentUpgrades() {
		return this.teamState;
	}

	public ArenaTeamState getUpgradeEnchantHandler() {
		return this.teamState;
	}

	public ArenaTeamState getUpgradeStates() {
		return this.teamState;
	}

	public ArenaTeams getArenaTeams() {
		return new ArenaTeams(this);
	}

	/**
	 * The enabled team whose base is at the given position: the team with the nearest spawn within
	 * the radius around team spawns that nobody else may build in, or within 16 blocks.
	 */
	@Nullable
	public Team getTeamByBaseLocation(XYZ pos) {
		// The radius is never below 16 and compared squared: a radius of 20 gives a limit of 400.
		final double radius = Math.max(16, Config2.notbuildableradius_teamspawn);
		Team nearest = null;
		double nearestDistance = radius * radius;

		for (Team team : this.teamState.getEnabledTeams()) {
			final XYZYP spawn = this.teamState.getTeamSpawn(team);

			if (spawn == null)
				continue;

			final double distance = spawn.distanceSquared(pos);

			// With <=, of two spawns at the same distance the later enabled team wins.
			if (distance <= nearestDistance) {
				nearest = team;
				nearestDistance = distance;
			}
		}

		return nearest;
	}

	@Nullable
	public Team getBaseTeam(XYZ pos) {
		return getTeamByBaseLocation(pos);
	}

	/**
	 * Whether the position lies in the base of the given team.
	 */
	public boolean isNearTeam(XYZ pos, Team team) {
		return getTeamByBaseLocation(pos) == team;
	}

	/**
	 * Teams with players (ignoring the given ones); with onlyAlive, the teams that can still win,
	 * which with solo rejoin includes teams whose players left but may come back to their bed.
	 */
	public List<Team> getTeamsFiltered(boolean onlyAlive, Player... ignorePlayers) {
		final Set<Player> ignored = new HashSet<>(java.util.Arrays.asList(ignorePlayers));
		final List<Team> list = new ArrayList<>();

		for (Team team : this.teamState.getEnabledTeams()) {
			final boolean hasPlayers = this.playersHandler.getTeamPlayers(team).stream().anyMatch(p -> !ignored.contains(p));

			// onlyAlive takes the solo-rejoin setting from the config, not from a parameter.
			if (onlyAlive ? isTeamAlive(team, Config2.solo_rejoin_enabled, ignorePlayers) : hasPlayers)
				list.add(team);
		}

		return list;
	}

	/**
	 * Teams that can still win. With soloRejoin, a team whose bed stands but whose players all
	 * left counts as alive as long as one of them may rejoin.
	 */
	public List<Team> getAliveTeams(boolean soloRejoin, Player... ignorePlayers) {
		final List<Team> list = new ArrayList<>();

		for (Team team : this.teamState.getEnabledTeams()) {
			if (isTeamAlive(team, soloRejoin, ignorePlayers))
				list.add(team);
		}

		return list;
	}

	public List<Team> getAliveTeams(boolean soloRejoin) {
		return getAliveTeams(soloRejoin, new Player[0]);
	}

	public boolean isTeamAlive(Team team, boolean soloRejoin, Player... ignorePlayers) {
		final Set<Player> ignored = new HashSet<>(java.util.Arrays.asList(ignorePlayers));

		// Any player not ignored keeps the team alive, whether its bed stands or not.
		if (this.playersHandler.getTeamPlayers(team).stream().anyMatch(p -> !ignored.contains(p)))
			return true;

		// Without solo rejoin, or once the bed is broken, quit players can no longer keep the team
		// alive.
		if (!soloRejoin || this.teamState.isBedDestroyed(team))
			return false;

		// players of the team that left and may still come back
		return this.quitMemories.values().stream()
				.anyMatch(memory -> memory.getTeam() == team
						&& ignored.stream().noneMatch(p -> p.getUniqueId().equals(memory.getUniqueId())));
	}

	public List<Player> getPlayersInTeam(@Nullable Team team) {
		if (team == null)
			return Collections.emptyList();

		return this.playersHandler.getTeamPlayers(team);
	}

	/**
	 * Any object that is not a Team gives an empty list, null included.
	 */
	public List<Player> getPlayersInTeam(@Nullable Object team) {
		return team instanceof Team ? getPlayersInTeam((Team) team) : Collections.emptyList();
	}

	@Nullable
	public Team getPlayerTeam(Player player) {
		return this.playersHandler.getPlayerTeam(player);
	}

	@Nullable
	public Team getTeam(Player player) {
		return this.playersHandler.getPlayerTeam(player);
	}

	public void setPlayerTeam(Player player, @Nullable Team team) {
		this.playersHandler.setTeam(player, team);
	}

	/**
	 * Moves a player of the lobby into the team, as if he had chosen it himself.
	 */
	public boolean moveToTeamDuringLobby(Player player, Team team) {
		if (this.status != ArenaStatus.LOBBY || !this.playersHandler.containsPlayer(player))
			return false;

		return this.playersHandler.selectTeam(player, team);
	}

	/**
	 * Makes the bed at the given block (its foot or its head) the bed of a team, used when old
	 * arenas are taken over and when a team's bed gets placed: the foot is kept, facing the head,
	 * as the bed lies in the world.
	 */
	public void setBedPart(Block block, Team team) {
		final XYZD pos = new XYZD(block.getLocation());
		XYZD.Direction direction = null;
		boolean head = false;

		// From 1.13 the bed part and facing come from block data. Older servers pack them in the
		// data byte, where bit 8 marks the head.
		if (ServerVersion.getCurrentHandler().getMinorVersion() >= 13) {
			if (block.getBlockData() instanceof org.bukkit.block.data.type.Bed) {
				final org.bukkit.block.data.type.Bed bed = (org.bukkit.block.data.type.Bed) block.getBlockData();

				direction = XYZD.Direction.fromName(bed.getFacing().name());
				head = bed.getPart() == org.bukkit.block.data.type.Bed.Part.HEAD;
			}
		} else if (MaterialUtil.isBed(block.getType(), true)) {
			direction = XYZD.Direction.fromLegacy(block.getData());
			head = (block.getData() & 8) != 0;
		}

		if (direction != null) {
			pos.setDirection(direction);

			// From the head, one step against the facing reaches the foot, so the foot is always
			// stored.
			if (head)
				pos.add(-direction.getModX(), 0, -direction.getModZ());
		}

		// The team is enabled before its bed is set.
		this.teamState.setTeamEnabled(team, true);
		this.teamState.setBedLocation(pos, team);
	}

	/**
	 * Refreshes what shows a team: its bed hologram, the team items of its players and the name
	 * tags in the tab list.
	 */
	public void updateTeam(@Nullable Team team) {
		if (team == null)
			return;

		for (Player player : getPlayersInTeam(team))
			BukkitLookup.updateTabList(player, this, true, true);

		notifyChange(ArenaChangeType.TEAMS_CHANGE);
	}

	/**
	 * Gives the team items (e.g. the coloured armour) to the players of a team anew.
	 */
	public void updateTeamItems(@Nullable Team team) {
		// Only in the lobby, where the hotbar holds lobby items.
		if (team == null || this.status != ArenaStatus.LOBBY)
			return;

		for (Player player : getPlayersInTeam(team))
			this.hotbarHandler.refreshHotbar(player);
	}

	/**
	 * Updates the coloured parts of a team (003's name).
	 */
	public void b(Team team) {
		updateTeam(team);
	}

	/**
	 * The upgrades of a team changed: their effects and enchantments are applied anew.
	 */
	public void refreshUpgrades(@Nullable Team team) {
		if (team == null)
			return;

		for (Player player : getPlayersInTeam(team)) {
			for (ItemStack stack : player.getInventory().getContents()) {
				// Empty slots come as null and are skipped.
				if (stack != null)
					formatItemStack(stack, player, team);
			}
		}
	}

	/**
	 * Colours and enchants an item for a team, as items given on spawn are.
	 */
	public ItemStack formatItemStack(ItemStack stack, @Nullable Player player, Team team) {
		return this.respawnManager.formatItemStack(stack, player, team);
	}

	/**
	 * Items that a player gets when he spawns: the configured items and, where wanted, the kit
	 * and the team's spawn products of the shop.
	 */
	public List<? extends Either<?, ?>> collectSpawnItems(Player player, Team team, boolean includeKitProducts, boolean includeTeamSpawningShopProducts) {
		return this.respawnManager.collectRespawnItems(player, team, includeKitProducts, includeTeamSpawningShopProducts);
	}

	/**
	 * A team has no players any more while the match is running: it leaves the match.
	 */
	public void handleEmptyTeam(Team team) {
		// Only while running and only when the team really is empty.
		if (this.status != ArenaStatus.RUNNING || !getPlayersInTeam(team).isEmpty())
			return;

		// Passes false, so players of the team who left and may rejoin are not counted here.
		eliminateTeam(team, null, null, getAliveTeams(false));
	}

	// ---------------------------------------------------------------------------------------------
	// players
	// ---------------------------------------------------------------------------------------------

	public ArenaPlayersHandler getPlayersHandler() {
		return this.playersHandler;
	}

	public ArenaPlayersHandler getPlayerManager() {
		return this.playersHandler;
	}

	public ArenaPlayersHandler getPlayerController() {
		return this.playersHandler;
	}

	public ArenaPlayersHandler getPlayerKicker() {
		return this.playersHandler;
	}

	public ArenaPlayersHandler getPlayerRegistry() {
		return this.playersHandler;
	}

	public ArenaPlayersHandler getPlayerList() {
		return this.playersHandler;
	}

	public ArenaPlayersHandler getPlayerTeams() {
		return this.playersHandler;
	}

	public ArenaPlayersHandler getTeamRegistry() {
		return this.playersHandler;
	}

	public ArenaPlayersHandler getTeamHandler() {
		return this.playersHandler;
	}

	public ArenaPlayersHandler getTeams() {
		return this.playersHandler;
	}

	public ArenaPlayersHandler getPlayerDataTracker() {
		return this.playersHandler;
	}

	/** Players that are part of the match (not the spectators). */
	public Collection<Player> getPlayers() {
		return this.playersHandler.getAll();
	}

	public Map<Player, ArenaPlayersHandler.PlayerRecord> getJoinedPlayers() {
		return this.players;
	}

	public int getPlayersCount() {
		return this.playersHandler.size();
	}

	public int getPlayerCount() {
		return this.playersHandler.size();
	}

	/** Players whose join has been completed; they are followed until they leave. */
	public Set<Player> getPlayerTracker() {
		return this.trackedPlayers;
	}

	public Set<Player> getAchievementExemptPlayers() {
		return this.achievementExemptPlayers;
	}

	/** Players and spectators: everybody who sees the arena. */
	public Collection<Player> getViewers() {
		// Players first, then spectators; a player in both sets is listed once.
		final Set<Player> viewers = new LinkedHashSet<>(this.playersHandler.getAll());

		viewers.addAll(this.spectators);

		return viewers;
	}

	@Nullable
	public AddPlayerIssue addPlayer(@Nullable Player player, @Nullable Team team, AddPlayerCause cause) {
		if (player == null)
			return AddPlayerIssue.LEFT_SERVER;

		return this.playersHandler.addPlayer(player, team, cause);
	}

	/**
	 * Adds the player and returns the message of what kept him out (in his language), or null
	 * when he joined.
	 */
	@Nullable
	public String tryAddPlayer(@Nullable Player player, AddPlayerCause cause) {
		if (player == null)
			return AddPlayerIssue.LEFT_SERVER.name();

		// Outside the lobby the message follows the status. Every other status, and an arena the
		// manager does not hold, gets the "stopped" text.
		if (!exists() || this.status != ArenaStatus.LOBBY)
			return MessageBuilder.ofConfig(this.status == ArenaStatus.RUNNING ? Message.JoinMessage_running
					: this.status == ArenaStatus.END_LOBBY || this.status == ArenaStatus.RESETTING ? Message.JoinMessage_reseting
					: Message.JoinMessage_stopped).setPlaceholder("arena", getDisplayName()).done(player);

		final AddPlayerIssue issue = addPlayer(player, null, cause);

		if (issue == null)
			return null;

		final de.ralvoria.bedwars.api.message.Message hint = issue.getHintMessage(getApi());

		// With no hint message, the issue's enum name is returned.
		return hint != null ? hint.done(player, true) : issue.name();
	}

	@Nullable
	public String joinPlayer(@Nullable Player player, AddPlayerCause cause) {
		return tryAddPlayer(player, cause);
	}

	/**
	 * Adds the player and tells him what kept him out.
	 */
	@Nullable
	public String addPlayerOrError(Player player, AddPlayerCause cause) {
		final String error = tryAddPlayer(player, cause);

		if (error != null)
			player.sendMessage(ChatColor.RED + error);

		return error;
	}

	/**
	 * A player of the lobby forces the start ("/bw forcestart" and the force-start lobby item): the
	 * lobby countdown is set to forcestart-time, and started with it if none runs. Unless
	 * forcestart-ignoreminplayers is enabled, the arena needs its minimum players for it.
	 */
	public void forceStart(Player player) {
		if (this.status != ArenaStatus.LOBBY)
			return;

		if (!Config2.forcestart_ignoreminplayers && getPlayersCount() < getMinPlayers()) {
			MessageBuilder.ofConfig(Message.TooLess_Players).send(player);
			return;
		}

		// With no countdown, a new one starts at forcestart-time; otherwise the running one jumps
		// to that value.
		if (this.lobbyTimer == null)
			startCountdown(new CountdownTask(Config2.forcestart_time));
		else
			this.lobbyTimer.setValueAnimated(Config2.forcestart_time, false);

		// Set after startCountdown(), which clears the flag.
		this.forceStarted = true;
		// the seconds skipped this way are not announced
		this.ticker.lastTimeLeft = Config2.forcestart_time;

		broadcast(MessageBuilder.ofConfig(Message.Countdown_Changed)
				.placeholder("number", Config2.forcestart_time));
	}

	/**
	 * Whether the running lobby countdown was forced (see {@link #forceStart(Player)}).
	 */
	public boolean isForceStarted() {
		return this.forceStarted;
	}

	public void setForceStarted(boolean forceStarted) {
		this.forceStarted = forceStarted;
	}

	public boolean kickPlayer(@Nullable Player player, KickReason reason) {
		return player != null && this.playersHandler.kickPlayer(player, reason);
	}

	/**
	 * Kills a player of the running match at once (he fell into the void or walked onto a
	 * trap of death).
	 */
	public void killPlayer(Player player) {
		if (!this.playersHandler.containsPlayer(player))
			return;

		// Outside a running match a kill becomes a move to the lobby. With the lobby's world not
		// loaded the location is null, and nothing happens.
		if (this.status != ArenaStatus.RUNNING) {
			teleport(player, this.lobby.toLocation());
			return;
		}

		// Zero health hands the death to the server's normal death handling.
		player.setHealth(0);
	}

	public void onVoidFall(Player player) {
		killPlayer(player);
	}

	public RejoinPlayerIssue rejoinPlayer(Player player, @Nullable QuitPlayerMemory memory) {
		return this.playersHandler.rejoinPlayer(player, RejoinPlayerCause.PLUGIN, memory);
	}

	public Map<UUID, QuitPlayerMemory> getQuitMemories() {
		return this.quitMemories;
	}

	public Map<UUID, QuitPlayerMemory> getQuitPlayerMemories() {
		return this.quitMemories;
	}

	/**
	 * A player's join has been completed (he is in the lobby now).
	 */
	public void onJoined(Player player) {
		applyClimate(player, false);

		if (this.status == ArenaStatus.LOBBY)
			this.hotbarHandler.refreshHotbar(player);
	}

	/**
	 * The set of players changed: signs, GUIs and the cloning of the arena follow it.
	 */
	public void onPlayersChanged() {
		// the arena manager finds the arena of a player through these bindings
		for (Player player : this.playersHandler.getAll()) {
			// add() is true only for a new player, so the manager binds each player once.
			if (this.boundPlayers.add(player))
				ServiceRegistry.arenaManager.bindPlayer(player, this);
		}

		// The concurrent key set allows removing through the iterator while walking it.
		for (Iterator<Player> it = this.boundPlayers.iterator(); it.hasNext(); ) {
			final Player player = it.next();

			if (!this.playersHandler.containsPlayer(player)) {
				it.remove();
				ServiceRegistry.arenaManager.unbindPlayer(player, this);
				// A player who left also stops being a viewer of the lobby items.
				this.hotbarHandler.lobbyItems.removeViewer(player);
			}
		}

		// The vote pool follows the players only in the lobby.
		if (this.status == ArenaStatus.LOBBY)
			this.votingHandler.updateActivePool();
	}

	private final Set<Player> boundPlayers = ConcurrentHashMap.newKeySet();

	/**
	 * Gives a player back the state he had before he joined: his time and weather, visibility.
	 */
	public void refreshPlayer(Player player) {
		if (this.resetPlayerTimeOnQuit)
			player.resetPlayerTime();
		if (this.resetPlayerWeatherOnQuit)
			player.resetPlayerWeather();
	}

	public void restorePlayer(Player player) {
		refreshPlayer(player);
	}

	/**
	 * Clears health, food, effects and inventory of a player, as on a respawn.
	 */
	public void resetPlayerState(Player player) {
		BukkitLookup.resetPlayer(player);
	}

	/**
	 * Hides the player from everybody in the arena (he left it), and shows him and the players
	 * outside of every arena to each other.
	 */
	public void hidePlayer(Player player) {
		for (Player other : getViewers()) {
			// Players are compared by identity; the player himself is skipped.
			if (other != player) {
				other.hidePlayer(MBedwars.instance, player);
				player.hidePlayer(MBedwars.instance, other);
			}
		}

		for (Player other : Bukkit.getOnlinePlayers()) {
			// Only players neither playing in nor spectating any arena are shown.
			if (other != player && !ServiceRegistry.arenaManager.isPlaying(other) && !SpectatorManager.isSpectating(other)) {
				other.showPlayer(MBedwars.instance, player);
				player.showPlayer(MBedwars.instance, other);
			}
		}
	}

	/**
	 * Shows the player to the players of the arena (joined) or hides him from them (left), and
	 * hides everybody outside the arena from a player inside.
	 */
	public void updateVisibility(Player player, boolean joined) {
		for (Player other : Bukkit.getOnlinePlayers()) {
			if (other == player)
				continue;

			final boolean inside = this.playersHandler.containsPlayer(other) || this.spectators.contains(other);

			if (joined) {
				if (inside) {
					// A joining player is not shown the spectators, but every player or spectator
					// inside gets to see him.
					if (!this.spectators.contains(other))
						player.showPlayer(MBedwars.instance, other);
					other.showPlayer(MBedwars.instance, player);
				}
			} else if (inside) {
				other.hidePlayer(MBedwars.instance, player);
				player.hidePlayer(MBedwars.instance, other);
			}
		}
	}

	public void teleport(Player player, @Nullable Location loc) {
		teleport(player, loc, null);
	}

	/**
	 * Teleports a player and runs the callback once he is there; the arena's own teleport, which
	 * the teleport listener lets through (it bypasses the queue).
	 */
	public void teleport(Player player, @Nullable Location loc, @Nullable Runnable callback) {
		// The final true is passed on every arena teleport. With no location the callback runs at
		// once and nobody moves.
		if (loc != null)
			ServiceRegistry.teleportManager.teleport(player, loc, callback, true);
		else if (callback != null)
			callback.run();
	}

	public void teleportAndRun(Player player, @Nullable Location loc, @Nullable Runnable callback) {
		teleport(player, loc, callback);
	}

	public void teleportPlayer(Player player, @Nullable Location loc, @Nullable Runnable callback) {
		teleport(player, loc, callback);
	}

	public void teleportHere(Player player) {
		teleportHere(player, false);
	}

	/**
	 * Teleports a player into the arena: to its lobby, else its spectator point, else the middle
	 * of its region.
	 */
	public void teleportHere(Player player, boolean silent) {
		// Fallback order: lobby, then spectator point, then the middle of the region, then the
		// world spawn. Only the lobby works without the game world.
		Location loc = this.lobby.toLocation();
		final World world = getWorld();

		if (loc == null && world != null) {
			if (this.spectatorSpawn != null)
				loc = this.spectatorSpawn.toLocation(world);
			else if (hasRegion())
				loc = new XYZ((this.minCorner.getX() + this.maxCorner.getX()) / 2, this.maxCorner.getY(),
						(this.minCorner.getZ() + this.maxCorner.getZ()) / 2).toLocation(world);
			else
				loc = world.getSpawnLocation();
		}

		if (loc == null) {
			if (!silent)
				sendWorldMissing(player);
			return;
		}

		// A direct teleport, not through the teleport manager as teleport() above.
		player.teleport(loc);
	}

	// ---------------------------------------------------------------------------------------------
	// spectators
	// ---------------------------------------------------------------------------------------------

	public Set<Player> getSpectators() {
		return this.spectators;
	}

	public Set<Player> getSpectatingPlayers() {
		return this.spectators;
	}

	public Set<Player> r() {
		return this.spectators;
	}

	/**
	 * Lets a player spectate the arena, standing at the given place.
	 */
	@Nullable
	public PlayerSession addSpectator(Player player, @Nullable Location loc) {
		final PlayerSession session = SpectatorManager.spectate(player, this, SpectateReason.ENTER);

		// Moved only when spectating started.
		if (session != null && loc != null)
			player.teleport(loc);

		return session;
	}

	/**
	 * Readies a player who became a spectator: hides him from the players and shows him the
	 * other spectators.
	 */
	public void prepareSpectator(Player player) {
		for (Player other : this.playersHandler.getAll()) {
			other.hidePlayer(MBedwars.instance, player);
			player.showPlayer(MBedwars.instance, other);
		}

		for (Player other : this.spectators) {
			if (other != player)
				player.showPlayer(MBedwars.instance, other);
		}

		applyClimate(player, false);
	}

	public void setSpectatorMode(Player player, boolean spectating) {
		player.setAllowFlight(spectating);
		player.setFlying(spectating);

		if (!spectating) {
			player.setGameMode(GameMode.SURVIVAL);

			for (Player other : this.playersHandler.getAll())
				other.showPlayer(MBedwars.instance, player);
		}
	}

	/**
	 * No place could be found for a spectator: he is told so.
	 */
	public void onNoSpectateLocation(Player player) {
		MessageBuilder.ofConfig(Message.SpectatorAdd_Failed_MissingLocation).send(player, true);
	}

	// ---------------------------------------------------------------------------------------------
	// status and the course of a match
	// ---------------------------------------------------------------------------------------------

	public ArenaStatus getStatus() {
		return this.status;
	}

	public void setStatus(ArenaStatus status) {
		setStatus(status, true, true, true);
	}

	/**
	 * Changes the status.
	 *
	 * @param callEvent    whether the status change event is called and the listeners are told
	 * @param applyEffects whether the change does its work: players are kicked when the arena
	 *                     stops, the arena regenerates when it resets
	 * @param save         whether the arena is stored afterwards
	 */
	public void setStatus(ArenaStatus status, boolean callEvent, boolean applyEffects, boolean save) {
		final ArenaStatus oldStatus = this.status;

		// The same status does nothing: no event, no effects, no save.
		if (oldStatus == status)
			return;

		// players are kicked while the arena still has the status they play in, as kicking goes by it
		if (applyEffects && status == ArenaStatus.STOPPED) {
			this.playersHandler.kickAll(KickReason.KICK);
			kickSpectators();
		}

		this.status = status;

		switch (status) {
		case LOBBY:
			this.roundStartTime = null;
			this.roundStopTime = null;
			// The countdown is dropped directly; forceStarted is not touched here.
			this.lobbyTimer = null;
			this.ingameTimeRemaining = Config2.timer;
			// timer restarts only for LOBBY; RUNNING keeps what is counted from the lobby on.
			this.timer = 0;
			break;
		case RUNNING:
			this.roundStartTime = Instant.now();
			this.roundStopTime = null;
			this.lobbyTimer = null;
			this.ingameTimeRemaining = Config2.timer;
			break;
		case END_LOBBY:
			this.roundStopTime = Instant.now();
			break;
		default:
			break;
		}

		// the spawners drop only while the round runs
		for (DropSpawner spawner : this.spawners)
			spawner.update();

		// arenas in which something goes on are ticked by the arena manager
		if (exists()) {
			// Entering STOPPED or RESETTING removes the arena from the running set; leaving them
			// adds it. LOBBY, RUNNING and END_LOBBY among each other change nothing.
			if (status == ArenaStatus.STOPPED || status == ArenaStatus.RESETTING)
				ServiceRegistry.arenaManager.removeRunningArena(this);
			else if (oldStatus == ArenaStatus.STOPPED || oldStatus == ArenaStatus.RESETTING)
				ServiceRegistry.arenaManager.addRunningArena(this);
		}

		if (callEvent) {
			// Called after the field is set, so listeners already read the new status.
			Bukkit.getPluginManager().callEvent(new ArenaStatusChangeEvent(getApi(), oldStatus, status));
			notifyChange(ArenaChangeType.STATUS);
		}

		if (applyEffects) {
			// the players' scoreboards change to the board of the round or of the end lobby
			if (status == ArenaStatus.RUNNING || status == ArenaStatus.END_LOBBY)
				for (Player player : getPlayers())
					addToScoreboard(player);

			if (status == ArenaStatus.RESETTING) {
				kickSpectators();
				// regenerate() moves a RESETTING arena to LOBBY on success and to STOPPED on
				// failure.
				regenerate(null, null);
			}
		}

		if (save)
			save();
	}

	/**
	 * Sets the status as read from old files: quiet sets it without telling anybody.
	 */
	public void updateStatus(@Nullable ArenaStatus status, boolean quiet) {
		if (status == null)
			status = ArenaStatus.STOPPED;

		// Quiet skips both the event and the effects; statuses read from files are never saved
		// back.
		setStatus(status, !quiet, !quiet, false);
	}

	private void kickSpectators() {
		// Walks a snapshot, so each kick may change the set during the loop.
		for (Player player : new ArrayList<>(this.spectators))
			SpectatorManager.kick(player, KickSpectatorReason.LEAVE);
	}

	/**
	 * Whether players can join or play: the arena is loaded and neither stopped nor resetting.
	 */
	public boolean isReady() {
		// The manager must hold the arena and its world must be loaded.
		return exists() && getWorld() != null && (this.status == ArenaStatus.LOBBY || this.status == ArenaStatus.RUNNING
				|| this.status == ArenaStatus.END_LOBBY);
	}

	/**
	 * Readies the arena for a new round: blocks and sessions forgotten, timers reset (003). The
	 * beds are reset when the round starts, once the teams have their players.
	 */
	public void prepare() {
		// Quit memories go too, so nobody can rejoin a past round.
		this.playerPlacedBlocks.clear();
		this.removedBlocks.clear();
		this.traps.clear();
		this.quitMemories.clear();
		this.voteEntries.clear();
		this.itemUseSessions.clear();
		this.specialItemSessions.clear();
		this.vanillaChests.clear();
		this.achievementExemptPlayers.clear();
		this.ingameTimeRemaining = Config2.timer;
		this.timer = 0;
	}

	/** 002's name: readies a freshly loaded arena. */
	public void initialize() {
		prepare();
	}

	@Nullable
	public Instant getRoundStartTime() {
		return this.roundStartTime;
	}

	@Nullable
	public Instant getRoundStopTime() {
		return this.roundStopTime;
	}

	public int getTimeLeft() {
		return this.ingameTimeRemaining;
	}

	public void setTimeLeft(int seconds) {
		this.ingameTimeRemaining = seconds;
		// timer holds the seconds passed: with a timer of 3600 and 3000 left it becomes 600. It
		// never goes below 0.
		this.timer = Math.max(0, Config2.timer - seconds);
	}

	/** The countdown of the lobby or of the end lobby (null when none runs). */
	@Nullable
	public CountdownTask getCountdown() {
		return this.lobbyTimer;
	}

	public void setCountdown(@Nullable CountdownTask countdown) {
		this.lobbyTimer = countdown;
		// Any countdown set from outside clears the forced flag.
		this.forceStarted = false;
	}

	/** The countdown of the lobby until the match starts. */
	@Nullable
	public CountdownTask getLobbyCountdown() {
		return this.lobbyTimer;
	}

	@Nullable
	public CountdownTask getLobbyTimer() {
		return this.lobbyTimer;
	}

	public void setLobbyCountdown(@Nullable CountdownTask countdown) {
		this.lobbyTimer = countdown;
		this.forceStarted = false;
	}

	public void startCountdown(CountdownTask countdown) {
		this.lobbyTimer = countdown;
		this.forceStarted = false;
		// The status text is set to an empty string, not null.
		setStatusText("");
	}

	/**
	 * Seconds of the lobby countdown, from the configured calculation with {teams} and
	 * {teamplayers}.
	 */
	public int getLobbyCountdownDuration() {
		// E.g. "{teams}*10+{teamplayers}" with 4 teams and 2 players becomes "4*10+2" = 42.
		final String formula = Config2.lobby_countdownstart_calculation
				.replace("{teams}", String.valueOf(this.teamState.getEnabledTeams().size()))
				.replace("{teamplayers}", String.valueOf(this.playersPerTeam));

		try {
			// The cast drops the fraction, and at least 1 second is used. A division by zero gives
			// infinity, which the cast turns into Integer.MAX_VALUE.
			return Math.max(1, (int) new Formula(formula).parse());
		} catch (RuntimeException e) {
			Logger.warn("Invalid lobby-countdownstart-calculation \"" + Config2.lobby_countdownstart_calculation + "\": " + e.getMessage(), this);
			// On an invalid formula, 4 teams and 2 players give (4+2)*10+1 = 61.
			return (this.teamState.getEnabledTeams().size() + this.playersPerTeam) * 10 + 1;
		}
	}

	public int getLobbyTime() {
		return getLobbyCountdownDuration();
	}

	/**
	 * A team has lost its last player or its bed and its last player: it leaves the match, and
	 * when one team is left, it wins.
	 */
	public void eliminateTeam(Team team, @Nullable Player killer, @Nullable Player lastPlayer, List<Team> teamsLeft) {
		if (this.status != ArenaStatus.RUNNING)
			return;

		notifyChange(ArenaChangeType.TEAMS_CHANGE);

		// One team left wins; none left ends in a draw.
		if (teamsLeft.size() <= 1)
			endMatch(teamsLeft.isEmpty() ? null : teamsLeft.get(0));
	}

	/**
	 * Ends the running match; the given team wins (none: a draw). The arena goes into its end
	 * lobby, or resets when it has none.
	 */
	public boolean endMatch(@Nullable Team winner) {
		if (this.status != ArenaStatus.RUNNING)
			return false;

		// The event fires before stats, prizes and the status change.
		Bukkit.getPluginManager().callEvent(new RoundEndEvent(getApi(), winner));

		// the round counts for each who played it: those still in it and those who left or lost
		for (Player player : getPlayers())
			countRoundStats(player.getUniqueId(), getPlayerTeam(player), winner);

		// Players who quit are counted through their memory, and their team decides if they won.
		for (QuitPlayerMemory memory : getQuitMemories().values())
			countRoundStats(memory.getUniqueId(), memory.getTeam(), winner);

		// the prize goes to the same players, those who left or lost as far as they are still online
		for (Player player : getPlayers())
			RoundPrize.give(player, winner != null && winner == getPlayerTeam(player));

		for (QuitPlayerMemory memory : getQuitMemories().values()) {
			final Player player = Bukkit.getPlayer(memory.getUniqueId());

			if (player != null)
				RoundPrize.give(player, winner != null && winner == memory.getTeam());
		}

		if (Config2.endlobby_countdown_time > 0) {
			setStatus(ArenaStatus.END_LOBBY);
			// Assigned after setStatus(), which does not touch the countdown when entering
			// END_LOBBY.
			this.lobbyTimer = new CountdownTask(Config2.endlobby_countdown_time);

			for (Player player : getPlayers()) {
				updateScoreboard(ScoreboardUpdateCause.COMPLETE_REFRESH, player);

				if (Config2.endlobby_tptolobby && this.lobby.toLocation() != null)
					teleport(player, this.lobby.toLocation());
			}
		} else {
			// Kicked before the status changes, so the kick still sees RUNNING.
			this.playersHandler.kickAll(KickReason.GAME_LOSE);
			setStatus(ArenaStatus.RESETTING);
		}

		return true;
	}

	private void countRoundStats(UUID uuid, @Nullable Team team, @Nullable Team winner) {
		final boolean won = winner != null && winner == team;
		// won being true means team equals a non-null winner, so team is never null here.
		final boolean withoutBed = won && this.teamState.isBedDestroyed(team);
		// 3 * 60 = 180 seconds of running time.
		final boolean withinTime = won && getApi().getRunningTime().getSeconds() <= 3 * 60;

		PlayerStats2.load(uuid, stats -> {
			stats.add("bedwars:rounds_played", 1);

			if (won) {
				// add() returns the new total, so every win from the 100th on asks for the
				// achievement again.
				if (stats.add("bedwars:wins", 1).longValue() >= 100)
					PlayerAchievements.acquire(uuid, achievements -> achievements.earn(DefaultPlayerAchievement.WIN_100_ROUNDS));

				final Number streak = stats.add("bedwars:win_streak", 1);

				// The best streak only rises when the new streak exceeds it.
				if (streak.longValue() > stats.get("bedwars:top_win_streak").longValue())
					stats.set("bedwars:top_win_streak", streak);
			} else {
				stats.add("bedwars:loses", 1);
				// A loss resets the streak to 0.
				stats.set("bedwars:win_streak", 0);
			}
		});

		// the round's achievements: the win or the loss, a win after the own bed was broken, a win within three minutes
		PlayerAchievements.acquire(uuid, achievements -> {
			achievements.earn(won ? DefaultPlayerAchievement.WIN_ROUND : DefaultPlayerAchievement.LOSE_ROUND);

			if (withoutBed)
				achievements.earn(DefaultPlayerAchievement.WIN_WITHOUT_BED);

			if (withinTime)
				achievements.earn(DefaultPlayerAchievement.WIN_WITHIN_TIME);
		});
	}

	public boolean endGame(@Nullable Team winner) {
		return endMatch(winner);
	}

	/**
	 * Breaks the bed of a team, with its event. Returns the event (null when the arena has no such
	 * bed or the bed is already broken); a cancelled event leaves the bed.
	 */
	@Nullable
	public ArenaBedBreakEvent destroyBed(@Nullable BedDestructionInfo info, Location bedLocation, boolean playEffects) {
		// Without info the team is found by its bed location, and the cause is PLUGIN.
		final Team team = info != null ? info.getTargetTeam() : this.teamState.findTeamByBed(bedLocation);

		if (team == null)
			return null;

		return destroyBed(info != null ? info.getDestroyer() : null, info != null ? info.getDestroyerName() : null,
				bedLocation, team, info != null ? info.getCause() : BedDestructionInfo.Cause.PLUGIN, playEffects);
	}

	/**
	 * Breaks the bed of a team: by a player, by something named (e.g. TNT) or by the game (e.g.
	 * the team left).
	 */
	@Nullable
	public ArenaBedBreakEvent destroyBed(@Nullable Player breaker, @Nullable String breakerName, @Nullable Location bedLocation, Team team, BedDestructionInfo.Cause cause) {
		return destroyBed(breaker, breakerName, bedLocation, team, cause, true);
	}

	@Nullable
	private ArenaBedBreakEvent destroyBed(@Nullable Player breaker, @Nullable String breakerName, @Nullable Location bedLocation, Team team, BedDestructionInfo.Cause cause, boolean playEffects) {
		// A bed already broken gets no event and null.
		if (this.teamState.isBedDestroyed(team))
			return null;

		final ArenaBedBreakEvent event = new ArenaBedBreakEvent(getApi(), team, breaker);

		Bukkit.getPluginManager().callEvent(event);

		// A cancelled event is returned, but the bed and its state stay.
		if (event.isCancelled())
			return event;

		// The blocks go before the flag is set.
		this.teamState.destroyBedBlocks(team);
		this.teamState.setBedDestroyed(team, true);

		for (Player player : getPlayersInTeam(team)) {
			PlayerStats2.load(player, stats -> stats.add("bedwars:beds_lost", 1));
			PlayerAchievements.acquireForPlayer(player, achievements -> achievements.earn(DefaultPlayerAchievement.OWN_BED_DESTROYED));
		}

		// the displays of the beds (scoreboard, signs) follow the change
		if (playEffects) {
			updateScoreboard(ScoreboardUpdateCause.COMPLETE_REFRESH, null);
			notifyChange(ArenaChangeType.TEAMS_CHANGE);
		}

		// A team with players left keeps playing without a bed; only an empty team is eliminated
		// here.
		if (getPlayersInTeam(team).isEmpty())
			eliminateTeam(team, breaker, null, getAliveTeams(false));

		return event;
	}

	/**
	 * A player died: 003's respawn handling, which lets the respawn manager place him again.
	 */
	public void handleRespawn(Player player, @Nullable PlayerRespawnEvent event) {
		final Team team = getPlayerTeam(player);

		if (team == null || this.status != ArenaStatus.RUNNING)
			return;

		final de.ralvoria.bedwars.api.event.player.PlayerIngameRespawnEvent respawnEvent = this.respawnManager.createRespawnEvent(player, team);

		// The respawn point from the arena's event is handed to the server's event, if both exist.
		if (event != null && respawnEvent.getSpawnLocation() != null)
			event.setRespawnLocation(respawnEvent.getSpawnLocation());

		this.respawnManager.respawn(respawnEvent, team);
	}

	public RespawnManager getRespawnHandler() {
		return this.respawnManager;
	}

	/**
	 * The respawn countdown of the players is done (all players have respawned).
	 */
	public void resetRespawnCountdown() {
		for (Player player : getPlayers())
			player.setLevel(0);
	}

	public ArenaTicker getTicker() {
		return this.ticker;
	}

	public ArenaTicker getTickHandler() {
		return this.ticker;
	}

	/**
	 * Ends the match and stops the arena: when it is running, the players are sent away first,
	 * and the callback gets whether the arena could be stopped.
	 */
	public void stopGracefully(@Nullable Consumer<Boolean> callback, @Nullable CommandSenderWrapper sender) {
		// An arena that is already stopped reports false.
		if (this.status == ArenaStatus.STOPPED) {
			if (callback != null)
				callback.accept(false);
			return;
		}

		// Kicked before the status change; setStatus(STOPPED) then finds nobody left to kick.
		this.playersHandler.kickAll(KickReason.KICK);
		kickSpectators();

		setStatus(ArenaStatus.STOPPED);

		if (callback != null)
			callback.accept(true);
	}

	// ---------------------------------------------------------------------------------------------
	// scoreboard and messages
	// ---------------------------------------------------------------------------------------------

	/** The arena that the scoreboard shows for the players of this arena. */
	public de.ralvoria.bedwars.api.arena.Arena getScoreboardData() {
		return getApi();
	}

	public void addToScoreboard(Player player) {
		final ScoreboardType type;

		// Every status other than RUNNING and END_LOBBY gets the lobby board.
		switch (this.status) {
		case RUNNING:
			type = ScoreboardType.INGAME;
			break;
		case END_LOBBY:
			type = ScoreboardType.END_LOBBY;
			break;
		default:
			type = ScoreboardType.LOBBY;
		}

		ServiceRegistry.activeScoreboard.display(player, getApi(), type);
	}

	public void removeFromScoreboard(Player player) {
		ServiceRegistry.activeScoreboard.hide(player);
	}

	/**
	 * Updates the scoreboards of the arena; meddler is who caused the change (a player or a team), if
	 * any.
	 */
	public void updateScoreboard(ScoreboardUpdateCause cause, @Nullable Object meddler) {
		ServiceRegistry.activeScoreboard.update(cause, getApi(), meddler);
	}

	/** Sends a message to every player and spectator of the arena. */
	public void broadcast(String message) {
		for (Player player : getViewers())
			player.sendMessage(message);
	}

	/** Plays a sound to every player and spectator of the arena. */
	public void broadcast(VarSound sound) {
		for (Player player : getViewers())
			sound.play(player);
	}

	/** Sends a message, in each one's language, to every player and spectator of the arena. */
	public void broadcast(de.ralvoria.bedwars.api.message.Message message) {
		for (Player player : getViewers())
			player.sendMessage(message.done(player, false));
	}

	public void broadcastMessage(MessageBuilder message) {
		broadcast(message);
	}

	public void sendMessage(de.ralvoria.bedwars.api.message.Message message) {
		broadcast(message);
	}

	private final Map<String, Long> lastBroadcasts = new ConcurrentHashMap<>();

	/**
	 * Sends a message at most once in the given number of seconds (waiting hints repeat).
	 */
	public void broadcast(de.ralvoria.bedwars.api.message.Message message, int minIntervalSeconds) {
		final String key = message.getInputString();
		final long now = System.currentTimeMillis();
		final Long last = this.lastBroadcasts.get(key);

		// Keyed by the message's input string and timed in milliseconds. With 10 seconds, a send
		// at 0 s blocks the same message until 10 s.
		if (last != null && now - last < minIntervalSeconds * 1000L)
			return;

		// Only sends that go through are recorded, so dropped ones do not push the window on.
		this.lastBroadcasts.put(key, now);
		broadcast(message);
	}

	/**
	 * Tells a setup player what the arena still lacks.
	 */
	public void sendSetupHint(CommandSender sender) {
		final Set<ArenaIssuesCheckEvent.Issue> issues = getIssues(sender);

		for (ArenaIssuesCheckEvent.Issue issue : issues)
			sender.sendMessage(ChatColor.GOLD + "- " + ChatColor.YELLOW + issue.getMessage()
					+ (issue.getDetail() != null ? ChatColor.GRAY + " (" + issue.getDetail() + ")" : ""));
	}

	// ---------------------------------------------------------------------------------------------
	// blocks
	// ---------------------------------------------------------------------------------------------

	public void addPlacedBlock(IntXYZ pos) {
		// Placing on a spot the match had removed forgets it as removed.
		this.playerPlacedBlocks.add(pos);
		this.removedBlocks.remove(pos);
	}

	public void addPlacedBlock(Block block) {
		addPlacedBlock(new IntXYZ(block));
	}

	public void addPlayerPlacedBlock(Block block) {
		addPlacedBlock(new IntXYZ(block));
	}

	public void trackPlacedBlock(IntXYZ pos) {
		addPlacedBlock(pos);
	}

	public void removePlacedBlock(Block block) {
		this.playerPlacedBlocks.remove(new IntXYZ(block));
	}

	public void removePlayerPlacedBlock(Block block) {
		removePlacedBlock(block);
	}

	/**
	 * A block of the map (not placed by a player) was removed during the match.
	 */
	public void trackRemovedBlock(IntXYZ pos) {
		// A player's block just stops being tracked; only map blocks are recorded as removed.
		if (!this.playerPlacedBlocks.remove(pos))
			this.removedBlocks.add(pos);
	}

	public boolean isPlayerPlaced(IntXYZ pos) {
		return this.playerPlacedBlocks.contains(pos);
	}

	public boolean isPlayerPlacedBlock(Block block) {
		return isPlayerPlaced(new IntXYZ(block));
	}

	public boolean isPlacedByPlayer(Block block) {
		return isPlayerPlaced(new IntXYZ(block));
	}

	public Map<String, Object> getSavedBlocks() {
		return this.savedBlocks;
	}

	/**
	 * Whether blocks at the position must stay as they are: outside the region, in the radius
	 * around a team spawn or a spawner where nobody may build.
	 */
	public boolean isProtected(Location loc, boolean checkBuildRadius) {
		// Positions outside the region, or in another world, are always protected.
		if (!isInside(loc))
			return true;

		if (!checkBuildRadius || !Config2.notbuildableradius_enabled)
			return false;

		final XYZ pos = new XYZ(loc);

		for (Team team : this.teamState.getEnabledTeams()) {
			final XYZYP spawn = this.teamState.getTeamSpawn(team);

			// Compared squared, so a block exactly at the radius is protected.
			if (spawn != null && spawn.distanceSquared(pos) <= square(Config2.notbuildableradius_teamspawn))
				return true;
		}

		for (DropSpawner spawner : this.spawners) {
			if (spawner.getLocation().distanceSquared(pos) <= square(Config2.notbuildableradius_itemspawner))
				return true;
		}

		return false;
	}

	public boolean isProtected(Location loc) {
		return isProtected(loc, true);
	}

	private static double square(double value) {
		return value * value;
	}

	public boolean isBlockPlacementDenied(Location loc, boolean checkBuildRadius) {
		return this.status != ArenaStatus.RUNNING || isProtected(loc, checkBuildRadius);
	}

	public boolean isBuildable(IntXYZ pos) {
		final World world = getWorld();

		// The location is the block's corner, at whole coordinates.
		return world != null && !isBlockPlacementDenied(new Location(world, pos.getX(), pos.getY(), pos.getZ()), true);
	}

	/**
	 * Whether a player may place or break the block: the match runs, the block lies inside and
	 * out of the protected radius, and (for breaking) it was placed by a player unless the map
	 * may be broken.
	 *
	 * @param placing        whether a block is placed (not broken)
	 * @param checkPlaced    whether only player placed blocks may be broken
	 * @param checkRadius    whether the radius around team spawns and spawners is protected
	 */
	public boolean canAlterBlock(@Nullable Player player, Block block, @Nullable Material newType, boolean placing, boolean checkPlaced, boolean checkRadius) {
		if (this.status != ArenaStatus.RUNNING)
			return false;

		// A null player skips the membership check.
		if (player != null && !this.playersHandler.containsPlayer(player))
			return false;

		final Location loc = block.getLocation();

		if (isProtected(loc, checkRadius))
			return false;

		// Air can always be "broken". Other blocks need to have been placed by a player when
		// checkPlaced is set.
		if (!placing && checkPlaced && block.getType() != Material.AIR && !isPlacedByPlayer(block))
			return false;

		return true;
	}

	public boolean canBuildAt(@Nullable Player player, Block block, @Nullable Material newType, boolean placing, boolean checkPlaced, boolean checkRadius) {
		return canAlterBlock(player, block, newType, placing, checkPlaced, checkRadius);
	}

	/**
	 * Places a square platform of the given block around the centre, below the player; only
	 * air is replaced. Returns the placed blocks, which count as placed by a player.
	 */
	public List<Block> placePlatform(Location center, PersistentBlockData data, int width) {
		final List<Block> placed = new ArrayList<>();
		// width / 2 rounds down, so width 3 covers -1..1 (3×3), while width 4 covers -2..2 (5×5).
		final int half = width / 2;
		final Block middle = center.getBlock();

		for (int x = -half; x <= half; x++) {
			for (int z = -half; z <= half; z++) {
				final Block block = middle.getRelative(x, 0, z);

				// Only air is replaced. The radius check is off, but the region bounds still
				// apply.
				if (block.getType() != Material.AIR || isProtected(block.getLocation(), false))
					continue;

				data.place(block, true);
				// Marked as placed by a player, so the platform can be broken like any player
				// block.
				addPlacedBlock(block);
				placed.add(block);
			}
		}

		return placed;
	}

	// traps

	public Map<IntXYZ, Player> getTraps() {
		return this.traps;
	}

	// kept in the player's record, so that a rejoin keeps it (the quit memory takes it)

	public boolean canPlayerBypassTrap(Player player) {
		final ArenaPlayersHandler.PlayerRecord record = this.playersHandler.getRecord(player);

		return record != null && record.isTrapBypass();
	}

	public boolean isPlayerTrapBypassKeepOnDeath(Player player) {
		final ArenaPlayersHandler.PlayerRecord record = this.playersHandler.getRecord(player);

		return record != null && record.isTrapBypass() && record.isTrapBypassKeepOnDeath();
	}

	public void addPlayerTrapBypass(Player player, boolean keepOnDeath) {
		final ArenaPlayersHandler.PlayerRecord record = this.playersHandler.getRecord(player);

		if (record != null) {
			record.setTrapBypass(true);
			record.setTrapBypassKeepOnDeath(keepOnDeath);
		}
	}

	public void removePlayerTrapBypass(Player player) {
		final ArenaPlayersHandler.PlayerRecord record = this.playersHandler.getRecord(player);

		if (record != null)
			record.setTrapBypass(false);
	}

	// chests

	/**
	 * What kind of chest the block is: a chest in a team's base is the team's chest, an ender
	 * chest the player's private one, any other chest a normal chest of the map; null for other
	 * blocks.
	 */
	@Nullable
	public ChestType getChestType(Block block) {
		final Material type = block.getType();

		if (type == Material.ENDER_CHEST)
			return ChestType.PRIVATE_CHEST;
		if (type == Material.CHEST)
			return getTeamByBaseLocation(new XYZ(block.getLocation())) != null ? ChestType.TEAM_CHEST : ChestType.VANILLA;

		return null;
	}

	/**
	 * What opens when the player opens the chest: the team's chest, his private one, or the chest
	 * of the map (one per block for the whole match).
	 */
	public Supplier<Inventory> getChestInventorySupplier(Block block, ChestType type, Player player) {
		switch (type) {
		case PRIVATE_CHEST:
			return () -> {
				final ArenaPlayersHandler.PlayerRecord record = this.playersHandler.getRecord(player);

				// A player without a record gets his normal ender chest.
				return record != null ? record.getPrivateInventory() : player.getEnderChest();
			};
		case TEAM_CHEST:
			return () -> {
				final Team team = getPlayerTeam(player);

				// A player without a team gets null in place of an inventory.
				return team != null ? this.teamState.getTeamChest(team) : null;
			};
		default:
			// One 27-slot inventory per block, kept for the whole match and dropped in prepare().
			return () -> this.vanillaChests.computeIfAbsent(block,
					b -> Bukkit.createInventory(null, 27, "Chest"));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// spawners
	// ---------------------------------------------------------------------------------------------

	public List<DropSpawner> getSpawners() {
		return this.spawners;
	}

	public List<DropSpawner> getDropSpawners() {
		return this.spawners;
	}

	public void addSpawner(DropSpawner spawner) {
		// A spawner is stored once, but the displays are refreshed either way.
		if (!this.spawners.contains(spawner))
			this.spawners.add(spawner);

		refreshSpawnerDisplays();
	}

	public DropSpawner[] getSpawnersAt(XYZ pos) {
		// Matches on block coordinates, so any position within the same block counts.
		return this.spawners.stream()
				.filter(s -> s.getLocation().getBlockX() == pos.getBlockX()
						&& s.getLocation().getBlockY() == pos.getBlockY()
						&& s.getLocation().getBlockZ() == pos.getBlockZ())
				.toArray(DropSpawner[]::new);
	}

	public DropSpawner[] getSpawnersAt(Location loc) {
		return getSpawnersAt(new XYZ(loc));
	}

	public DropSpawner[] getSpawnersAtLocation(Location loc) {
		return getSpawnersAt(new XYZ(loc));
	}

	/** Spawners within 3 blocks of the location. */
	public DropSpawner[] getSpawnersNear(Location loc) {
		final XYZ pos = new XYZ(loc);

		return this.spawners.stream()
				.filter(s -> s.getLocation().distanceSquared(pos) <= 9)
				.toArray(DropSpawner[]::new);
	}

	/**
	 * The holograms shown above the spawners, each with the spawners it stands for. Spawners
	 * without a hologram are left out.
	 */
	public List<Map.Entry<HologramEntity, List<DropSpawner>>> getSpawnerHolograms() {
		final Map<HologramEntity, List<DropSpawner>> map = new LinkedHashMap<>();

		for (DropSpawner spawner : this.spawners) {
			final HologramEntity hologram = spawner.getHologram();

			if (hologram != null)
				map.computeIfAbsent(hologram, k -> new ArrayList<>()).add(spawner);
		}

		return new ArrayList<>(map.entrySet());
	}

	/**
	 * A spawner was added or removed: the stored arena follows.
	 */
	public void refreshSpawnerList() {
		refreshSpawnerDisplays();
		scheduleSave();
	}

	// ---------------------------------------------------------------------------------------------
	// shop
	// ---------------------------------------------------------------------------------------------

	/**
	 * The level that the player reached in the buy group (0 when he bought nothing of it).
	 */
	public int getBuyGroupLevel(@Nullable Player player, BuyGroupImpl buyGroup) {
		if (player == null)
			return 0;

		final Map<BuyGroupImpl, Integer> levels = this.buyGroupLevels.get(player);
		final Integer level = levels != null ? levels.get(buyGroup) : null;

		return level != null ? level : 0;
	}

	public int getBuyGroupState(@Nullable Player player, BuyGroupImpl buyGroup) {
		return getBuyGroupLevel(player, buyGroup);
	}

	public Map<BuyGroupImpl, Integer> getBuyGroupLevels(Player player) {
		return getOrCreateBuyGroupLevels(player);
	}

	/**
	 * The levels that the player reached in the buy groups, kept in his record; a new map when
	 * he is not in the match.
	 */
	public Map<BuyGroupImpl, Integer> getOrCreateBuyGroupLevels(Player player) {
		final ArenaPlayersHandler.PlayerRecord record = this.playersHandler.getRecord(player);

		// The new map is not stored, so changes to it are lost.
		if (record == null)
			return new HashMap<>();

		// Created on first use and kept in the record from then on.
		if (record.getBuyGroupLevels() == null)
			record.setBuyGroupLevels(new HashMap<>());

		return record.getBuyGroupLevels();
	}

	public List<ItemUseSession> getItemUseSessions() {
		return this.itemUseSessions;
	}

	public List<SpecialItemUseSession> getSpecialItemSessions() {
		return this.specialItemSessions;
	}

	// ---------------------------------------------------------------------------------------------
	// issues
	// ---------------------------------------------------------------------------------------------

	/**
	 * What keeps the arena from being played, as the arena itself sees it.
	 */
	public Set<ArenaIssuesCheckEvent.Issue> getIssues(@Nullable CommandSender sender) {
		final Set<ArenaIssuesCheckEvent.Issue> issues = new LinkedHashSet<>();

		// A voting arena needs no game world of its own.
		if (getWorld() == null && this.regenerationType != RegenerationType.VOTING)
			issues.add(new ArenaIssuesCheckEvent.Issue("The game world is not set or not loaded", this.worldName));
		if (!hasLobby())
			issues.add(new ArenaIssuesCheckEvent.Issue("The lobby is not set"));
		if (this.regenerationType == RegenerationType.REGION && !hasRegion())
			issues.add(new ArenaIssuesCheckEvent.Issue("The corners of the region are not set"));
		// a voting arena is a lobby only: its players play in the arena they vote for
		if (this.regenerationType == RegenerationType.VOTING)
			return issues;
		// The team checks run only for arenas that are not voting arenas.
		if (this.teamState.getEnabledTeams().size() < 2)
			issues.add(new ArenaIssuesCheckEvent.Issue("Less than two teams are enabled"));

		for (Team team : this.teamState.getEnabledTeams()) {
			if (this.teamState.getTeamSpawn(team) == null)
				issues.add(new ArenaIssuesCheckEvent.Issue("A team has no spawn", team.getDisplayName(sender)));
			if (this.teamState.getBedLocation(team) == null)
				issues.add(new ArenaIssuesCheckEvent.Issue("A team has no bed", team.getDisplayName(sender)));
		}

		if (this.spawners.isEmpty())
			issues.add(new ArenaIssuesCheckEvent.Issue("There are no spawners"));

		return issues;
	}

	public Set<ArenaIssuesCheckEvent.Issue> getIssues() {
		return getIssues((CommandSender) null);
	}

	/**
	 * The issues; with callEvent, add-ons may change them in the issues event.
	 */
	public Set<ArenaIssuesCheckEvent.Issue> getIssues(boolean callEvent) {
		return callEvent ? collectIssues((CommandSender) null) : getIssues((CommandSender) null);
	}

	/**
	 * The arena's issues after add-ons had their say in the issues event.
	 */
	public Set<ArenaIssuesCheckEvent.Issue> collectIssues(@Nullable CommandSender sender) {
		final Set<ArenaIssuesCheckEvent.Issue> issues = getIssues(sender);
		final ArenaIssuesCheckEvent event = new ArenaIssuesCheckEvent(getApi(), issues, sender);

		Bukkit.getPluginManager().callEvent(event);

		// Handlers may replace the set, so the event's set is returned, not the local one.
		return event.getIssues();
	}

	public Set<ArenaIssuesCheckEvent.Issue> collectIssues(@Nullable CommandSenderWrapper sender, boolean callEvent) {
		final CommandSender bukkitSender = sender != null ? sender.getCommandSender() : null;

		return callEvent ? collectIssues(bukkitSender) : getIssues(bukkitSender);
	}

	// ---------------------------------------------------------------------------------------------
	// storage, removal and regeneration
	// ---------------------------------------------------------------------------------------------

	/** Whether the arena manager holds the arena. */
	public boolean exists() {
		return this.active;
	}

	/** Stores the arena in its file, off the main thread. */
	public void save() {
		ArenaStorage2.saveArena(this, true);
	}

	private boolean saveScheduled = false;

	/**
	 * Stores the arena with the next tick, so that many changes in one tick lead to one save.
	 */
	public void scheduleSave() {
		// Several calls in one tick lead to one save.
		if (this.saveScheduled)
			return;

		this.saveScheduled = true;

		Scheduler.runOnMainThread(() -> {
			// Cleared before saving, so a change made during the save schedules another one.
			this.saveScheduled = false;
			save();
		});
	}

	@Nullable
	public Arena2 getParent() {
		return this.cloneParent;
	}

	public void setParent(@Nullable Arena2 parent) {
		this.cloneParent = parent;
		// Both fields are kept pointing to the same parent.
		this.parent = parent;
	}

	@Nullable
	public Arena2 getCloneParent() {
		return this.cloneParent;
	}

	@Nullable
	public Arena2 getCloneSource() {
		return this.cloneParent;
	}

	public List<Arena2> getClones() {
		return this.clones;
	}

	public List<Arena2> getChildren() {
		return this.clones;
	}

	/**
	 * Removes the arena: the players leave, it is dropped by the arena manager and, with
	 * deleteFiles, its folder is deleted.
	 */
	public boolean remove(@Nullable CommandSenderWrapper sender, boolean deleteFiles) {
		if (!exists())
			return false;

		// Players and spectators leave first, while the arena still has its status.
		this.playersHandler.kickAll(KickReason.KICK);
		kickSpectators();

		if (this.regenerator != null)
			this.regenerator.cancel();

		// Set directly: no event, no save, and no second round of kicks.
		this.status = ArenaStatus.STOPPED;

		// the spawners stop (their holograms go), but stay the arena's: its file keeps them
		for (DropSpawner spawner : this.spawners)
			spawner.update();

		this.spawnersDisplayed = false;
		refreshSpawnerDisplays();

		ServiceRegistry.arenaManager.removeRunningArena(this);
		ServiceRegistry.arenaManager.deactivateArena(this);

		if (this.cloneParent != null)
			this.cloneParent.clones.remove(this);

		// REMOVE is the one change still sent once exists() is false.
		notifyChange(ArenaChangeType.REMOVE);
		Bukkit.getPluginManager().callEvent(new de.ralvoria.bedwars.api.event.arena.ArenaUnloadEvent(getApi()));

		// The files go last, after everyone has been told.
		if (deleteFiles)
			deleteFolder(getFolder());

		return true;
	}

	/** 002's form; the removal by the API keeps the files. */
	public boolean remove(@Nullable CommandSender sender) {
		return remove(sender != null ? CommandSenderWrapper.wrap(sender) : null, false);
	}

	private static void deleteFolder(File file) {
		// listFiles() is null for a plain file, so files are deleted directly and folders after
		// their contents.
		final File[] children = file.listFiles();

		if (children != null) {
			for (File child : children)
				deleteFolder(child);
		}

		file.delete();
	}

	public boolean isRegenerating() {
		return this.regenerator != null;
	}

	public boolean isSavingBlocks() {
		return this.savingRegenerationBlocks;
	}

	public void setSaving(boolean saving) {
		this.savingRegenerationBlocks = saving;
	}

	/**
	 * Rebuilds the map as it was stored; afterwards the arena opens its lobby (unless it was
	 * stopped meanwhile) and the callback gets the result.
	 */
	public boolean regenerate(@Nullable Consumer<RegenerationResult> callback, @Nullable CommandSenderWrapper sender) {
		// Only one regeneration at a time; a second call fails at once.
		if (this.regenerator != null)
			return false;

		final Regenerator regenerator = Regenerator.create(this.regenerationType, this, result -> {
			// Cleared first, so the callback may start a new regeneration.
			this.regenerator = null;

			if (result.isSuccess()) {
				// Stored in seconds: 2500 ms give 2.5.
				getRegenDurationsHistory().offer((double) result.getDuration().toMillis() / 1000D);

				// Only the newest 10 are kept; the oldest leave from the head.
				while (this.regenerationDurations.size() > REGEN_HISTORY_SIZE)
					this.regenerationDurations.poll();

				prepare();

				// Only if still resetting; an arena stopped meanwhile stays stopped.
				if (this.status == ArenaStatus.RESETTING)
					setStatus(ArenaStatus.LOBBY);
			} else {
				if (sender != null)
					sender.sendMessage(ChatColor.RED + "Regeneration of " + this.name + " failed: " + result.getFailReason());

				// A cancelled regeneration leaves the status as it is.
				if (this.status == ArenaStatus.RESETTING && !result.isCancelled())
					setStatus(ArenaStatus.STOPPED);
			}

			if (callback != null)
				callback.accept(result);
		});

		// With nothing to rebuild, the result is a success of zero duration, and nothing is added
		// to the history.
		if (regenerator == null) {
			// nothing to rebuild (e.g. a voting arena)
			prepare();

			if (this.status == ArenaStatus.RESETTING)
				setStatus(ArenaStatus.LOBBY);

			if (callback != null)
				callback.accept(new RegenerationResult(true, null, java.time.Duration.ZERO));

			return true;
		}

		this.regenerator = regenerator;

		return regenerator.run();
	}

	public ConcurrentLinkedDeque<Double> getRegenDurationsHistory() {
		return this.regenerationDurations;
	}

	/** The mean of the last regeneration durations in seconds (0 when none was measured). */
	public double getApproxRegenerationTime() {
		// With no history the average is 0.
		return this.regenerationDurations.stream().mapToDouble(Double::doubleValue).average().orElse(0);
	}

	/**
	 * The arena's config changed (reload): the values that come from it are taken anew.
	 */
	public void refreshConfig() {
		// Only before a round has started, so a running match keeps its time.
		if (this.status == ArenaStatus.LOBBY && this.roundStartTime == null)
			this.ingameTimeRemaining = Config2.timer;

		for (Player player : getViewers())
			applyClimate(player, false);
	}

	// ---------------------------------------------------------------------------------------------
	// listeners and the API
	// ---------------------------------------------------------------------------------------------

	public void addListener(ArenaEvent listener) {
		this.listeners.add(listener);
	}

	public void removeListener(ArenaEvent listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Tells the arena's own listeners and those of the arena manager about a change. Changes of an
	 * arena that the manager does not hold (yet) are nobody's business, except its removal.
	 */
	public void notifyChange(ArenaChangeType type) {
		// Changes of an arena the manager does not hold go to nobody, except its removal.
		if (!exists() && type != ArenaChangeType.REMOVE)
			return;

		final Runnable run = () -> {
			for (ArenaEvent listener : this.listeners)
				listener.onUpdate(this, type);

			for (ArenaEvent listener : ServiceRegistry.arenaManager.getListeners())
				listener.onUpdate(this, type);
		};

		// Listeners always run on the main thread; from other threads the call is scheduled there.
		if (Bukkit.isPrimaryThread())
			run.run();
		else
			Scheduler.runOnMainThread(run);
	}

	public void notifyListeners(ArenaChangeType type) {
		notifyChange(type);
	}

	/**
	 * Calls the property change event of the API and tells remote servers of the change.
	 */
	public void callPropertyChange(ArenaPropertyChangeEvent.Property property) {
		if (!exists())
			return;

		Bukkit.getPluginManager().callEvent(new ArenaPropertyChangeEvent(getApi(), property));

		// Team and player-count changes also reach the arena listeners as a team change.
		if (property == ArenaPropertyChangeEvent.Property.ENABLED_TEAMS || property == ArenaPropertyChangeEvent.Property.MAX_PLAYERS)
			notifyChange(ArenaChangeType.TEAMS_CHANGE);
	}

	public void broadcastPropertyChange(ArenaPropertyChangeEvent.Property property) {
		callPropertyChange(property);
	}

	/** The arena as the public API sees it. */
	public de.ralvoria.bedwars.api.arena.Arena getApi() {
		return getApiAdapter();
	}

	public de.ralvoria.bedwars.api.arena.Arena getApiArena() {
		return getApiAdapter();
	}

	public de.ralvoria.bedwars.api.arena.Arena toApiArena() {
		return getApiAdapter();
	}

	public de.ralvoria.bedwars.api.arena.Arena getArena() {
		return getApiAdapter();
	}

	/** The one object that stands for this arena in the API, both as local and as remote arena. */
	public synchronized ArenaApiAdapter getApiAdapter() {
		if (this.apiAdapter == null)
			this.apiAdapter = new ArenaApiAdapter(this);

		return this.apiAdapter;
	}

	public RemoteArena asRemote() {
		return getApiAdapter();
	}

	public RemoteArena getRemote() {
		return getApiAdapter();
	}

	public RemoteArena getRemoteArena() {
		return getApiAdapter();
	}

	// ---------------------------------------------------------------------------------------------
	// voting
	// ---------------------------------------------------------------------------------------------

	public ArenaVotingHandlerImpl getVoting() {
		return this.votingHandler;
	}

	public ArenaVotingHandlerImpl getVotingHandler() {
		return this.votingHandler;
	}

	public boolean isVotingActive() {
		// Open only in the lobby of a voting arena.
		return this.regenerationType == RegenerationType.VOTING && this.status == ArenaStatus.LOBBY;
	}

	public boolean isVotingOpen() {
		return isVotingActive();
	}

	/** The entry that the player voted for (002's vote), or null. */
	@Nullable
	public VoteEntry getVote(Player player) {
		for (VoteEntry entry : this.voteEntries) {
			// The first entry holding the player wins; a player is looked up in the order of the
			// entries.
			if (entry.votes.contains(player))
				return entry;
		}

		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// other
	// ---------------------------------------------------------------------------------------------

	/** The replay recording running for this arena (set by the replay hook), or null. */
	@Nullable
	public Object getActiveRecording() {
		return this.activeRecording;
	}

	public void setActiveRecording(@Nullable Object recording) {
		this.activeRecording = recording;
	}

	public Settings getSettings() {
		return this.settings;
	}

	private final Settings settings = new Settings();

	/**
	 * The arena as the API sees it, once it has been built by the arena builder.
	 */
	public de.ralvoria.bedwars.api.arena.Arena build() {
		return getApi();
	}

	public HotbarHandler getHotbarHandler() {
		return this.hotbarHandler;
	}

	private final HotbarHandler hotbarHandler = new HotbarHandler();

	@Override
	public String toString() {
		return "Arena2[" + this.name + ", " + this.status + "]";
	}

	// ---------------------------------------------------------------------------------------------
	// nested types
	// ---------------------------------------------------------------------------------------------

	/**
	 * Why a player could not be added (003's join).
	 */
	public enum AddPlayerFail {
		Full,
		AlreadyInside,
		OnlyNormalArenas,
		OnlyVoteArenas
	}

	/**
	 * Settings of the arena that change while it runs.
	 */
	public static class Settings {

		/** How fast the countdowns run: 1 is one second per second. */
		private double countdownSpeed = 1D;

		public double getCountdownSpeed() {
			return this.countdownSpeed;
		}

		public void setCountdownSpeed(double countdownSpeed) {
			// Not checked: any value, even zero or negative, is taken.
			this.countdownSpeed = countdownSpeed;
		}
	}

	/**
	 * A place that may lie in a world which is not loaded yet (the lobby): it keeps the world's
	 * name and finds the world once it is there.
	 */
	public static class LobbyPoint {

		@Nullable private String worldName;
		@Nullable private XYZYP position;

		/** The location, or null when it is unset or its world is not loaded. */
		@Nullable
		public Location getLocation() {
			// The world is looked up by name on every call, so a world loaded later is found.
			if (this.position == null || this.worldName == null)
				return null;

			final World world = Bukkit.getWorld(this.worldName);

			return world != null ? this.position.toLocation(world) : null;
		}

		@Nullable
		public Location toLocation() {
			return getLocation();
		}

		@Nullable
		public Location toBukkitLocation() {
			return getLocation();
		}

		/** Sets the place; a location without world keeps the world name that was set. */
		public void setLocation(@Nullable Location loc) {
			if (loc == null) {
				this.position = null;
				return;
			}

			this.position = new XYZYP(loc);

			// A location without a world keeps the world name that was set.
			if (loc.getWorld() != null)
				this.worldName = loc.getWorld().getName();
		}

		@Nullable
		public XYZYP getPosition() {
			return this.position;
		}

		@Nullable
		public String getWorldName() {
			return this.worldName;
		}

		public void setWorldName(@Nullable String worldName) {
			this.worldName = worldName;
		}

		public void setWorld(@Nullable World world) {
			this.worldName = world != null ? world.getName() : null;
		}

		@Nullable
		public World getWorld() {
			return this.worldName != null ? Bukkit.getWorld(this.worldName) : null;
		}

		private XYZYP position() {
			// Setting one coordinate on an unset point makes a point with zeros elsewhere.
			if (this.position == null)
				this.position = new XYZYP();

			return this.position;
		}

		public double getX() {
			// An unset point reads as 0 on every axis.
			return this.position != null ? this.position.getX() : 0;
		}

		public double getY() {
			return this.position != null ? this.position.getY() : 0;
		}

		public double getZ() {
			return this.position != null ? this.position.getZ() : 0;
		}

		public float getYaw() {
			return this.position != null ? this.position.getYaw() : 0;
		}

		public float getPitch() {
			return this.position != null ? this.position.getPitch() : 0;
		}

		public void setX(double x) {
			position().setX(x);
		}

		public void setY(double y) {
			position().setY(y);
		}

		public void setZ(double z) {
			position().setZ(z);
		}

		public void setYaw(float yaw) {
			position().setYaw(yaw);
		}

		public void setPitch(float pitch) {
			position().setPitch(pitch);
		}
	}

	/**
	 * One arena that the players of a voting lobby may vote for, with its voters.
	 */
	public static class VoteEntry {

		public final Arena2 arena;
		/** The same arena under 002's name. */
		public final Arena2 team;
		public final Set<Player> votes = ConcurrentHashMap.newKeySet();

		public VoteEntry(Arena2 arena) {
			this.arena = arena;
			this.team = arena;
		}
	}

	/**
	 * Gives the players of a lobby the lobby items they may see, at their slots (through the
	 * arena's LobbyItemManager, whose viewers they are).
	 */
	public class HotbarHandler {

		private final LobbyItemManager lobbyItems = new LobbyItemManager(Arena2.this);

		/**
		 * Puts the visible lobby items into the player's hotbar, anew where he has them already.
		 * Returns false when the player is not in the lobby of this arena.
		 */
		public boolean refreshHotbar(Player player) {
			if (Arena2.this.status != ArenaStatus.LOBBY || !Arena2.this.playersHandler.containsPlayer(player))
				return false;

			// When markForRefresh() is true all items are refreshed; otherwise the player is added
			// as a viewer.
			if (this.lobbyItems.markForRefresh(player))
				this.lobbyItems.refreshAll();
			else
				this.lobbyItems.addViewer(player);

			return true;
		}
	}

	/**
	 * A live map view on the players of the match, keyed by player.
	 */
	private class RecordView<V> extends AbstractMap<Player, V> {

		private final Function<ArenaPlayersHandler.PlayerRecord, V> mapper;

		RecordView(Function<ArenaPlayersHandler.PlayerRecord, V> mapper) {
			this.mapper = mapper;
		}

		@Override
		public boolean containsKey(Object key) {
			// Only players of the match are keys; spectators are not.
			return key instanceof Player && Arena2.this.playersHandler.containsPlayer((Player) key);
		}

		@Override
		public V get(Object key) {
			if (!(key instanceof Player))
				return null;

			final ArenaPlayersHandler.PlayerRecord record = Arena2.this.playersHandler.getRecord((Player) key);

			// Null for a non-player and for a player without a record.
			return record != null ? this.mapper.apply(record) : null;
		}

		@Override
		public int size() {
			return Arena2.this.playersHandler.size();
		}

		@Override
		public Set<Entry<Player, V>> entrySet() {
			return new AbstractSet<Entry<Player, V>>() {
				@Override
				public Iterator<Entry<Player, V>> iterator() {
					// Iterates the live records, so the view always shows the current players.
					final Iterator<ArenaPlayersHandler.PlayerRecord> it = Arena2.this.playersHandler.getRecords().iterator();

					return new Iterator<Entry<Player, V>>() {
						@Override
						public boolean hasNext() {
							return it.hasNext();
						}

						@Override
						public Entry<Player, V> next() {
							final ArenaPlayersHandler.PlayerRecord record = it.next();

							// Entries are immutable, and put() is not overridden, so writes
							// through this view throw UnsupportedOperationException.
							return new SimpleImmutableEntry<>(record.getPlayer(), RecordView.this.mapper.apply(record));
						}
					};
				}

				@Override
				public int size() {
					return Arena2.this.playersHandler.size();
				}
			};
		}
	}

	/**
	 * Reads a formula of numbers, + - * / and brackets (the lobby countdown calculation).
	 */
	private static class Formula {

		private final String text;
		private int pos = 0;

		Formula(String text) {
			// Spaces are dropped first, so "4 * 10" reads as "4*10".
			this.text = text.replace(" ", "");
		}

		double parse() {
			final double value = parseSum();

			// Text left after a full sum is an error, e.g. the ")" in "2)".
			if (this.pos != this.text.length())
				throw new IllegalArgumentException("Unexpected '" + this.text.charAt(this.pos) + "' at " + this.pos);

			return value;
		}

		private double parseSum() {
			double value = parseProduct();

			while (this.pos < this.text.length()) {
				final char c = this.text.charAt(this.pos);

				// Left-associative: "10-2-3" gives 5, not 11.
				if (c == '+') {
					this.pos++;
					value += parseProduct();
				} else if (c == '-') {
					this.pos++;
					value -= parseProduct();
				} else
					break;
			}

			return value;
		}

		private double parseProduct() {
			double value = parseFactor();

			while (this.pos < this.text.length()) {
				final char c = this.text.charAt(this.pos);

				// Products bind tighter than sums: "2+3*4" gives 14.
				if (c == '*') {
					this.pos++;
					value *= parseFactor();
				} else if (c == '/') {
					this.pos++;
					// Division is in doubles: "1/0" gives infinity, not an exception.
					value /= parseFactor();
				} else
					break;
			}

			return value;
		}

		private double parseFactor() {
			if (this.pos >= this.text.length())
				throw new IllegalArgumentException("Unexpected end");

			final char c = this.text.charAt(this.pos);

			// Unary minus recurses, so "--2" gives 2.
			if (c == '-') {
				this.pos++;
				return -parseFactor();
			}

			if (c == '(') {
				this.pos++;
				final double value = parseSum();

				if (this.pos >= this.text.length() || this.text.charAt(this.pos) != ')')
					throw new IllegalArgumentException("Missing ')'");

				this.pos++;
				return value;
			}

			final int start = this.pos;

			// Digits and dots are collected freely. "1.2.3" reaches parseDouble and throws
			// NumberFormatException, which the caller's catch of RuntimeException takes.
			while (this.pos < this.text.length() && (Character.isDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '.'))
				this.pos++;

			// No digits at this spot, e.g. in "2*", is an error.
			if (start == this.pos)
				throw new IllegalArgumentException("Unexpected '" + c + "' at " + start);

			return Double.parseDouble(this.text.substring(start, this.pos));
		}
	}
}
