/*
 * Implements the network-wide remote API for a single server, answering every query from this
 * server's own arenas, online players and data stores. Remote arenas are the arena manager's
 * asRemote views. Players are wrapped afresh in LocalRemotePlayer on each lookup, and the one
 * LocalRemoteServer is created with a reference to this object. Teleport, spectate and join
 * requests finish within the call, so their callbacks fire before the method returns;
 * saveAllPlayerData instead hands its callback to the save routines. Reservation and syncing
 * queries answer zero or false, and the hub, broadcast and flush calls do nothing.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.arena.AddPlayerIssue;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.remote.AddRemotePlayerInfo;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.remote.RemotePlayer;
import de.ralvoria.bedwars.api.remote.RemotePlayerAddResult;
import de.ralvoria.bedwars.api.remote.RemoteServer;
import de.ralvoria.bedwars.api.remote.RemoteSpectatorAddResult;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class LocalRemoteAPI implements RemoteAPI {

    /**
     * The only server view; it keeps a reference back to this API so it can answer its own arena
     * and player listings.
     */
    private final LocalRemoteServer localServer = new LocalRemoteServer(this);

    @Override
    public boolean isLocalOnly(){
        return true;
    }

    @Override
    public Plugin getImplementingPlugin(){
        return MBedwars.instance;
    }

    @Override
    public Collection<RemoteArena> getArenas(boolean completeNetwork){
        // Only the full-network listing is answered; a request without completeNetwork returns an
        // empty list rather than the local arenas.
        if(!completeNetwork)
            return Collections.emptyList();

        return ServiceRegistry.arenaManager.getAll().stream()
                .map(a -> a.asRemote())
                .collect(Collectors.toList());
    }

    @Nullable
    @Override
    public RemoteArena getArenaByName(String name){
        Validate.notNull(name, "name");

        return ServiceRegistry.arenaManager.getArenaByName(name);
    }

    @Nullable
    @Override
    public RemoteArena getArenaByExactName(String name){
        Validate.notNull(name, "name");

        return (RemoteArena) BedwarsAPI.getGameAPI().getArenaByExactName(name);
    }

    @Nullable
    @Override
    public RemoteArena getArenaByPlayingPlayer(UUID uuid){
        Validate.notNull(uuid, "uuid");

        // Bukkit.getPlayer only finds online players, so an offline UUID gives null without asking
        // the game API.
        final Player player = Bukkit.getPlayer(uuid);

        return player != null ? (RemoteArena) BedwarsAPI.getGameAPI().getArenaByPlayer(player) : null;
    }

    @Nullable
    @Override
    public RemoteArena getArenaBySpectator(UUID uuid){
        Validate.notNull(uuid, "uuid");

        final Player player = Bukkit.getPlayer(uuid);

        return player != null ? (RemoteArena) BedwarsAPI.getGameAPI().getArenaBySpectator(player) : null;
    }

    @Override
    public Collection<RemotePlayer> getOnlinePlayers(){
        // The raw cast widens the list of LocalRemotePlayer wrappers to the RemotePlayer
        // collection type. Each call builds new wrappers, but they still compare equal by the
        // wrapped player.
        return (Collection) Bukkit.getOnlinePlayers().stream()
                .map(LocalRemotePlayer::new)
                .collect(Collectors.toList());
    }

    @Nullable
    @Override
    public RemotePlayer getOnlinePlayer(UUID uuid){
        Validate.notNull(uuid, "uuid");

        final Player player = Bukkit.getPlayer(uuid);

        return player == null ? null : new LocalRemotePlayer(player);
    }

    @Nullable
    @Override
    public RemotePlayer getOnlinePlayer(OfflinePlayer player){
        Validate.notNull(player, "player");

        // An online Player can be wrapped directly. Any other OfflinePlayer falls back to the UUID
        // lookup, which gives null if that player is offline.
        if(player.isOnline() && player instanceof Player)
            return new LocalRemotePlayer((Player) player);

        return getOnlinePlayer(player.getUniqueId());
    }

    @Nullable
    @Override
    public RemotePlayer getOnlinePlayer(String name){
        Validate.notNull(name, "name");

        final Player player = BukkitLookup.getPlayerByName(name);

        return player == null ? null : new LocalRemotePlayer(player);
    }

    @Override
    public Collection<RemoteServer> getServers(){
        // The local server is the only server this implementation lists.
        return Collections.singletonList(this.localServer);
    }

    @Override
    public RemoteServer getLocalServer(){
        return this.localServer;
    }

    @Override
    public void teleportPlayerToArena(RemotePlayer player, RemoteArena arena, boolean silent, @Nullable Consumer<Boolean> callback){
        Validate.notNull(player, "player");
        Validate.notNull(arena, "arena");

        // A missing callback is replaced by a no-op so that every branch below can report without
        // a null check; the two methods below do the same.
        if(callback == null)
            callback = (success) -> {};

        // check if arena still exists
        if(!arena.exists()){
            // The arena handle can outlive the arena, so removal is reported as failure instead of
            // attempting the teleport.
            callback.accept(false);
            return;
        }

        // teleport
        arena.getLocal().teleportHere(player.asBukkit(), silent);
        // Success is reported as soon as teleportHere returns; no outcome from it is inspected.
        callback.accept(true);
    }

    @Override
    public void addSpectatorToArena(RemotePlayer player, RemoteArena arena, SpectateReason reason, boolean skipStartRunningCheck, @Nullable Consumer<RemoteSpectatorAddResult> callback){
        Validate.notNull(player, "player");
        Validate.notNull(arena, "arena");
        Validate.notNull(reason, "reason");

        if(callback == null)
            callback = (result) -> {};

        // check if arena still exists
        if(!arena.exists()){
            callback.accept(new RemoteSpectatorAddResult(player.getUniqueId(), RemoteSpectatorAddResult.Result.ARENA_NOT_EXISTING_ANYMORE));
            return;
        }

        // check if the game already started
        if(!skipStartRunningCheck && arena.getStatus() != ArenaStatus.RUNNING){
            // When skipStartRunningCheck is set, spectating is attempted in any arena status, for
            // example during the lobby phase.
            callback.accept(new RemoteSpectatorAddResult(player.getUniqueId(), RemoteSpectatorAddResult.Result.ARENA_NOT_RUNNING));
            return;
        }

        // enter spectate mode

        final boolean result = arena.getLocal().addSpectator(player.asBukkit(), reason) != null;

        // addSpectator returns null when the spectate is refused, and that is reported as a
        // cancelled plugin event.
        callback.accept(new RemoteSpectatorAddResult(player.getUniqueId(), result ? RemoteSpectatorAddResult.Result.SUCCESS : RemoteSpectatorAddResult.Result.PLUGIN_EVENT_CANCELLED));
    }

    @Override
    public void addPlayerToArena(AddRemotePlayerInfo info, RemoteArena arena, @Nullable Consumer<RemotePlayerAddResult> callback){
        Validate.notNull(info, "info");
        Validate.notNull(arena, "arena");

        if(callback == null)
            callback = (addResult) -> {};

        // check if arena still exists
        final Arena2 arena2 = (Arena2) arena.getLocal().getNative();

        // Existence is checked through the native arena's own remote view rather than through the
        // handle that was passed in.
        if(!arena2.asRemote().exists()){
            callback.accept(new RemotePlayerAddResult(info, RemotePlayerAddResult.GeneralResult.ARENA_NOT_EXISTING_ANYMORE));
            return;
        }

        // check if the arena has resetted yet
        final boolean spectate;

        // Spectating is chosen only when the game is running and the request allows falling back
        // to it; otherwise the arena must be in its lobby. For example, a running arena without
        // fallback ends with ARENA_NOT_LOBBY.
        if(arena.getStatus() == ArenaStatus.RUNNING && info.isSpectatorFallbackActive()){
            spectate = true;

        }else{
            spectate = false;

            if(arena2.getStatus() != ArenaStatus.LOBBY){
                callback.accept(new RemotePlayerAddResult(info, RemotePlayerAddResult.GeneralResult.ARENA_NOT_LOBBY));
                return;
            }
        }

        // An empty player list still has to pass the existence and status checks before it reports
        // general success.
        if(info.getPlayers().size() == 0){
            callback.accept(new RemotePlayerAddResult(info, RemotePlayerAddResult.GeneralResult.SUCCESS));
            return;
        }

        Team targetTeam = info.getTargetTeam();

        // An explicit target team wins. Otherwise the least-filled enabled team is chosen once for
        // the whole batch, so every player in this call is offered the same team. With team sizes
        // 2, 0 and 1 the empty team is picked; with no enabled teams targetTeam stays null.
        if(info.isAutoAssignTeam() && targetTeam == null) {
            targetTeam =
                    arena.getEnabledTeams().stream()
                            .min(Comparator.comparingInt(t -> arena2.getPlayerManager().getTeamPlayers(t).size()))

                            .orElse(null);
        }


        // add them players bby
        final Map<UUID, Pair<RemotePlayerAddResult.PlayerResult, AddPlayerIssue>> results = new HashMap<>();

        // Each target gets one map entry keyed by UUID, so a player listed twice keeps only the
        // outcome of the later attempt.
        for(RemotePlayer target:info.getPlayers()){
            AddPlayerIssue issue = null;
            RemotePlayerAddResult.PlayerResult result = null;

            // Offline targets are marked PLAYER_OFFLINE and are never kicked or reset.
            if(target.isOnline()){
                // A forced join first pulls the player out of a different arena they play in or
                // spectate; membership in this same arena is left alone. A party-driven switch
                // uses its own kick reasons, and every other cause uses the force-switch reasons.
                if(info.isForcefully()){
                    // remove player/spectator from other arenas they are in
                    Arena2 otherArena = ServiceRegistry.arenaManager.getArenaOfPlayer(target.asBukkit());

                    if(otherArena != null && otherArena != arena.getLocal().getNative()){
                        otherArena.getPlayerManager().kickPlayer(
                                target.asBukkit(),
                                info.getCause() == AddPlayerCause.PARTY_SWITCH_ARENA ? KickReason.PARTY_SWITCH_ARENA : KickReason.FORCE_SWITCH_ARENA
                        );
                    }

                    // Spectator sessions are checked apart from the playing arena, so a player in
                    // either state is removed.
                    PlayerSession otherSpectator = SpectatorManager.getSpectator(target.asBukkit());

                    if(otherSpectator != null && otherSpectator.getArena() != arena.getLocal()){
                        otherSpectator.kick(
                                info.getCause() == AddPlayerCause.PARTY_SWITCH_ARENA ? KickSpectatorReason.FOLLOW_PARTY : KickSpectatorReason.FORCE_SWITCH_ARENA
                        );
                    }
                }

                // In spectate mode only result is set; in join mode only issue is set, and a null
                // issue means the join went through.
                if(spectate)
                    result = arena.getLocal().addSpectator(target.asBukkit(), SpectateReason.ENTER) != null ? RemotePlayerAddResult.PlayerResult.SUCCESS_SPECTATE : RemotePlayerAddResult.PlayerResult.SPECTATE_FAILED;
                else
                    issue = arena2.getPlayerManager().addPlayer(target.asBukkit(), targetTeam, info.getCause());

            }else
                result = RemotePlayerAddResult.PlayerResult.PLAYER_OFFLINE;

            // Join attempts get their result here: a returned issue maps to HAS_ISSUE and null
            // maps to SUCCESS. A forced attempt that did not succeed resets the player, because
            // the steps above may already have kicked them from their previous arena.
            if(result == null)
                result = issue != null ? RemotePlayerAddResult.PlayerResult.HAS_ISSUE : RemotePlayerAddResult.PlayerResult.SUCCESS;

            // reset player if it wasn't a success
            if(target.isOnline() && info.isForcefully() &&
                        result != RemotePlayerAddResult.PlayerResult.SUCCESS &&
                        result != RemotePlayerAddResult.PlayerResult.SUCCESS_SPECTATE)
                BukkitLookup.resetPlayer(target.asBukkit());

            // The issue is stored next to the result and stays null for spectate, offline and
            // successful outcomes.
            results.put(target.getUniqueId(), new Pair<>(result, issue));
        }

        // All per-player outcomes go back in one callback after the loop, however many of them
        // failed.
        callback.accept(new RemotePlayerAddResult(results));
    }

    /**
     * Does nothing in this implementation; LocalRemotePlayer.sendToHub ends up here.
     */
    @Override
    public void sendToHub(RemotePlayer player){ }

    /**
     * Reports false, since this implementation performs no instant syncing of player data.
     */
    @Override
    public boolean isInstantPlayerDataSyncingActive(){
        return false;
    }

    /**
     * Ignored here, while the per-server send in LocalRemoteServer throws instead.
     */
    @Override
    public void broadcastCustomMessage(String channel, byte[] data){ }

    @Override
    public void flushQueuedPlayerData(){ }

    /**
     * Runs the selected saves, possibly at the same time, and calls callback exactly once, when
     * the last of them reports back. For example, stats and properties start the counter at 2. At
     * least one flag must be set, or the callback would never fire.
     */
    @Override
    public void saveAllPlayerData(boolean stats, boolean properties, boolean achievements, Runnable callback){
        Validate.notNull(callback, "callback");

        // One pending slot is counted per selected save, so with all three flags the counter
        // starts at 3.
        final AtomicInteger tasks = new AtomicInteger((stats ? 1 : 0) + (properties ? 1 : 0) + (achievements ? 1 : 0));

        if(tasks.get() == 0)
            throw new IllegalArgumentException("At least one of the three options must be true");

        // Shared completion hook: decrementAndGet is atomic, so even if saves report back on
        // different threads, exactly one sees zero and runs callback.
        final Runnable scb = () -> {
            if(tasks.decrementAndGet() == 0)
                callback.run();
        };

        // The saves are started one after another without waiting for each other. If a save
        // reports back at once, callback can run before this method returns.
        if(stats)
            PlayerStats2.saveDirtyAsync(scb);

        if(properties)
            LeaderboardEntry.saveDirtyAsync(scb);

        if(achievements)
            PlayerAchievements.saveDirtyAsync(scb);
    }

    @Override
    public int getImplementedAPIVersion(){
        // Returns the running API's own version, so the implemented and current versions match.
        return BedwarsAPI.getAPIVersion();
    }

    /**
     * After the argument check the count is always 0.
     */
    @Override
    public int getReservationsCount(Arena arena){
        Validate.notNull(arena, "arena");

        return 0;
    }

    /**
     * Always false once both arguments pass their null checks.
     */
    @Override
    public boolean hasReservation(UUID playerUUID, Arena arena){
        Validate.notNull(playerUUID, "playerUUID");
        Validate.notNull(arena, "arena");

        return false;
    }
}
