/*
 * Links arenas to the replay system. On enable it registers this listener and, if autojoin is
 * configured with a local arena of that name, sets the replay spectator location and map name from
 * that arena. At each round end it takes a snapshot tagged with the arena's running time.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.arena.RoundEndEvent;
import de.musterbukkit.replaysystem.main.ReplayAPI;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class XReplayHook extends PluginHookBase implements Listener {
	
	public HookType getType() {
		return HookType.XReplay;
	}
	
	public void enable(Plugin plugin) {
		Bukkit.getServer().getPluginManager().registerEvents(this, MBedwars.instance);

		// The early returns only skip the location and map setup; the listener stays registered,
		// so snapshots are still taken.
		if(!Config2.autojoin_enabled)
			return;
		
		final Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(Config2.autojoin_arena);
		
		if(arena == null)
			return;
		
		// Passes a null team so the general arena spectate location is used.
		ReplayAPI.setSpectatorLocation(SpectatorManager.getSpectateLocation(arena, (Team) null));
		ReplayAPI.setMapName(arena.getName());
	}
	
	public void onDisable() {
		HandlerList.unregisterAll(this);
	}
	
	@EventHandler
	public void onRoundEnd(final RoundEndEvent event) {
		// The running time in whole seconds from getSeconds() is cast to int before it is passed
		// to the snapshot.
		ReplayAPI.createSnapshot((int) event.getArena().getRunningTime().getSeconds());
	}
}
