/*
 * Brings players back into arenas, either on this server or by forwarding them to the server that
 * hosts the arena. startRejoin registers one RejoinProcess per player and loads the player's
 * stored arena and server names asynchronously. It then either rejoins the player locally, or
 * sends a rejoin request over the BungeeCord channel and connects the player once that succeeds.
 * Every path ends in RejoinProcess.finish, which unregisters the process, cancels its timeout and
 * calls the callback. Separately, rememberDisconnect keeps a ten-second record per UUID, which
 * rejoinAfterDisconnect consumes when the player reconnects.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.RejoinPlayerCause;
import de.ralvoria.bedwars.api.arena.RejoinPlayerIssue;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class RejoinManager {

    // represents a running rejoin process of a player
    public static class RejoinProcess {

        /**
         * Shared by all processes and handed out in creation order. Being a short, it wraps to
         * -32768 after 32767.
         */
        private static short idCounter = 0;

        @Nullable
        private Consumer<Optional<RejoinPlayerIssue>> callback;
        private BukkitTask timeoutTask;
        private boolean finished = false;
        public Player player;
        public String arenaName;
        public RejoinPlayerCause cause;
        public final short id;

        public RejoinProcess() {
            this.id = idCounter++;
        }

        /**
         * The finished flag makes repeated calls no-ops, so the callback fires at most once. A
         * null issue means success and reaches the callback as an empty Optional.
         */
        public void finish(@Nullable RejoinPlayerIssue issue) {
            if (this.finished)
                return;

            this.finished = true;

            // The two-argument remove deletes the entry only while it still maps to this process,
            // so a newer process for the same player is left in place.
            ServiceRegistry.rejoinManager.pendingRejoins.remove(this.player, this);

            if (this.timeoutTask != null)
                this.timeoutTask.cancel();

            if (this.callback != null)
                this.callback.accept(Optional.ofNullable(issue));
        }
    }
    
    /**
     * Disconnect record stored in pendingDisconnects under the player's UUID. Its expiryTask
     * deletes it after ten seconds.
     */
    static class PendingRejoin {
        String arenaName;
        RejoinPlayerCause cause;
        String serverName;
        BukkitTask expiryTask;

        public PendingRejoin(String arenaName, RejoinPlayerCause cause, String serverName, BukkitTask expiryTask) {
            this.arenaName = arenaName;
            this.cause = cause;
            this.serverName = serverName;
            this.expiryTask = expiryTask;
        }
    }

    /**
     * Holds at most one running process per player; an entry here makes a second startRejoin fail.
     */
    private final Map<Player, RejoinProcess> pendingRejoins = new ConcurrentHashMap<>();
    private final Map<UUID, PendingRejoin> pendingDisconnects = new ConcurrentHashMap<>();

    public void startRejoin(Player player, RejoinPlayerCause cause, @Nullable Consumer<Optional<RejoinPlayerIssue>> callback) {
        // The callback is called directly for these early failures, because no process exists yet
        // to finish.
        if (this.pendingRejoins.containsKey(player)) {
            if (callback != null)
                callback.accept(Optional.of(RejoinPlayerIssue.PROCESS_ALREADY_RUNNING));

            return;
        }

        if (!player.isOnline()) {
            if (callback != null)
                callback.accept(Optional.of(RejoinPlayerIssue.WENT_OFFLINE));

            return;
        }

        final RejoinProcess process = new RejoinProcess();

        process.callback = callback;
        process.player = player;
        process.cause = cause;

        // The process is registered before the asynchronous lookup. A concurrent startRejoin
        // therefore gets PROCESS_ALREADY_RUNNING, and cancelRejoin can finish it meanwhile.
        this.pendingRejoins.put(player, process);

        LeaderboardEntry.acquireForPlayer(player, (data) -> {
            // Online status is checked again because the player may have left while the data was
            // loading.
            if (!player.isOnline()) {
                process.finish(RejoinPlayerIssue.WENT_OFFLINE);
                return;
            }

            final Optional<String> oArenaName = data.get("bedwars:rejoin_arena_name");
            final Optional<String> oServerName = data.get("bedwars:rejoin_server_name");

            if (!oArenaName.isPresent()) {
                process.finish(RejoinPlayerIssue.NOT_PARTICIPATING);
                return;
            }

            // The remote branch is taken only when a stored server exists, this server's own name
            // is known, and the two differ. In every other case the arena is looked up locally,
            // even if a server name is stored.
            if (oServerName.isPresent() && ServiceRegistry.bungeeChannel.getServerName() != null && !ServiceRegistry.bungeeChannel.getServerName().equals(oServerName.get())) {
                // BungeeCord implementation
                process.arenaName = oArenaName.get();
                // If nothing finishes the process within 100 ticks (five seconds at 20 ticks per
                // second), it ends with SERVER_OFFLINE. finish cancels this task when the remote
                // reply arrives first.
                process.timeoutTask = Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {
                    process.finish(RejoinPlayerIssue.SERVER_OFFLINE);
                }, 100L);

                final Consumer<Optional<RejoinPlayerIssue>> previousCallback = process.callback;

                // in this instance, the "process.callback" will be replaced with a new one, which will handle the connecting
                process.callback = (issue) -> {
                    if (previousCallback != null)
                        previousCallback.accept(issue);

                    if (!issue.isPresent() && player.isOnline()) {
                        // now we can initiate the connection
                        ServiceRegistry.bungeeChannel.connectPlayer(player, oServerName.get());
                    }
                };

                ServiceRegistry.bungeeChannel.getRejoinHandler().sendRejoinRequest(oServerName.get(), process);
            } else {
                final Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(oArenaName.get());

                if (arena == null) {
                    process.finish(RejoinPlayerIssue.NOT_ACTIVE);
                    return;
                }

                // everything is on the happy path, continue
                process.finish( arena.getPlayerManager().rejoinPlayer(player, cause, null) );
            }
        });
    }

    @Nullable
    public RejoinProcess getRejoin(Player player) {
        return this.pendingRejoins.get(player);
    }

    /**
     * Does nothing if no process is running; otherwise it ends the process with WENT_OFFLINE.
     */
    public void cancelRejoin(Player player) {
        final RejoinProcess process = this.pendingRejoins.get(player);

        if (process != null)
            process.finish(RejoinPlayerIssue.WENT_OFFLINE);
    }

    public void rememberDisconnect(UUID playerId, String arenaName, RejoinPlayerCause cause, String serverName) {
        // 20 * 10 ticks is ten seconds. The removal runs asynchronously, which the concurrent map
        // allows.
        final BukkitTask expiryTask = Bukkit.getScheduler().runTaskLaterAsynchronously(MBedwars.instance, () -> pendingDisconnects.remove(playerId), 20 * 10);
        final PendingRejoin pendingRejoin = this.pendingDisconnects.put(playerId, new PendingRejoin(arenaName, cause, serverName, expiryTask));

        // The replaced record's expiry task is cancelled; otherwise it would later remove the new
        // record early.
        if (pendingRejoin != null)
            pendingRejoin.expiryTask.cancel();
    }

    public boolean rejoinAfterDisconnect(Player player) {
        // remove claims the record, so each remembered disconnect is used at most once.
        final PendingRejoin pendingRejoin = this.pendingDisconnects.remove(player.getUniqueId());

        if (pendingRejoin == null)
            return false;

        pendingRejoin.expiryTask.cancel();

        final Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(pendingRejoin.arenaName);
        final RejoinPlayerIssue issue;

        if (arena != null)
            issue = arena.getPlayerManager().rejoinPlayer(player, pendingRejoin.cause, null);
        else
            issue = RejoinPlayerIssue.NOT_ACTIVE;

        // On failure the player sees the issue's message and is sent to the stored server. The
        // method still returns true, because a record existed.
        if (issue != null) {
            issue.getMessage().send(player);

            ServiceRegistry.bungeeChannel.connectPlayer(player, pendingRejoin.serverName);
        }

        return true;
    }
}
