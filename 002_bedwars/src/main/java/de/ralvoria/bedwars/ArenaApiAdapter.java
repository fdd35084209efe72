/*
 * Exposes one internal Arena2 through the public Bedwars API by implementing both the local Arena
 * interface and the RemoteArena view, so the same object serves calls made on this server and
 * calls that go through the cross-server layer. Most methods check their non-null arguments with
 * Validate and then forward to the wrapped arena or its team data. On the way they add status
 * gates, copies of mutable locations and read-only wrappers around live collections. Operations
 * phrased for remote players are handed to RemoteAPI with this adapter as the target. Metadata
 * lives in a store owned by the adapter, and persistent storage starts as an ArenaDataStorage that
 * can be replaced.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.arena.AddPlayerIssue;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaPersistentStorage;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.ArenaVotingHandler;
import de.ralvoria.bedwars.api.arena.BedDestructionInfo;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.arena.QuitPlayerMemory;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.arena.RejoinPlayerIssue;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.arena.ArenaBedBreakEvent;
import de.ralvoria.bedwars.api.event.arena.ArenaIssuesCheckEvent;
import de.ralvoria.bedwars.api.event.arena.ArenaPropertyChangeEvent;
import de.ralvoria.bedwars.api.event.remote.RemoteArenaPropertiesChangeEvent;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardUpdateCause;
import de.ralvoria.bedwars.api.game.shop.BuyGroup;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.product.ShopProduct;
import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.api.game.spawner.Spawner;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.game.spectator.Spectator;
import de.ralvoria.bedwars.api.game.upgrade.TeamEnchantment;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeState;
import de.ralvoria.bedwars.api.message.Message;
import de.ralvoria.bedwars.api.remote.AddRemotePlayerInfo;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.remote.RemotePlayer;
import de.ralvoria.bedwars.api.remote.RemotePlayerAddResult;
import de.ralvoria.bedwars.api.remote.RemoteServer;
import de.ralvoria.bedwars.api.remote.RemoteSpectatorAddResult;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Either;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.location.XYZ;
import de.ralvoria.bedwars.tools.location.XYZD;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataStoreBase;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * getLocal and asRemote both return this object, and getNative returns the wrapped Arena2, so the
 * local view, the remote view and the native arena are reachable from each other without lookups.
 */
public class ArenaApiAdapter implements Arena, RemoteArena {

    /**
     * Holds no copy of arena state, so every getter below reads the arena at the moment of the
     * call; only metadata and the storage reference are kept in the adapter itself.
     */
    private final Arena2 arena;
    /**
     * Each adapter creates its own store, so entries set through one adapter are not seen through
     * another adapter, even if both wrap arenas with the same name.
     */
    private final MetadataStoreBase<ArenaApiAdapter> metadataStore;
    /**
     * Not final because setPersistentStorage can replace it after construction.
     */
    private ArenaPersistentStorage persistentStorage;

    public ArenaApiAdapter(Arena2 arena) {
        this.arena = arena;
        this.metadataStore = new MetadataStoreBase<ArenaApiAdapter>() {
            // The key is the metadata key unchanged; the subject is not mixed in because this
            // store only ever holds entries for its own adapter.
            protected String toKey(ArenaApiAdapter object, String metadataKey) {
                return metadataKey;
            }

            // MetadataStoreBase looks values up through disambiguate, so delegating to toKey keeps
            // both paths on the same plain key.
            @Override
            protected String disambiguate(ArenaApiAdapter subject, String metadataKey) {
                return toKey(subject, metadataKey);
            }
        };
        // Receives this adapter while the constructor is still running; arena and metadataStore
        // are assigned above, so both are already set when ArenaDataStorage gets the reference.
        this.persistentStorage = new ArenaDataStorage(this);
    }

    @Override
    public String getName() {
        return arena.getName();
    }

    @Override
    public String getRealName() {
        // No separate real name is kept, so this always equals getName.
        return getName();
    }

    @Override
    public boolean setName(String name) {
        Validate.notNull(name, "name");

        // The boolean comes from the arena's rename; the adapter adds only the null check.
        return arena.rename(name);
    }

    @Override
    public String getDisplayName() {
        return arena.getDisplayName();
    }

    @Override
    public boolean isLocal() {
        // The wrapped arena runs on this server, so the remote view of it is always local.
        return true;
    }
    @Override

    public @Nullable Arena getLocal() {
        return this;
    }

    @Override
    public RemoteServer getRemoteServer() {
        // The server is fetched from the remote API on every call instead of being stored in the
        // adapter.
        return BedwarsAPI.getRemoteAPI().getLocalServer();
    }

    @Override
    public boolean isCustomNameEnabled() {
        return arena.isCustomNameEnabled();
    }

    @Override
    public void setCustomNameEnabled(boolean enabled) {
        arena.setCustomNameEnabled(enabled);
    }

    @Override
    public String getCustomName() {
        return arena.getCustomName();
    }

    @Override
    public void setCustomName(String name) {
        Validate.notNull(name, "customName");

        arena.setCustomName(name);
    }

    @Override
    public ArenaStatus getStatus() {
        return arena.getStatus();
    }

    @Override
    public void setStatus(ArenaStatus status) {
        Validate.notNull(status, "status");

        arena.setStatus(status);
    }

    @Override
    public RegenerationType getRegenerationType() {
        return arena.getRegenerationType();
    }

    @Override
    public Collection<RemotePlayer> getRemotePlayers() {
        // Wraps every current player in a new LocalRemotePlayer and returns a snapshot list.
        return arena.players.keySet().stream()
                .map(LocalRemotePlayer::new)
                .collect(Collectors.toList());
    }

    @Override
    public int getPlayersCount() {
        // Counts only entries of the players map; spectators are counted separately by
        // getSpectatorsCount.
        return arena.players.size();
    }

    @Override
    public void setRegenerationType(RegenerationType type) {
        Validate.notNull(type, "regenerationType");

        arena.setRegenerationType(type);
    }

    @Override
    public double getApproxRegenerationTime() {
        return arena.getApproxRegenerationTime();
    }

    @Override
    public Set<Team> getEnabledTeams() {
        return arena.getTeamData().getEnabledTeams();
    }

    @Override
    public boolean setTeamEnabled(Team team, boolean allowEnabled) {
        Validate.notNull(team, "team");

        // Teams can be switched on or off only while the arena is STOPPED; in any other status
        // this returns false without touching the team data.
        if (this.arena.getStatus() != ArenaStatus.STOPPED)
            return false;

        return this.arena.getTeamData().setTeamEnabled(team, allowEnabled);
    }

    @Override
    public boolean isTeamEnabled(Team team) {
        Validate.notNull(team, "team");

        return this.arena.getTeamData().isTeamEnabled(team);
    }

    @Nullable
    @Override
    public XYZD getBedLocation(Team team) {
        Validate.notNull(team, "team");

        return this.arena.getTeamData().getBedLocation(team);
    }

    @Override
    public Block[] getBedParts(Team team) {
        Validate.notNull(team, "team");

        return this.arena.getTeamData().getBedBlocks(team);
    }

    @Override
    public boolean setBedLocation(Team team, @Nullable XYZD loc) {
        Validate.notNull(team, "team");

        // A copy of the location is stored, so later changes to the caller's XYZD do not move the
        // bed; a null location is passed on as null.
        return this.arena.getTeamData().setBedLocation(loc != null ? new XYZD(loc) : null, team);
    }

    @Override
    public boolean isBedDestroyed(Team team) {
        Validate.notNull(team, "team");

        return this.arena.getTeamData().isBedDestroyed(team);
    }

    @Nullable
    @Override
    public Instant getBedDestructionTime(Team team) {
        Validate.notNull(team, "team");

        return this.arena.getTeamData().getBedDestructionTime(team);
    }

    @Nullable
    @Override
    public HologramEntity getBedHologram(Team team) {
        Validate.notNull(team, "team");

        return this.arena.getTeamData().getBedHologram(team);
    }

    @Nullable
    @Override
    public XYZYP getTeamSpawn(Team team) {
        Validate.notNull(team, "team");

        return this.arena.getTeamData().getTeamSpawn(team);
    }

    @Override
    public boolean setTeamSpawn(Team team, @Nullable XYZYP loc) {
        Validate.notNull(team, "team");

        // Copies the spawn for the same reason as setBedLocation; a null location is passed on
        // unchanged.
        return this.arena.getTeamData().setTeamSpawn(loc != null ? new XYZYP(loc) : null, team);
    }

    @Nullable
    @Override
    public UpgradeState getUpgradeState(Team team) {
        Validate.notNull(team, "team");

        // Upgrade state is handed out only while the match runs or sits in the end lobby; in every
        // other status the result is null and the team data is not consulted.
        if (this.getStatus() != ArenaStatus.RUNNING
            && this.getStatus() != ArenaStatus.END_LOBBY)
            return null;
        else
            return this.arena.getTeamData().getTeamSettings(team);
    }

    @Override
    public List<PotionEffect> getTeamPermanentEffects(Team team) {
        Validate.notNull(team, "team");

        return this.arena.getTeamData().getInactivePotionEffects(team);
    }

    @Override
    public List<PotionEffect> getTeamBaseOnlyEffects(Team team) {
        Validate.notNull(team, "team");

        return this.arena.getTeamData().getActivePotionEffects(team);
    }

    @Override
    public void addTeamEffect(Team team, boolean continuous, PotionEffectType type, int amplifier) {
        Validate.notNull(team, "team");

        this.arena.getTeamData().setTeamPotionEffect(team, continuous, type, amplifier);
    }

    @Override
    public boolean removeTeamEffect(Team team, PotionEffectType type) {
        Validate.notNull(team, "team");
        Validate.notNull(type, "potionEffectType");

        return this.arena.getTeamData().removeTeamPotionEffect(team, type);
    }

    @Override
    public List<TeamEnchantment> getTeamEnchantments(Team team) {
        Validate.notNull(team, "team");

        List<TeamEnchantment> list = this.arena.getTeamData().getTeamEnchantments(team);

        // A null list from the team data means the team has no enchantments, so callers get an
        // empty list instead of null.
        if (list == null)
            return Collections.emptyList();

        // The wrapper is a read-only view of the team data's list, so enchantments added later
        // through addTeamEnchantment show up in a list returned earlier.
        return Collections.unmodifiableList(list);
    }

    @Override
    public void addTeamEnchantment(Team team, TeamEnchantment teamEnchantment) {
        Validate.notNull(team, "team");
        Validate.notNull(teamEnchantment, "teamEnchantment");

        this.arena.getTeamData().addTeamEnchantment(team, teamEnchantment);
    }

    @Override
    public boolean removeTeamEnchantment(Team team, TeamEnchantment teamEnchantment) {
        Validate.notNull(team, "team");
        Validate.notNull(teamEnchantment, "teamEnchantment");

        return this.arena.getTeamData().removeTeamEnchantment(team, teamEnchantment);
    }

    @Override
    public void placeBed(Team team) {
        Validate.notNull(team, "team");

        // Teams that are not enabled are skipped without any signal, unlike placeBedBlocks, which
        // neither checks this nor changes the destroyed flag.
        if (!this.arena.getTeamData().getEnabledTeams().contains(team))
            return;

        // The blocks are placed first and only then is the bed marked as not destroyed, so the
        // flag and the blocks agree once the call returns.
        this.arena.getTeamData().placeBedBlocks(team);
        this.arena.getTeamData().setBedDestroyed(team, false);
    }

    @Override
    public void destroyBed(Team team) {
        Validate.notNull(team, "team");

        // Like placeBed, this does nothing for a team that is not enabled.
        if (!this.arena.getTeamData().getEnabledTeams().contains(team))
            return;

        // The blocks are removed and the bed is then flagged destroyed; destroyBedBlocks below
        // only removes the blocks and leaves the flag as it is.
        this.arena.getTeamData().destroyBedBlocks(team);
        this.arena.getTeamData().setBedDestroyed(team, true);
    }

    @Override
    public void placeBedBlocks(Team team) {
        Validate.notNull(team, "team");

        // Only the blocks change here; isBedDestroyed still reports whatever the team data held
        // before.
        this.arena.getTeamData().placeBedBlocks(team);
    }

    @Override
    public void destroyBedBlocks(Team team) {
        Validate.notNull(team, "team");

        this.arena.getTeamData().destroyBedBlocks(team);
    }

    @Override
    public String[] getAuthors() {
        // Builds a new array on each call, so callers may change it without affecting the arena's
        // author list.
        return arena.getAuthorList().stream()
                .toArray(String[]::new);
    }

    @Override
    public String getDisplayedAuthors(CommandSender sender) {
        return this.arena.getDisplayedAuthors(sender);
    }

    @Override
    public String getDisplayedAuthors() {
        // Passes no sender, leaving it to the arena how the authors are worded when no sender is
        // known.
        return this.getDisplayedAuthors(null);
    }

    @Override
    public void addAuthor(String name) {
        Validate.notNull(name, "author");

        this.arena.addAuthor(name);
    }

    @Override
    public void addAuthors(Collection<String> names) {
        Validate.notNull(names, "authors");

        this.arena.addAuthors(names);
    }

    @Override
    public boolean removeAuthor(String name) {
        Validate.notNull(name, "author");

        return this.arena.removeAuthor(name);
    }

    @Override
    public int removeAllAuthors() {
        // The count is taken before clearing, because the list is empty afterwards; with three
        // authors the method clears them and returns 3.
        final int authorsCount = this.arena.getAuthorList().size();

        this.arena.clearAuthors();

        return authorsCount;
    }

    @Override
    public int getMaxPlayers() {
        return this.arena.getMaxPlayers();
    }

    @Override
    public int getMinPlayers() {
        return this.arena.getMinPlayers();
    }

    @Override
    public void setMinPlayers(int minPlayers) {
        // The value is passed on with no range check in the adapter.
        this.arena.setMinPlayers(minPlayers);
    }

    @Override
    public int getPlayersPerTeam() {
        return this.arena.getPlayersPerTeam();
    }

    @Override
    public void setPlayersPerTeam(int playersPerTeam) {
        this.arena.setPlayersPerTeam(playersPerTeam);
    }

    @Override
    public World getGameWorld() {
        // null while no world with that name is loaded
        if (Bukkit.getWorld(this.arena.worldName) == null)
            return null;

        // The world can be taken from the arena only after the name check above has found it
        // loaded.
        return this.arena.getWorld();
    }

    @Override
    public String getGameWorldName() {
        return this.arena.worldName;
    }

    @Override
    public void setGameWorldName(@Nullable String name) {
        this.arena.setGameWorldName(name);
    }

    @Nullable
    @Override
    public XYZ getMinRegionCorner() {
        // An all-zero XYZ marks a region that was never set. Only when both corners equal it is
        // there no region; a min corner at 0,0,0 with a max corner elsewhere still counts as a
        // region.
        final XYZ defaultPos = new de.ralvoria.bedwars.tools.location.XYZ();

        if (this.arena.getMinCorner().equals(defaultPos) && this.arena.getMaxCorner().equals(defaultPos))
            return null;

        return this.arena.getMinCorner();
    }

    @Nullable
    @Override
    public XYZ getMaxRegionCorner() {
        final XYZ defaultPos = new de.ralvoria.bedwars.tools.location.XYZ();

        // Same unset test as getMinRegionCorner, so both getters return null together or neither
        // does.
        if (this.arena.getMinCorner().equals(defaultPos) && this.arena.getMaxCorner().equals(defaultPos))
            return null;

        return this.arena.getMaxCorner();
    }

    @Override
    public void setRegionCorners(XYZ min, XYZ max) {
        Validate.notNull(min, "pos1");
        Validate.notNull(max, "pos2");

        final XYZ defaultPos = new de.ralvoria.bedwars.tools.location.XYZ();

        // The all-zero pair is the marker for an unset region, so it cannot also be stored as a
        // real one; a single zero corner is accepted.
        if (min.equals(defaultPos) && max.equals(defaultPos))
            throw new IllegalArgumentException("At least one coordinate of all points may not be 0 due to technical limitations");

        // Each axis is sorted on its own, so the corners may be passed in any order. For example
        // min (10,5,-3) and max (2,70,4) are stored as min (2,5,-3) and max (10,70,4).
        this.arena.setMinCorner(new de.ralvoria.bedwars.tools.location.XYZ(
                Math.min(min.getBlockX(), max.getBlockX()),
                Math.min(min.getBlockY(), max.getBlockY()),
                Math.min(min.getBlockZ(), max.getBlockZ())));
        this.arena.setMaxCorner(new de.ralvoria.bedwars.tools.location.XYZ(
                Math.max(min.getBlockX(), max.getBlockX()),
                Math.max(min.getBlockY(), max.getBlockY()),
                Math.max(min.getBlockZ(), max.getBlockZ())));
    }

    @Override
    public void unsetRegionCorners() {
        final XYZ defaultPos = new de.ralvoria.bedwars.tools.location.XYZ();

        // Writing the all-zero marker to both corners is what makes the region getters return null
        // afterwards.
        this.arena.setMinCorner(defaultPos);
        this.arena.setMaxCorner(defaultPos);
    }

    @Override
    public void setGameWorld(@Nullable World world) {
        this.arena.setWorld(world);
    }

    @Override
    public Location getLobbyLocation() {
        // Without a lobby there is no location to convert, so the method returns null.
        if (!this.arena.hasLobby())
            return null;

        return this.arena.getLobbyLocation().toLocation();
    }

    @Override
    public void setLobbyLocation(@Nullable Location location) {
        this.arena.setLobbyLocation(location);
    }

    @Override
    public ItemStack getIcon() {
        return this.arena.getIcon();
    }

    @Override
    public int getSpectatorsCount() {
        // Counts the arena's spectating players, which are kept apart from the players map.
        return this.arena.getSpectatingPlayers().size();
    }

    @Override
    public void addPlayer(AddRemotePlayerInfo player, @Nullable Consumer<RemotePlayerAddResult> callback) {
        // The add is asynchronous through RemoteAPI; its result arrives only through the callback,
        // which may be null.
        RemoteAPI.get().addPlayerToArena(player, this, callback);
    }

    @Override
    public void addSpectator(RemotePlayer player, SpectateReason spectateReason, boolean silent, @Nullable Consumer<RemoteSpectatorAddResult> callback) {
        RemoteAPI.get().addSpectatorToArena(player, this, spectateReason, silent, callback);
    }

    @Override
    public void teleportHere(RemotePlayer player, boolean silent, @Nullable Consumer<Boolean> callback) {
        RemoteAPI.get().teleportPlayerToArena(player, this, silent, callback);
    }

    @Override
    public void setIcon(ItemStack icon) {
        Validate.notNull(icon, "icon");

        // A clone is stored, so later changes to the caller's ItemStack do not alter the arena's
        // icon.
        this.arena.setIcon(icon.clone());
    }

    @Override
    public Collection<Spawner> getSpawners() {
        // Read-only view of the arena's spawner collection; spawners added later through
        // addSpawner appear in it.
        return Collections.unmodifiableCollection(this.arena.getSpawners());
    }

    @Override
    public Spawner addSpawner(XYZ location, DropType type) {
        Validate.notNull(location, "location");
        Validate.notNull(type, "dropType");

        // The drop type is cast to Spawner2, so any other DropType implementation throws
        // ClassCastException here.
        final DropSpawner spawner = DropSpawner.create((Spawner2) type, arena, location);

        // The new spawner is registered with the arena before it is returned, and the caller
        // receives that same object.
        this.arena.addSpawner(spawner);
        return spawner;
    }

    @Override
    public Spawner[] getSpawnersAtLocation(XYZ location) {
        Validate.notNull(location, "location");

        return this.arena.getSpawnersAt(location);
    }

    @Override
    public Spawner[] getSpawnersAtLocation(Location location) {
        Validate.notNull(location, "location");

        return this.arena.getSpawnersAtLocation(location);
    }

    @Override
    public AddPlayerIssue addPlayer(Player player, Team team, AddPlayerCause cause) {
        Validate.notNull(player, "player");
        Validate.notNull(cause, "cause");

        return arena.addPlayer(player, team, cause);
    }

    @Nullable
    @Override
    public RejoinPlayerIssue rejoinPlayer(Player player) {
        Validate.notNull(player, "player");

        // The one-argument form is the same as passing a null memory to the two-argument form.
        return arena.rejoinPlayer(player, null);
    }

    @Nullable
    @Override
    public RejoinPlayerIssue rejoinPlayer(Player player, @Nullable QuitPlayerMemory memory) {
        Validate.notNull(player, "player");

        return arena.rejoinPlayer(player, memory);
    }

    @Override
    public boolean kickPlayer(Player player, KickReason reason) {
        Validate.notNull(player, "player");
        Validate.notNull(reason, "reason");

        return arena.kickPlayer(player, reason);
    }

    @Override
    public Collection<Player> getPlayers() {
        // A read-only view over the keys of the players map, so it follows joins and leaves after
        // it is returned.
        return Collections.unmodifiableCollection(arena.players.keySet());
    }

    @Override
    public Collection<QuitPlayerMemory> getQuitPlayerMemories() {
        return Collections.unmodifiableCollection(arena.quitPlayerMemories.values());
    }

    @Nullable
    @Override
    public QuitPlayerMemory getQuitPlayerMemory(UUID playerUUID) {
        Validate.notNull(playerUUID, "playerUUID");

        // Yields null when no memory is stored for the UUID.
        return arena.quitPlayerMemories.get(playerUUID);
    }

    @Override
    public Spectator addSpectator(Player player, SpectateReason reason) {
        Validate.notNull(player, "player");
        Validate.notNull(reason, "reason");

        return SpectatorManager.spectate(player, arena, reason);
    }

    @Override
    public Spectator getSpectateData(Player player) {
        Validate.notNull(player, "player");

        // The session is looked up across all arenas; it is returned only when its arena is this
        // very adapter object (an identity check), so a player who spectates a different arena
        // gets null.
        final PlayerSession spectator = SpectatorManager.getSpectator(player);

        return spectator != null && spectator.getArena() == this ? spectator : null;
    }

    @Override
    public Collection<Player> getSpectators() {
        return Collections.unmodifiableCollection(arena.getSpectatingPlayers());
    }

    @Override
    public Collection<Spectator> getEverySpectatorData() {
        // Collects the sessions whose arena is this same adapter object into a new list; the map
        // step only widens the element type to Spectator.
        return SpectatorManager.getAll().stream()
                .filter(data -> data.getArena() == this)
                .<Spectator>map(data -> data)
                .collect(Collectors.toList());
    }

    @Override
    public void broadcast(String message) {
        arena.broadcast(message);
    }

    @Override
    public void broadcast(Message message) {
        // The message is cast to MessageBuilder, so any other Message implementation throws
        // ClassCastException here.
        arena.broadcastMessage((MessageBuilder) message);
    }

    @Override
    public boolean isInside(Location location) {
        return arena.isInside(location);
    }

    @Override
    public boolean isInside(XYZ location) {
        return this.arena.isInside(location);
    }

    @Override
    public @Nullable Instant getRoundStartTime() {
        return this.arena.getRoundStartTime();
    }

    @Override
    public @Nullable Instant getRoundStopTime() {
        return this.arena.getRoundStopTime();
    }

    @Override
    public @Nullable Duration getRunningTime() {
        // Before a round has started there is no start time, and the result is null.
        final Instant start = this.getRoundStartTime();

        if (start == null)
            return null;

        // While the round runs, time counts up to now; otherwise it is the span between start and
        // stop. A start at second 100 and a stop at second 850 give 750 seconds.
        if (this.getStatus() == ArenaStatus.RUNNING)
            return Duration.between(start, Instant.now());

        return Duration.between(start, this.getRoundStopTime());
    }

    @Override
    public boolean remove() {
        // Removes the arena with a null argument; the adapter passes nothing else.
        return this.arena.remove(null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getNative() {
        // The caller chooses T; the cast is not checked here, so a T other than the arena's own
        // type fails with ClassCastException where the caller uses the result.
        return (T) this.arena;
    }

    @Override
    public void broadcastCustomPropertyChange() {
        // Two separate notices go out for one custom change: a property change event for listeners
        // and a change notification from the arena, both tagged API_CUSTOM.
        this.arena.broadcastPropertyChange(ArenaPropertyChangeEvent.Property.API_CUSTOM);
        this.arena.notifyChange(ArenaEvent.ArenaChangeType.API_CUSTOM);
    }

    @Override
    public RemoteArena asRemote() {
        return this;
    }

    @Override
    public List<MetadataValue> getMetadata(String metadataKey) {
        // Reads from this adapter's own store using the plain key.
        return this.metadataStore.getMetadata(this, metadataKey);
    }

    public boolean hasMetadata(String metadataKey) {
        return this.metadataStore.hasMetadata(this, metadataKey);
    }

    public void removeMetadata(String metadataKey, Plugin owningPlugin) {
        this.metadataStore.removeMetadata(this, metadataKey, owningPlugin);
    }

    public void setMetadata(String metadataKey, MetadataValue value) {
        this.metadataStore.setMetadata(this, metadataKey, value);
    }

    @Override
    public void updateScoreboard() {
        // Which update cause is sent depends on whether the active scoreboard is the default one:
        // the default gets PAPI_PLACEHOLDERS, any other gets COMPLETE_REFRESH.
        if (ServiceRegistry.activeScoreboard == ServiceRegistry.defaultScoreboard)
            this.arena.updateScoreboard(ScoreboardUpdateCause.PAPI_PLACEHOLDERS, null);
        else
            this.arena.updateScoreboard(ScoreboardUpdateCause.COMPLETE_REFRESH, null);
    }

    @Override
    public double getLobbyTimeRemaining() {
        // Returns -1 outside lobby states or when no lobby timer exists, so a negative value means
        // no countdown.
        if (!this.arena.getStatus().isLobby() || this.arena.lobbyTimer == null)
            return -1;

        return this.arena.lobbyTimer.getValue();
    }

    @Override
    public boolean setLobbyTimeRemaining(double timeSeconds, boolean end) {
        // Returns false, and changes nothing, in the same cases where getLobbyTimeRemaining
        // returns -1.
        if (!this.arena.getStatus().isLobby() || this.arena.lobbyTimer == null)
            return false;

        // With end the new time holds at once, otherwise the shown time slides to it over one
        // second. The seconds skipped this way are not announced.
        this.arena.lobbyTimer.setValueAnimated(timeSeconds, end);
        // The ticker's value is the time cut to whole seconds, so 12.7 becomes 12.
        this.arena.getTicker().lastTimeLeft = (int) timeSeconds;

        return true;
    }

    @Override
    public int getIngameTimeRemaining() {
        // Returns -1 whenever the timer does not tick, which covers both a non-running arena and a
        // timer switched off in the config.
        if (!this.isIngameTimerTicking())
            return -1;

        return this.arena.ingameTimeRemaining;
    }

    @Override
    public void setIngameTimeRemaining(int timeSeconds) {
        // Ignored when the timer does not tick; otherwise any int is stored with no bound check.
        if (!this.isIngameTimerTicking())
            return;

         this.arena.ingameTimeRemaining = timeSeconds;
    }

    @Override
    public boolean isIngameTimerTicking() {
        // Both the arena status and the global config flag must allow it, so a running arena with
        // the timer off reports false.
        return this.arena.getStatus() == ArenaStatus.RUNNING && Config2.timer_enabled;
    }

    @Nullable
    @Override
    public Team getPlayerTeam(Player player) {
        Validate.notNull(player, "player");

        return this.arena.getPlayerTeam(player);
    }

    @Override
    public void setPlayerTeam(Player player, @Nullable Team team) {
        Validate.notNull(player, "player");

        this.arena.setPlayerTeam(player, team);
    }

    @Override
    public boolean moveToTeamDuringLobby(Player player, Team team) {
        Validate.notNull(player, "player");
        Validate.notNull(team, "team");

        return this.arena.moveToTeamDuringLobby(player, team);
    }

    @Override
    public void teleportHere(Player player, boolean silent) {
        Validate.notNull(player, "player");

        this.arena.teleportHere(player, silent);
    }

    @Override
    public void teleport(Player player, Location target) {
        Validate.notNull(player, "player");
        Validate.notNull(target, "target");

        this.arena.teleport(player, target);
    }

    @Override
    public List<Player> getPlayersInTeam(@Nullable Team team) {
        // The team may be null and is passed on as is; the result is a read-only wrapper around
        // the arena's list.
        return Collections.unmodifiableList(this.arena.getPlayersInTeam(team));
    }

    @Override
    public ArenaBedBreakEvent destroyBedNaturally(BedDestructionInfo destructionInfo) {
        Validate.notNull(destructionInfo, "info");

        // Returns null without breaking anything when the target team has no bed location.
        final XYZD bedLoc = this.arena.getTeamData().getBedLocation(destructionInfo.getTargetTeam());

        if (bedLoc == null)
            return null;

        final World world = this.arena.getWorld();

        // The bed location is only a coordinate, so a world is needed to make it a Location; if
        // the world is not loaded the result is null.
        if (world == null)
            return null;

        // The arena does the breaking and returns the event it produced; the adapter only supplies
        // the location and the true flag.
        return this.arena.destroyBed(destructionInfo, bedLoc.toLocation(world), true);
    }

    @Override
    public void setBlockPlayerPlaced(Block block, boolean alreadyRegenerated) {
        Validate.notNull(block, "block");

        // A true argument adds the block to the arena's set of player-placed blocks and false
        // removes it from that set.
        if (alreadyRegenerated)
            this.arena.addPlayerPlacedBlock(block);
        else
            this.arena.removePlayerPlacedBlock(block);
    }

    @Override
    public boolean isBlockPlayerPlaced(Block block) {
        Validate.notNull(block, "block");

        return this.arena.isPlayerPlacedBlock(block);
    }

    @Override
    public boolean canPlaceBlockAt(Location loc, @Nullable Material mat) {
        Validate.notNull(loc, "loc");

        // The material test runs first; a null material skips it and only the location is checked.
        if (mat != null && !BukkitLookup.canPlaceBlock(mat, MaterialUtil.toItemMaterial(mat)))
            return false;

        // The arena is found by location across all arenas and must be the same Arena2 as this one
        // by identity; a location in another arena or outside every arena gives false.
        final Arena2 arena = ServiceRegistry.arenaManager.getArenaAt(loc);

        // no arena
        // or the arena is not the same
        if (arena == null || arena != this.arena)
            return false;

        // Finally the arena's own placement rule decides, called with true.
        return !arena.isBlockPlacementDenied(loc, true);
    }

    @Override
    public Collection<ItemStack> getItemsGivenOnSpawn(Player player, Team team, boolean includeKitProducts, boolean includeTeamSpawningShopProducts) {
        Validate.notNull(player, "player");
        Validate.notNull(team, "team");

        // Each entry is either a ready item (left side, a Pair whose key is the ItemStack) or a
        // shop product (right side) that still has to be turned into items.
        final List<? extends Either<?, ?>> entries = arena.collectSpawnItems(player, team, includeKitProducts, includeTeamSpawningShopProducts);
        // Sized to the entry count, although products can add more than one item each.
        final List<ItemStack> items = new ArrayList<>(entries.size());

        for (Either<?, ?> entry : entries) {
            if (entry.hasLeft())
                items.add((ItemStack) ((Pair<?, ?>) entry.left()).getKey());
            else {
                final ShopProduct product = (ShopProduct) entry.right();
                // Each product is asked for the items it gives at amount 1, and all of them are
                // kept in entry order. A kit sword as a left entry plus a product that gives two
                // blocks yields a list of three items.
                final ItemStack[] producedItems = product.getGivingItems(player, team, this, 1);

                items.addAll(Arrays.asList(producedItems));
            }
        }

        return items;
    }

    @Override
    public ItemStack formatItemStack(ItemStack itemStack, @Nullable Player playerToShowColors, Team team) {
        Validate.notNull(itemStack, "itemStack");
        Validate.notNull(team, "team");

        return arena.formatItemStack(itemStack, playerToShowColors, team);
    }

    @Override
    public boolean canPlayerBypassTrap(Player player) {
        Validate.notNull(player, "player");

        return arena.canPlayerBypassTrap(player);
    }

    @Override
    public boolean isPlayerTrapBypassKeepOnDeath(Player player) {
        Validate.notNull(player, "player");

        return arena.isPlayerTrapBypassKeepOnDeath(player);
    }

    @Override
    public void removePlayerTrapBypass(Player player) {
        Validate.notNull(player, "player");

        arena.removePlayerTrapBypass(player);
    }

    @Override
    public void addPlayerTrapBypass(Player player, boolean keepOnDeath) {
        Validate.notNull(player, "player");

        arena.addPlayerTrapBypass(player, keepOnDeath);
    }

    @Override
    public boolean isRegenerationBlocksSavingProcessRunning() {
        // Reads the arena's flag directly, so it reports whether a saving operation is running
        // right now.
        return arena.savingRegenerationBlocks;
    }

    @Override
    public void runRegenerationBlocksSavingProcess(@Nullable Consumer<Boolean> callback) {
        // The operation runs even when the callback is null; it is built per call and started at
        // once.
        SaveBlocksOperation.builder()
                .arena(this.arena)
                .callback(op -> {
                    // The callback gets true only for a SUCCESS result, so every other result
                    // reads as false.
                    if (callback != null)
                        callback.accept(op.getResult() == SaveBlocksOperation.Result.SUCCESS);
                })
                .build()
                .run();
    }

    @Override
    public Set<ArenaIssuesCheckEvent.Issue> getDefaultIssues(@Nullable CommandSender sender) {
        // The default issues come from the arena's own check, while getIssues below uses
        // collectIssues; the two may differ.
        return this.arena.getIssues(sender);
    }

    @Override
    public Set<ArenaIssuesCheckEvent.Issue> getIssues(@Nullable CommandSender sender) {
        return this.arena.collectIssues(sender);
    }

    @Override
    public Set<ArenaIssuesCheckEvent.Issue> getIssues() {
        // Same as calling getIssues with no sender.
        return this.getIssues(null);
    }

    @Override
    public int getBuyGroupLevel(Player player, BuyGroup buyGroup) {
        Validate.notNull(player, "player");
        Validate.notNull(buyGroup, "group");

        // Players without any stored level map are at each group's lowest level.
        final Map<?, Integer> levels = this.arena.buyGroupLevels.get(player);

        if (levels == null)
            return buyGroup.getLowestLevel();

        final Integer level = levels.get(buyGroup);

        // A map that has no entry for this group also falls back to the lowest level. A group with
        // levels 1 to 3 and no stored entry reports 1.
        return level != null ? level : buyGroup.getLowestLevel();
    }

    @Override
    public void setBuyGroupLevel(Player player, BuyGroup buyGroup, int level) {
        Validate.notNull(player, "player");
        Validate.notNull(buyGroup, "group");

        // Levels are changed only while the arena is RUNNING; in any other status the call does
        // nothing.
        if (this.arena.getStatus() != ArenaStatus.RUNNING)
            return;

        // A player with no earlier level was at the group's lowest level, as getBuyGroupLevel
        // reports.
        final int previousLevel = getBuyGroupLevel(player, buyGroup);

        // The map is created for the player if needed, and the group is cast to BuyGroupImpl, so
        // other BuyGroup implementations throw ClassCastException.
        arena.getOrCreateBuyGroupLevels(player).put((BuyGroupImpl) buyGroup, level);

        // Shop items are swapped only when the level differs from the previous one; an unchanged
        // level leaves the player's shop items as they are.
        if (level != previousLevel) {
            // The player's current shop item set is changed in place.
            final Set<ShopItem2> items = arena.playerShopItems.get(player);

            // Items of every level of the group are removed first, so only the new level's items
            // remain. Going from level 1 to 2 in a three-level group removes the items of levels
            // 1, 2 and 3, then adds those of level 2.
            for (Integer loopLevel : buyGroup.getLevels())
                items.removeAll(buyGroup.getItems(loopLevel));

            for (ShopItem shopItem : buyGroup.getItems(level))
                items.add((ShopItem2) shopItem);
        }
    }

    @Override
    public @Nullable XYZYP getSpectatorSpawn() {
        // Returns a copy, so callers cannot move the stored spawn by changing the returned object.
        return this.arena.getSpectatorSpawn() != null
            ? new XYZYP(this.arena.getSpectatorSpawn())
            : null;
    }

    @Override
    public void setSpectatorSpawn(@Nullable XYZYP spectatorSpawn) {
        // Stores a copy of the given spawn, or null to clear it.
        this.arena.setSpectatorSpawn(spectatorSpawn != null ? new XYZYP(spectatorSpawn) : null);
    }

    @Override
    public @Nullable Inventory getTeamPrivateInventory(Team team) {
        Validate.notNull(team, "team");

        // The team chest is handed out only while the match runs and only for an enabled team;
        // every other case yields null.
        if (this.arena.getStatus() == ArenaStatus.RUNNING
            && this.arena.getTeamData().getEnabledTeams().contains(team))
            return this.arena.getTeamData().getTeamChest(team);
        else
            return null;
    }

    @Override
    public boolean endMatch(@Nullable Team winner) {
        return this.arena.endMatch(winner);
    }

    @Override
    public boolean exists() {
        // True while the arena manager still lists this exact Arena2, so a removed arena reports
        // false even though the adapter still holds it.
        return ServiceRegistry.arenaManager.getAll().contains(this.arena);
    }

    @Override
    public void applyPlayerClimate(Player player) {
        Validate.notNull(player, "player");

        this.arena.applyClimate(player, true);
    }

    @Override
    public boolean isCloned() {
        // An arena counts as cloned exactly when it has a clone parent.
        return this.arena.cloneParent != null;
    }

    @Override
    public @Nullable Arena getCloneParent() {
        // The parent is returned through its own API adapter, not as the internal arena.
        return this.isCloned()
            ? this.arena.cloneParent.getApiArena()
            : null;
    }

    @Override
    public Arena[] getClones() {
        // Each clone is mapped to its API adapter, and a new array is built on each call.
        return this.arena.clones.stream()
                .map(Arena2::getApiArena)
                .toArray(Arena[]::new);
    }

    @Override
    public void saveNow() {
        // Saves synchronously; saveAsync below passes true for the same save done asynchronously.
        ArenaStorage2.saveArena(this.arena, false);
    }

    @Override
    public void saveAsync() {
        ArenaStorage2.saveArena(this.arena, true);
    }

    @Override
    public void setResetPlayerTimeOnQuit(boolean resetPlayerTimeOnQuit) {
        // Written straight to the arena's field; the getters below read the same fields.
        this.arena.resetPlayerTimeOnQuit = resetPlayerTimeOnQuit;
    }

    @Override
    public void setResetPlayerWeatherOnQuit(boolean resetPlayerWeatherOnQuit) {
        this.arena.resetPlayerWeatherOnQuit = resetPlayerWeatherOnQuit;
    }

    @Override
    public boolean isResetPlayerTimeOnQuit() {
        return this.arena.resetPlayerTimeOnQuit;
    }

    @Override
    public boolean isResetPlayerWeatherOnQuit() {
        return this.arena.resetPlayerWeatherOnQuit;
    }

    @Nullable
    @Override
    public Team getTeamByBaseLocation(Location loc) {
        Validate.notNull(loc, "loc");

        // The location must lie in the arena's world; if that world is not loaded, or the location
        // is in another world, the result is null.
        if (this.arena.getWorld() == null || !this.arena.getWorld().equals(loc.getWorld()))
            return null;

        return this.arena.getTeamByBaseLocation(new XYZ(loc));
    }

    @Nullable
    @Override
    public Team getTeamByBaseLocation(XYZ xyz) {
        Validate.notNull(xyz, "xyz");

        // With no loaded world there are no bases to match, so the result is null.
        if (this.arena.getWorld() == null)
            return null;

        return this.arena.getTeamByBaseLocation(xyz);
    }

    @Override
    public List<Team> getAliveTeams() {
        // The first argument chooses the filter: true asks for teams still alive, false for teams
        // that have players; an empty array ignores no one.
        return this.arena.getTeamsFiltered(true, new Player[0]);
    }

    @Override
    public List<Team> getAliveTeams(Player... ignorePlayers) {
        // Rejects a null array and any null element before the list is passed to the arena.
        Validate.notNullDeep(ignorePlayers, "ignorePlayers");

        return this.arena.getTeamsFiltered(true, ignorePlayers);
    }

    @Override
    public List<Team> getTeamsWithPlayers() {
        return this.arena.getTeamsFiltered(false, new Player[0]);
    }

    @Override
    public List<Team> getTeamsWithPlayers(Player... ignorePlayers) {
        Validate.notNullDeep(ignorePlayers, "ignorePlayers");

        return this.arena.getTeamsFiltered(false, ignorePlayers);
    }

    @Override
    public ArenaPersistentStorage getPersistentStorage() {
        return persistentStorage;
    }

    /**
     * Replaces the storage returned by getPersistentStorage from now on; the ArenaDataStorage
     * created in the constructor is no longer handed out.
     */
    public void setPersistentStorage(ArenaPersistentStorage persistentStorage) {
        this.persistentStorage = persistentStorage;
    }

    @Override
    public void syncProperties(RemoteArenaPropertiesChangeEvent.Property... properties) {
        // Rejects a null array or null entries. The empty check below also protects
        // EnumSet.copyOf, which throws IllegalArgumentException for an empty list; duplicate
        // properties collapse into one set entry.
        Validate.notNullDeep(properties, "properties");

        // Nothing changed, or the arena is gone: there is nothing to tell.
        if (properties.length == 0 || !this.arena.exists())
            return;

        // This server holds the arena, so its remote view of the arena changes at once and its
        // listeners learn of it through the same event as for arenas of other servers.
        Bukkit.getPluginManager().callEvent(new RemoteArenaPropertiesChangeEvent(this, EnumSet.copyOf(Arrays.asList(properties))));
    }

    @Override
    public @Nullable ArenaVotingHandler getVoting() {
        // Only arenas that regenerate by voting have a vote in their lobby.
        if (this.arena.getRegenerationType() != RegenerationType.VOTING)
            return null;

        // For voting arenas the handler comes from the arena unchanged.
        return this.arena.getVoting();
    }

    @Override
    public @Nullable Arena getParticipatingVotingPool() {
        // Returns the pool reported by the arena's voting handler as it is.
        return this.arena.getVoting().getVotingPool();
    }
}
