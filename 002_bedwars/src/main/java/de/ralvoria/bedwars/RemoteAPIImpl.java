/*
 * Implements the remote arena API for a single server: every arena, player and server it returns
 * is looked up locally through Bukkit, the game API or the plugin's globals. Players are wrapped
 * in a new BukkitRemotePlayer on each lookup. The one LocalRemoteServer instance is shared by
 * getServers and getLocalServer. Operations that take a callback finish before returning and call
 * it once on each path that returns normally, with a no-op used in place of null. Cross-server
 * messaging, data flushing and hub transfer do nothing.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.arena.AddPlayerIssue;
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
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class RemoteAPIImpl implements RemoteAPI {

    /**
     * Created during field initialization with this instance; the LocalRemoteServer constructor
     * only stores the reference, so nothing is read from the half-built object.
     */
    private final LocalRemoteServer localServer = new LocalRemoteServer(this);

    @Override
    public boolean isLocalOnly() {
        return true;
    }

    @Override
    public Plugin getImplementingPlugin() {
        return MBedwars.instance;
    }

    @Override
    public Collection<RemoteArena> getArenas(final boolean withPlayers) {
        if (!withPlayers)
            return Collections.emptyList();

        // Each arena is turned into its own getRemoteArena view, in the order of
        // BedwarsGlobals.arenas.
        return BedwarsGlobals.arenas
                .stream()
                .map(Arena2::getRemoteArena)
                .collect(Collectors.toList());
    }

    @Override
    public @Nullable RemoteArena getArenaByName(final String name) {
        Validate.notNull(name, "name");

        // Throws on a null name; a missing arena yields null, which the cast passes through.
        return (RemoteArena) BedwarsAPI.getGameAPI().getArenaByName(name);
    }

    @Override
    public @Nullable RemoteArena getArenaByExactName(final String name) {
        Validate.notNull(name, "name");

        return (RemoteArena) BedwarsAPI.getGameAPI().getArenaByExactName(name);
    }

    @Override
    public @Nullable RemoteArena getArenaByPlayingPlayer(final UUID uuid) {
        Validate.notNull(uuid, "uuid");

        // Resolves only players currently on this server: an offline UUID gives null without
        // asking the game API.
        final Player player = Bukkit.getPlayer(uuid);
        return player != null ? (RemoteArena) BedwarsAPI.getGameAPI().getArenaByPlayer(player) : null;
    }

    @Override
    public @Nullable RemoteArena getArenaBySpectator(final UUID uuid) {
        Validate.notNull(uuid, "uuid");

        // Same online-only resolution as getArenaByPlayingPlayer, but asks for the arena the
        // player spectates.
        final Player player = Bukkit.getPlayer(uuid);
        return player != null ? (RemoteArena) BedwarsAPI.getGameAPI().getArenaBySpectator(player) : null;
    }

    @Override
    public Collection<RemotePlayer> getOnlinePlayers() {
        // A new wrapper is built for each online player on every call.
        return Bukkit.getOnlinePlayers().stream()
                .map(BukkitRemotePlayer::new)
                .collect(Collectors.toList());
    }

    @Override
    public @Nullable RemotePlayer getOnlinePlayer(final UUID uuid) {
        Validate.notNull(uuid, "uuid");

        final Player player = Bukkit.getPlayer(uuid);
        return player != null ? new BukkitRemotePlayer(player) : null;
    }

    @Override
    public @Nullable RemotePlayer getOnlinePlayer(final OfflinePlayer player) {
        Validate.notNull(player, "player");

        // An online Player is wrapped directly; any other OfflinePlayer is looked up again by
        // UUID, which gives null when nobody with that UUID is online.
        if (player.isOnline() && player instanceof Player)
            return new BukkitRemotePlayer((Player) player);

        return getOnlinePlayer(player.getUniqueId());
    }

    @Override
    public @Nullable RemotePlayer getOnlinePlayer(final String name) {
        Validate.notNull(name, "name");

        // getPlayerExact matches the full name only, so a partial name returns null.
        final Player player = Bukkit.getPlayerExact(name);
        return player != null ? new BukkitRemotePlayer(player) : null;
    }

    @Override
    public Collection<RemoteServer> getServers() {
        return Collections.singletonList(localServer);
    }

    @Override
    public RemoteServer getLocalServer() {
        return localServer;
    }

    @Override
    public void teleportPlayerToArena(final RemotePlayer player,
                                      final RemoteArena arena,
                                      final boolean ignoreArenaStatus,
                                      @Nullable Consumer<Boolean> callback) {
        Validate.notNull(player, "player");
        Validate.notNull(arena, "arena");

        // Replacing a null callback lets every later branch call accept unconditionally.
        if (callback == null)
            callback = success -> {};

        // false is reported only when the arena no longer exists; otherwise true follows once
        // teleportHere has been called.
        if (!arena.exists()) {
            callback.accept(false);
            return;
        }

        arena.getLocal().teleportHere(player.asBukkit(), ignoreArenaStatus);
        callback.accept(true);
    }

    @Override
    public void addSpectatorToArena(final RemotePlayer player,
                                    final RemoteArena arena,
                                    final SpectateReason spectateReason,
                                    final boolean ignoreArenaStatus,
                                    @Nullable Consumer<RemoteSpectatorAddResult> callback) {
        Validate.notNull(player, "player");
        Validate.notNull(arena, "arena");
        Validate.notNull(spectateReason, "reason");

        if (callback == null)
            callback = result -> {};

        // The checks run in a fixed order: existence, then RUNNING status unless ignoreArenaStatus
        // is set, then the actual add. The first failure is reported and nothing else happens.
        if (!arena.exists()) {
            callback.accept(new RemoteSpectatorAddResult(
                    player.getUniqueId(),
                    RemoteSpectatorAddResult.Result.ARENA_NOT_EXISTING_ANYMORE));
            return;
        } else if (!ignoreArenaStatus && arena.getStatus() != ArenaStatus.RUNNING) {
            callback.accept(new RemoteSpectatorAddResult(
                    player.getUniqueId(),
                    RemoteSpectatorAddResult.Result.ARENA_NOT_RUNNING));
            return;
        }

        // A null return from addSpectator is reported as PLUGIN_EVENT_CANCELLED; any non-null
        // result counts as SUCCESS.
        final boolean added = arena.getLocal().addSpectator(player.asBukkit(), spectateReason) != null;

        callback.accept(new RemoteSpectatorAddResult(
                player.getUniqueId(),
                added ? RemoteSpectatorAddResult.Result.SUCCESS : RemoteSpectatorAddResult.Result.PLUGIN_EVENT_CANCELLED));
    }

    @Override
    public void addPlayerToArena(final AddRemotePlayerInfo info,
                                 final RemoteArena toArena,
                                 @Nullable Consumer<RemotePlayerAddResult> callback) {
        Validate.notNull(info, "info");
        Validate.notNull(toArena, "arena");

        if (callback == null)
            callback = result -> {};

        // The native arena is cast to Arena2 for team sizes, status and addPlayer. Any other
        // implementation throws ClassCastException here, before the callback is called.
        final Arena2 arena = (Arena2) toArena.getLocal().getNative();

        if (!arena.getRemoteArena().exists()) {
            callback.accept(new RemotePlayerAddResult(
                    info,
                    RemotePlayerAddResult.GeneralResult.ARENA_NOT_EXISTING_ANYMORE));
            return;
        }

        // a running arena lets the players spectate if the spectator fallback is active,
        // otherwise the arena must be in the lobby
        boolean allowSpectatorFallback = false;

        // Example: a RUNNING arena with the fallback on puts every listed player into spectate
        // mode. RUNNING with the fallback off, or any status other than LOBBY, ends with
        // ARENA_NOT_LOBBY.
        if (toArena.getStatus() == ArenaStatus.RUNNING && info.isSpectatorFallbackActive())
            allowSpectatorFallback = true;
        else if (arena.getStatus() != ArenaStatus.LOBBY) {
            callback.accept(new RemotePlayerAddResult(
                    info,
                    RemotePlayerAddResult.GeneralResult.ARENA_NOT_LOBBY));
            return;
        }

        // player list is empty
        if (info.getPlayers().isEmpty()) {
            callback.accept(new RemotePlayerAddResult(
                    info,
                    RemotePlayerAddResult.GeneralResult.SUCCESS));
            return;
        }

        // target team
        Team targetTeam = info.getTargetTeam();

        // With auto-assign and no given team, the enabled team with the fewest players is chosen
        // once, before the loop, so every listed player is sent to that same team. For example,
        // red with 2 players and blue with 1 gives blue for all. If no team is enabled, targetTeam
        // stays null.
        if (info.isAutoAssignTeam()) {
            if (targetTeam == null) {
                targetTeam = toArena.getEnabledTeams().stream()
                        .min(Comparator.comparingInt(_team -> arena.getPlayersInTeam(_team).size()))
                        .orElse(null);
            }
        }

        // Keyed by UUID, so a player listed twice keeps only the result of the last attempt.
        final Map<UUID, Pair<RemotePlayerAddResult.PlayerResult, AddPlayerIssue>> playerResultMap = new HashMap<>();

        for (final RemotePlayer player : info.getPlayers()) {
            RemotePlayerAddResult.PlayerResult result = null;
            AddPlayerIssue issue = null;

            // Offline players are left alone and recorded as PLAYER_OFFLINE. Online players added
            // forcefully may first be kicked from their previous arena; if they then end with
            // neither SUCCESS nor SUCCESS_SPECTATE, they are teleported to the hub.
            if (player.isOnline()) {
                // forcefully switch
                if (info.isForcefully()) {
                    {
                        // another arena
                        final Arena2 from = BedwarsGlobals.getArenaOfPlayer(player.asBukkit());

                        // Kicks only from a different arena. PARTY_SWITCH_ARENA as the cause gives
                        // the party kick reason; any other cause gives the forced one.
                        if (from != null && from != toArena.getLocal().getNative()) {
                            from.kickPlayer(player.asBukkit(), info.getCause() == AddPlayerCause.PARTY_SWITCH_ARENA
                                    ? KickReason.PARTY_SWITCH_ARENA
                                    : KickReason.FORCE_SWITCH_ARENA);
                        }
                    }
                    {
                        final SpectatorImpl _spectator = SpectatorManager.spectators.get(player.asBukkit());

                        // The same rule applies to spectators: a spectator of another arena is
                        // kicked, and one of the target arena is left alone.
                        if (_spectator != null && _spectator.getArena() != toArena.getLocal())
                            _spectator.kick(info.getCause() == AddPlayerCause.PARTY_SWITCH_ARENA ? KickSpectatorReason.FOLLOW_PARTY : KickSpectatorReason.FORCE_SWITCH_ARENA);
                    }
                }

                // allow spectator fallback
                if (allowSpectatorFallback) {
                    // In fallback mode no issue is recorded; result alone carries the outcome.
                    final boolean success = toArena.getLocal().addSpectator(player.asBukkit(), SpectateReason.ENTER) != null;

                    result = success
                            ? RemotePlayerAddResult.PlayerResult.SUCCESS_SPECTATE
                            : RemotePlayerAddResult.PlayerResult.SPECTATE_FAILED;
                }

                // add it now
                else
                    issue = arena.addPlayer(player.asBukkit(), targetTeam, info.getCause());
            } else
                result = RemotePlayerAddResult.PlayerResult.PLAYER_OFFLINE;

            // any issue
            if (result == null)
                result = issue != null
                        ? RemotePlayerAddResult.PlayerResult.HAS_ISSUE
                        : RemotePlayerAddResult.PlayerResult.SUCCESS;

            // teleport to hub?
            if (player.isOnline()
                    && info.isForcefully()
                    && result != RemotePlayerAddResult.PlayerResult.SUCCESS
                    && result != RemotePlayerAddResult.PlayerResult.SUCCESS_SPECTATE)
                BedwarsGlobals.teleportToHub(player.asBukkit());

            // The issue half of the pair stays null except after addPlayer returned one.
            playerResultMap.put(player.getUniqueId(), new Pair<>(result, issue));
        }

        // The callback gets the whole map only after every player has been processed.
        callback.accept(new RemotePlayerAddResult(playerResultMap));
    }

    @Override
    public boolean isInstantPlayerDataSyncingActive() {
        return false;
    }

    @Override
    public void broadcastCustomMessage(final String subChannel, final byte[] data) {
        // do nothing
    }

    @Override
    public void flushQueuedPlayerData() {
        // do nothing
    }

    @Override
    public void sendToHub(RemotePlayer remotePlayer) {
        // do nothing
    }
}
