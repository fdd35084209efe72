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
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardUpdateCause;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemUseSession;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;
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
	private boolean customNameEnabled = false;
	@Nullable private String customName;
	private ItemStack icon = new ItemStack(Material.PAPER);
	private final List<String> authors = new CopyOnWriteArrayList<>();
	private RegenerationType regenerationType = RegenerationType.REGION;
	private int minPlayers = 2;
	private int playersPerTeam = 1;
	private ArenaTimeType timeType = ArenaTimeType.DEFAULT;
	private ArenaWeatherType weatherType = ArenaWeatherType.DEFAULT;

	private XYZ minCorner = new XYZ();
	private XYZ maxCorner = new XYZ();
	@Nullable private XYZYP spectatorSpawn;

	/** Name of the world in which the game is played. */
	public String worldName = WORLD_NOT_DEFINED;
	@Nullable private World world;
	private World.Environment worldEnvironment = World.Environment.NORMAL;
	private boolean worldLoaded = false;
	private boolean slimeWorld = false;

	/** Name of the world of the lobby (null: the game world). */
	@Nullable public String lobbyWorldName;
	private World.Environment lobbyEnvironment = World.Environment.NORMAL;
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
	@Nullable private String statusText;
	@Nullable private Player creator;

	/** The arena this one was cloned from. */
	@Nullable public Arena2 cloneParent;
	/** Old name of {@link #cloneParent} (002). */
	@Nullable public Arena2 parent;
	public final List<Arena2> clones = new CopyOnWriteArrayList<>();

	@Nullable private CountdownTask countdown;
	@Nullable public CountdownTask lobbyTimer;
	public int ingameTimeRemaining;
	/** Seconds the round is running (003's timer). */
	public int timer;
	public int countdownValue;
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
	/** Players that may walk over traps; the value tells whether it stays after death. */
	private final Map<Player, Boolean> trapBypasses = new ConcurrentHashMap<>();
	/** Placed traps and who placed them. */
	private final Map<XYZ, Player> traps = new ConcurrentHashMap<>();
	public final Map<XYZ, Player> placedTraps = traps;
	private final Map<UUID, QuitPlayerMemory> quitMemories = new ConcurrentHashMap<>();
	public final Map<UUID, QuitPlayerMemory> quitPlayerMemories = quitMemories;

	/** Blocks that players placed during the match (broken freely, removed on regeneration). */
	private final Set<IntXYZ> playerPlacedBlocks = ConcurrentHashMap.newKeySet();
	/** Blocks broken during the match that were not placed by players. */
	private final Set<IntXYZ> removedBlocks = ConcurrentHashMap.newKeySet();
	/** Blocks remembered by the region saver until the next save of the region. */
	private final Map<String, Object> savedBlocks = new ConcurrentHashMap<>();
	public final Map<String, Object> storedBlocks = savedBlocks;

	private final List<ItemUseSession> itemUseSessions = new CopyOnWriteArrayList<>();
	public final List<SpecialItemUseSession> specialItemSessions = new CopyOnWriteArrayList<>();
	public final List<ExtraItemAction> extraItemActions = new CopyOnWriteArrayList<>();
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

	public Arena2() {
		this.teamState = new ArenaTeamState(this);
		this.playersHandler = new ArenaPlayersHandler(this);
		this.ticker = new ArenaTicker(this);
		this.respawnManager = new RespawnManager(this);
		this.votingHandler = new ArenaVotingHandlerImpl(this);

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
		if (!isValidName(newName) || newName.equals(this.name))
			return false;

		if (ServiceRegistry.worldLoader != null && ServiceRegistry.worldLoader.findOtherArenaWithName(newName, this) != null)
			return false;

		final File oldFolder = getFolder();
		final File newFolder = getDirectory(newName);

		if (newFolder.exists())
			return false;

		if (oldFolder.exists() && !oldFolder.renameTo(newFolder))
			return false;

		this.name = newName;

		save();
		notifyChange(ArenaChangeType.RENAME);

		return true;
	}

	public String getDisplayName() {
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
		this.minPlayers = Math.max(1, minPlayers);
	}

	public void setMinPlayers(@Nullable Integer minPlayers) {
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
		this.playersPerTeam = Math.max(1, playersPerTeam);
		callPropertyChange(ArenaPropertyChangeEvent.Property.MAX_PLAYERS);
	}

	public void setPlayersPerTeam(@Nullable Integer playersPerTeam) {
		setPlayersPerTeam(playersPerTeam != null ? playersPerTeam.intValue() : 1);
	}

	/**
	 * Every enabled team times the players per team.
	 */
	public int getMaxPlayers() {
		return this.teamState.getEnabledTeams().size() * this.playersPerTeam;
	}

	public boolean isFull() {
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
		final ArenaTimeType time = this.timeType != null ? this.timeType : ArenaTimeType.DEFAULT;

		switch (time) {
		case DAY:
			player.setPlayerTime(6000L, false);
			break;
		case SUNSET:
			player.setPlayerTime(12500L, false);
			break;
		case NIGHT:
			player.setPlayerTime(18000L, false);
			break;
		default:
			if (force)
				player.resetPlayerTime();
		}

		final ArenaWeatherType weather = this.weatherType != null ? this.weatherType : ArenaWeatherType.DEFAULT;

		switch (weather) {
		case CLEAR:
			player.setPlayerWeather(WeatherType.CLEAR);
			break;
		case RAIN:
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
	}

	@Nullable
	public String getStatusText() {
		return this.statusText;
	}

	public void setStatusText(@Nullable String statusText) {
		this.statusText = statusText;
	}
