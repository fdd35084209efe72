/*
 * Turns the plugin's remote arena events into ArenaEvent callbacks. Each handler maps its event to
 * an ArenaChangeType and passes the event's arena to dispatch. Dispatch runs the listener loop
 * later, on the main thread. A properties-change event can yield several callbacks, one per
 * changed property that has a matching change type. The listener list is read when the scheduled
 * task runs, so a listener added between the event and that run still receives it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.remote.RemoteArenaAddEvent;
import de.ralvoria.bedwars.api.event.remote.RemoteArenaPropertiesChangeEvent;
import de.ralvoria.bedwars.api.event.remote.RemoteArenaRemoveEvent;
import de.ralvoria.bedwars.api.event.remote.RemotePlayerJoinArenaEvent;
import de.ralvoria.bedwars.api.event.remote.RemotePlayerQuitArenaEvent;
import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Forwards remote arena Bukkit events to every ArenaEvent listener held by
 * ServiceRegistry.arenaManager. Nothing is forwarded until register has been called with a plugin.
 */
public class ArenaEventForwarder implements Listener {

    public void register(Plugin plugin) {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onArenaAdd(RemoteArenaAddEvent event) {
        dispatch(event.getArena(), ArenaEvent.ArenaChangeType.ADD);
    }

    @EventHandler
    public void onArenaRemove(RemoteArenaRemoveEvent event) {
        dispatch(event.getArena(), ArenaEvent.ArenaChangeType.REMOVE);
    }

    @EventHandler
    public void onPlayerJoinArena(RemotePlayerJoinArenaEvent event) {
        dispatch(event.getArena(), ArenaEvent.ArenaChangeType.PLAYER_ADD);
    }

    @EventHandler
    public void onPlayerQuitArena(RemotePlayerQuitArenaEvent event) {
        dispatch(event.getArena(), ArenaEvent.ArenaChangeType.PLAYER_REMOVE);
    }

    @EventHandler
    public void onArenaPropertiesChange(RemoteArenaPropertiesChangeEvent event) {
        // Each property is mapped on its own. Properties for which fromProperty returns null
        // produce no callback, and an empty property list produces none.
        for (final RemoteArenaPropertiesChangeEvent.Property property : event.getProperties()) {
            final ArenaEvent.ArenaChangeType changeType = ArenaEvent.ArenaChangeType.fromProperty(property);

            if (changeType == null)
                continue;

            dispatch(event.getArena(), changeType);
        }
    }

    private void dispatch(RemoteArena arena, ArenaEvent.ArenaChangeType changeType) {
        // Listeners are invoked from the task handed to Scheduler.runOnMainThread, not directly
        // inside the event handler, whatever thread fired the event.
        Scheduler.runOnMainThread(() -> {
            for (final ArenaEvent listener : ServiceRegistry.arenaManager.getListeners()) {
                listener.onArenaChange(arena, changeType);
            }
        });
    }
}
