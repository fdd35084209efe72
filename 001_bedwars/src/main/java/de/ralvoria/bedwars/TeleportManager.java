/*
 * Wraps entity teleports and, for players, remembers which destinations are still in flight, so
 * later arrivals can be matched to teleports made here. With async support, each player teleport
 * sets a pending location in per-player metadata and moves any earlier, unarrived one into a
 * queue. consumeAsyncTeleport classifies an arriving location against that record. Hub teleports
 * share a per-player HubTeleport record that collects callbacks and runs them once. That happens
 * after the teleport, after a cancelled event's custom handling or its timeout, or right after an
 * autojoin kick or connect.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTeleportHubEvent;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class TeleportManager {

    /* results of consumeAsyncTeleport:
     *  0: no tracked teleport matched
     *  1: one of the earlier queued teleports
     *  2: the pending teleport arrived
     *  6: the pending teleport arrived, flagged with bypassQueue
     */
    public static final byte RESULT_NONE = 0;
    public static final byte RESULT_QUEUED = 1;
    public static final byte RESULT_ARRIVED = 2;
    public static final byte RESULT_ARRIVED_FORCED = 6;

    public void teleport(Entity entity, Location location) {
        teleport(entity, location, null, false);
    }

    public void teleport(Entity entity, Location location, @Nullable Runnable runnable) {
        teleport(entity, location, runnable, false);
    }

    public void teleport(Entity entity, Location location, @Nullable Runnable runnable, boolean bypassQueue) {
        final boolean isPlayer = entity.getType() == EntityType.PLAYER;

        // With async support, the runnable runs from the async completion whatever the result.
        // Otherwise the teleport is synchronous and the runnable runs right after it.
        if (ServerVersion.getCurrentHandler().supportsAsyncTeleport()) {
            if (isPlayer)
                queueAsyncTeleport((Player) entity, location, bypassQueue);

            ServerVersion.getCurrentHandler().getAsyncTeleporter().teleportAsync(entity, location, (result) -> {
                if (runnable != null)
                    runnable.run();
            });
        } else {
            // Without async support, only bypassQueue teleports are tracked. In that case
            // queueAsyncTeleport just overwrites the pending location and never queues.
            if (isPlayer && bypassQueue)
                queueAsyncTeleport((Player) entity, location, true);

            entity.teleport(location);

            if (runnable != null)
                runnable.run();
        }
    }

    private void queueAsyncTeleport(Player player, Location location, boolean bypassQueue) {
        // The record is created on first use and stays in metadata afterwards; consuming a
        // location does not remove it.
        final AsyncTeleport teleport = ServiceRegistry.playerMetadata.getOrCompute(player, PlayerAction.MetadataKey.ASYNC_TELEPORT, AsyncTeleport::new);

        // An unarrived pending location moves into the queue so its late arrival reads as queued.
        // Example: teleport to A, then to B before A arrives, gives pending = B and queue = [A]. A
        // then yields RESULT_QUEUED and B yields RESULT_ARRIVED.
        if (teleport.pendingLocation != null && ServerVersion.getCurrentHandler().supportsAsyncTeleport()) {
            if (teleport.queuedLocations == null)
                teleport.queuedLocations = new ArrayList<>(4);

            teleport.queuedLocations.add(teleport.pendingLocation);
        }

        teleport.pendingLocation = location;
        // The flag belongs to the newest pending location only.
        teleport.bypassQueue = bypassQueue;
    }

    public boolean isAsyncTeleportPending(Player player) {
        final AsyncTeleport teleport = (AsyncTeleport) ServiceRegistry.playerMetadata.get(player, PlayerAction.MetadataKey.ASYNC_TELEPORT);

        return teleport != null && teleport.pendingLocation != null;
    }

    public byte consumeAsyncTeleport(Player player, Location location) {
        final AsyncTeleport teleport = (AsyncTeleport) ServiceRegistry.playerMetadata.get(player, PlayerAction.MetadataKey.ASYNC_TELEPORT);

        if (teleport == null)
            return RESULT_NONE;

        // The arrival must equal the pending location exactly, because Location equality includes
        // yaw and pitch. A match clears only the pending location and leaves the queue as it is.
        if (location.equals(teleport.pendingLocation)) {
            teleport.pendingLocation = null;

            if (teleport.bypassQueue)
                return RESULT_ARRIVED_FORCED;
            else
                return RESULT_ARRIVED;
        } else {
            // remove drops a single occurrence, so a destination queued twice matches twice.
            if (teleport.queuedLocations != null && teleport.queuedLocations.remove(location))
                return RESULT_QUEUED;
            else
                return RESULT_NONE;
        }
    }

    static class AsyncTeleport {
        Location pendingLocation;
        boolean bypassQueue;
        Collection<Location> queuedLocations;

        private AsyncTeleport() { }
    }


    public boolean isHubTeleportPending(Player player) {
        return ServiceRegistry.playerMetadata.has(player, PlayerAction.MetadataKey.HUB_TELEPORT);
    }

    /**
     * Completes on the next main-thread tick and ignores the version check. That lets it finish
     * requests whose own callback is never run.
     */
    public void completeHubTeleport(Player player) {
        final HubTeleport teleport = (HubTeleport) ServiceRegistry.playerMetadata.get(player, PlayerAction.MetadataKey.HUB_TELEPORT);

        if (teleport == null)
            return;

        Bukkit.getScheduler().runTask(MBedwars.instance, () -> teleport.complete(player));
    }

    public void teleportToHub(Player player) {
        teleportToHub(player, true, true, null);
    }

    public void teleportToHub(Player player, boolean kickAfter) {
        teleportToHub(player, kickAfter, true, null);
    }

    public void teleportToHub(Player player, boolean kickAfter, boolean enablePulldown) {
        teleportToHub(player, kickAfter, enablePulldown, null);
    }

    public void teleportToHub(Player player, boolean kickAfter, @Nullable Runnable callback) {
        teleportToHub(player, kickAfter, true, callback);
    }

    public void teleportToHub(Player player, boolean kickAfter, boolean enablePulldown, @Nullable Runnable callback) {
        final HubTeleport hubTeleport = ServiceRegistry.playerMetadata.getOrCompute(player, PlayerAction.MetadataKey.HUB_TELEPORT, HubTeleport::new);

        if (callback != null)
            hubTeleport.callbacks.add(callback);

        // Each request bumps the version, so the completion callback of an older, superseded
        // request does nothing. Consecutive values stay distinct when the byte wraps from 127 to
        // -128.
        final byte version = ++hubTeleport.version;
        final Runnable completeCallback = () -> {
            if (version == hubTeleport.version)
                hubTeleport.complete(player);
        };

        final PlayerTeleportHubEvent event = new PlayerTeleportHubEvent(player, !kickAfter);

        Bukkit.getPluginManager().callEvent(event);

        if (event.isCancelled()) {
            if (event.getCustomImplementationCallback() == null) {
                completeCallback.run();
            } else {
                // The custom handler gets a runnable that moves completion onto the main thread.
                // The 140-tick fallback completes anyway, and HubTeleport.finished stops the
                // second of the two from running callbacks again.
                event.getCustomImplementationCallback().accept(() -> Scheduler.runOnMainThread(completeCallback));

                Bukkit.getScheduler().runTaskLater(MBedwars.instance, completeCallback, 140); // 7sec
            }

            return;
        }

        // With autojoin there is no hub teleport: the player is kicked or sent to the lobby server
        // if kickAfter is set, and the request completes immediately.
        if (Config2.autojoin_enabled) {
            if (kickAfter) {
                switch (Config2.autojoin_way) {
                    case Kick:
                        player.kickPlayer(MessageBuilder.ofConfig(Message.EndLobby_Counting).setPlaceholder("number", "now").done(player));
                        break;
                    case BungeeCord:
                        ServiceRegistry.bungeeChannel.connectPlayer(player, Config2.autojoin_way_bungeecord_lobby);
                        break;
                }
            }

            completeCallback.run();
            return;
        }

        final Location loc;

        // Falls back to the main world's spawn when no hub location is set or its world is not
        // loaded.
        if (!HubSettings.hubLocation.isPresent()) {
            Logger.warn("\"/bw sethubpos\" hasn't been set or its world isn't loaded");

            loc = BukkitLookup.getMainWorld().getSpawnLocation();
        } else {
            loc = HubSettings.hubLocation.getLocation();
        }

        // With pulldown disabled, the plain teleport never runs completeCallback, so this request
        // completes only through completeHubTeleport.
        if (enablePulldown)
            teleport(player, loc, completeCallback);
        else
            player.teleport(loc);
    }

    static class HubTeleport {
        final Collection<Runnable> callbacks = new ArrayList<>(4);
        byte version;
        boolean finished;

        private HubTeleport() { }

        /**
         * The callbacks run before finished is set. Removing the metadata makes the next
         * teleportToHub start a fresh record, while any leftover callback that still refers to
         * this one is blocked by finished.
         */
        void complete(Player player) {
            if (this.finished)
                return;

            this.callbacks.forEach(Runnable::run);
            this.finished = true;

            ServiceRegistry.playerMetadata.remove(player, PlayerAction.MetadataKey.HUB_TELEPORT);
        }
    }
}
