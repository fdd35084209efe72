/*
 * The public face of one arena, covering both its setup and its running match. Per-team state such
 * as beds, spawns, upgrades, potion effects and enchantments is read and changed by passing a
 * Team, and per-player state such as team, buy-group levels and trap bypasses by passing a Player.
 * Location setters take @Nullable values, and several lookups come as Location and XYZ overloads.
 * Clones, issue checks, persistent storage, saving and voting hang off the same interface.
 */
package de.ralvoria.bedwars.api.arena;

import de.ralvoria.bedwars.api.event.arena.ArenaBedBreakEvent;
import de.ralvoria.bedwars.api.event.arena.ArenaIssuesCheckEvent;
import de.ralvoria.bedwars.api.game.shop.BuyGroup;
import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.api.game.spawner.Spawner;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.game.spectator.Spectator;
import de.ralvoria.bedwars.api.game.upgrade.TeamEnchantment;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeState;
import de.ralvoria.bedwars.api.message.Message;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.location.XYZ;
import de.ralvoria.bedwars.tools.location.XYZD;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface Arena {

	String getName();

	String getRealName();

	/**
	 * Returns a boolean, so a name can be refused; GameAPI.isArenaNameValid checks a name
	 * beforehand.
	 */
	boolean setName(String name);

	String getDisplayName();

	boolean isCustomNameEnabled();

	void setCustomNameEnabled(boolean enabled);

	String getCustomName();

	void setCustomName(String name);

	ArenaStatus getStatus();

	void setStatus(ArenaStatus status);

	RegenerationType getRegenerationType();

	int getPlayersCount();

	void setRegenerationType(RegenerationType type);

	double getApproxRegenerationTime();

	Set<Team> getEnabledTeams();

	boolean setTeamEnabled(Team team, boolean allowEnabled);

	boolean isTeamEnabled(Team team);

	XYZD getBedLocation(Team team);

	Block[] getBedParts(Team team);

	/**
	 * Passing null is allowed here and in setTeamSpawn, setLobbyLocation, setGameWorld and
	 * setGameWorldName.
	 */
	boolean setBedLocation(Team team, @Nullable XYZD loc);

	boolean isBedDestroyed(Team team);

	Instant getBedDestructionTime(Team team);

	HologramEntity getBedHologram(Team team);

	XYZYP getTeamSpawn(Team team);

	boolean setTeamSpawn(Team team, @Nullable XYZYP loc);

	UpgradeState getUpgradeState(Team team);

	List<PotionEffect> getTeamPermanentEffects(Team team);

	List<PotionEffect> getTeamBaseOnlyEffects(Team team);

	void addTeamEffect(Team team, boolean continuous, PotionEffectType type, int amplifier);

	boolean removeTeamEffect(Team team, PotionEffectType type);

	List<TeamEnchantment> getTeamEnchantments(Team team);

	void addTeamEnchantment(Team team, TeamEnchantment teamEnchantment);

	boolean removeTeamEnchantment(Team team, TeamEnchantment teamEnchantment);

	void placeBed(Team team);

	void destroyBed(Team team);

	void placeBedBlocks(Team team);

	void destroyBedBlocks(Team team);

	String[] getAuthors();

	String getDisplayedAuthors(CommandSender sender);

	String getDisplayedAuthors();

	void addAuthor(String name);

	void addAuthors(Collection<String> names);

	boolean removeAuthor(String name);

	int removeAllAuthors();

	int getMaxPlayers();

	int getMinPlayers();

	void setMinPlayers(int value);

	int getPlayersPerTeam();

	void setPlayersPerTeam(int value);

	World getGameWorld();

	String getGameWorldName();

	void setGameWorldName(@Nullable String name);

	XYZ getMinRegionCorner();

	XYZ getMaxRegionCorner();

	/**
	 * The corners are set together as min and max; unsetRegionCorners clears them.
	 */
	void setRegionCorners(XYZ min, XYZ max);

	void unsetRegionCorners();

	void setGameWorld(@Nullable World world);

	Location getLobbyLocation();

	void setLobbyLocation(@Nullable Location location);

	ItemStack getIcon();

	int getSpectatorsCount();

	void setIcon(ItemStack icon);

	Collection<Spawner> getSpawners();

	Spawner addSpawner(XYZ location, DropType type);

	/**
	 * Returns an array, so several spawners can share one location.
	 */
	Spawner[] getSpawnersAtLocation(XYZ location);

	Spawner[] getSpawnersAtLocation(Location location);

	/**
	 * The result is an AddPlayerIssue; for LEFT_SERVER its getHintMessage returns null, so callers
	 * must not assume there is a message to send.
	 */
	AddPlayerIssue addPlayer(Player player, Team team, AddPlayerCause cause);

	RejoinPlayerIssue rejoinPlayer(Player player);

	/**
	 * The memory may be null; getQuitPlayerMemory looks memories up by UUID rather than by Player.
	 */
	RejoinPlayerIssue rejoinPlayer(Player player, @Nullable QuitPlayerMemory memory);

	boolean kickPlayer(Player player, KickReason reason);

	Collection<Player> getPlayers();

	Collection<QuitPlayerMemory> getQuitPlayerMemories();

	QuitPlayerMemory getQuitPlayerMemory(UUID playerUUID);

	Spectator addSpectator(Player player, SpectateReason reason);

	Spectator getSpectateData(Player player);

	Collection<Player> getSpectators();

	Collection<Spectator> getEverySpectatorData();

	void broadcast(String message);

	void broadcast(Message message);

	boolean isInside(Location location);

	boolean isInside(XYZ location);

	@Nullable Instant getRoundStartTime();

	@Nullable Instant getRoundStopTime();

	@Nullable Duration getRunningTime();

	boolean remove();

	<T> T getNative();

	void broadcastCustomPropertyChange();

	RemoteArena asRemote();

	List<MetadataValue> getMetadata(String metadataKey);

	void updateScoreboard();

	double getLobbyTimeRemaining();

	/**
	 * The lobby timer is a double of seconds, and its setter takes an end flag and returns a
	 * boolean; the in-game timer is whole seconds with a plain setter.
	 */
	boolean setLobbyTimeRemaining(double timeSeconds, boolean end);

	int getIngameTimeRemaining();

	void setIngameTimeRemaining(int timeSeconds);

	boolean isIngameTimerTicking();

	Team getPlayerTeam(Player player);

	/**
	 * A null team is allowed here, and getPlayersInTeam also accepts null.
	 */
	void setPlayerTeam(Player player, @Nullable Team team);

	boolean moveToTeamDuringLobby(Player player, Team team);

	void teleportHere(Player player, boolean silent);

	void teleport(Player player, Location target);

	List<Player> getPlayersInTeam(@Nullable Team team);

	/**
	 * Returns an ArenaBedBreakEvent for the caller to inspect.
	 */
	ArenaBedBreakEvent destroyBedNaturally(BedDestructionInfo destructionInfo);

	void setBlockPlayerPlaced(Block block, boolean alreadyRegenerated);

	boolean isBlockPlayerPlaced(Block block);

	boolean canPlaceBlockAt(Location loc, @Nullable Material mat);

	/**
	 * Two flags choose whether kit products and team-spawning shop products are included.
	 */
	Collection<ItemStack> getItemsGivenOnSpawn(Player player, Team team, boolean includeKitProducts, boolean includeTeamSpawningShopProducts);

	ItemStack formatItemStack(ItemStack itemStack, @Nullable Player playerToShowColors, Team team);

	boolean canPlayerBypassTrap(Player player);

	boolean isPlayerTrapBypassKeepOnDeath(Player player);

	void removePlayerTrapBypass(Player player);

	void addPlayerTrapBypass(Player player, boolean keepOnDeath);

	boolean isRegenerationBlocksSavingProcessRunning();

	/**
	 * The callback is optional and receives a Boolean; isRegenerationBlocksSavingProcessRunning
	 * tells whether such a process is under way.
	 */
	void runRegenerationBlocksSavingProcess(@Nullable Consumer<Boolean> callback);

	/**
	 * Issue sets come in a default form and a full form, each taking a sender that may be null;
	 * getIssues() takes no sender at all.
	 */
	Set<ArenaIssuesCheckEvent.Issue> getDefaultIssues(@Nullable CommandSender sender);

	Set<ArenaIssuesCheckEvent.Issue> getIssues(@Nullable CommandSender sender);

	Set<ArenaIssuesCheckEvent.Issue> getIssues();

	int getBuyGroupLevel(Player player, BuyGroup buyGroup);

	void setBuyGroupLevel(Player player, BuyGroup buyGroup, int level);

	@Nullable XYZYP getSpectatorSpawn();

	void setSpectatorSpawn(@Nullable XYZYP spectatorSpawn);

	@Nullable Inventory getTeamPrivateInventory(Team team);

	boolean endMatch(@Nullable Team winner);

	boolean exists();

	void applyPlayerClimate(Player player);

	boolean isCloned();

	@Nullable Arena getCloneParent();

	Arena[] getClones();

	void saveNow();

	void saveAsync();

	void setResetPlayerTimeOnQuit(boolean resetPlayerTimeOnQuit);

	void setResetPlayerWeatherOnQuit(boolean resetPlayerWeatherOnQuit);

	boolean isResetPlayerTimeOnQuit();

	boolean isResetPlayerWeatherOnQuit();

	Team getTeamByBaseLocation(Location loc);

	Team getTeamByBaseLocation(XYZ xyz);

	List<Team> getAliveTeams();

	/**
	 * The varargs forms take players to ignore; the plain forms take none.
	 */
	List<Team> getAliveTeams(Player... ignorePlayers);

	List<Team> getTeamsWithPlayers();

	List<Team> getTeamsWithPlayers(Player... ignorePlayers);

	ArenaPersistentStorage getPersistentStorage();

	/**
	 * The vote of this arena's lobby (for a voting arena); null when there is none.
	 */
	@Nullable ArenaVotingHandler getVoting();

	/**
	 * The voting arena whose vote currently offers this arena; null when none does.
	 */
	@Nullable Arena getParticipatingVotingPool();
}
