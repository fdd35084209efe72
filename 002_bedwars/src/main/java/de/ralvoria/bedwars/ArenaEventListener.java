/*
 * Forwards remote arena events from the Bukkit event system to the plugin's own arena listeners.
 * Each handler turns its event into an ArenaChangeType and passes it with the event's arena to
 * notifyListeners. notifyListeners calls onArenaChange on every entry of
 * BedwarsGlobals.arenaListeners inside MainThread.runSync. No handler fires until register has
 * been called with the plugin.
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
 * Forwards remote arena events to every ArenaListener held in BedwarsGlobals.arenaListeners.
 */
public class ArenaEventListener implements Listener {

    public void register(Plugin plugin){
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onArenaAdd(RemoteArenaAddEvent e){
        notifyListeners(e.getArena(), ArenaEvent.ArenaChangeType.ADD);
    }

    @EventHandler
    public void onArenaRemove(RemoteArenaRemoveEvent e){
        notifyListeners(e.getArena(), ArenaEvent.ArenaChangeType.REMOVE);
    }

    @EventHandler
    public void onPlayerJoinArena(RemotePlayerJoinArenaEvent e){
        notifyListeners(e.getArena(), ArenaEvent.ArenaChangeType.PLAYER_ADD);
    }

    @EventHandler
    public void onPlayerQuitArena(RemotePlayerQuitArenaEvent e){
        notifyListeners(e.getArena(), ArenaEvent.ArenaChangeType.PLAYER_REMOVE);
    }

    @EventHandler
    public void onArenaPropertiesChange(RemoteArenaPropertiesChangeEvent e){
        // A single properties event can produce several notifications, one for each property that
        // maps to a change type. fromProperty returns null for properties with no mapped type, and
        // those are skipped, so an event carrying three properties of which one maps produces one
        // call.
        for(final RemoteArenaPropertiesChangeEvent.Property property : e.getProperties()) {
            final ArenaEvent.ArenaChangeType type = ArenaEvent.ArenaChangeType.fromProperty(property);

            if (type == null)
                continue;

            notifyListeners(e.getArena(), type);
        }
    }

    private void notifyListeners(RemoteArena arena, ArenaEvent.ArenaChangeType type){
        // The arena and type are captured by the lambda, and every listener is reached through
        // MainThread.runSync rather than directly on the thread that fired the event.
        MainThread.runSync(() -> {
            for(ArenaEvent listener : BedwarsGlobals.arenaListeners)
                listener.onArenaChange(arena, type);
        });
    }
}
