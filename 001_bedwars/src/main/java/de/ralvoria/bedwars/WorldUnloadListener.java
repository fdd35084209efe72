/*
 * After an unload goes through, drops the world from the visibility tracker, then from WorldUtil,
 * then from the chunk loader.
 */
package de.ralvoria.bedwars;

import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldUnloadEvent;

public class WorldUnloadListener implements Listener {

	/**
	 * MONITOR priority with ignoreCancelled means this runs last, and only for unloads that no
	 * listener cancelled.
	 */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onWorldUnload(WorldUnloadEvent e) {
		final World world = e.getWorld();
		
		ServiceRegistry.visibilityTracker.unloadWorld(world);
		WorldUtil.unload(world);
		ServiceRegistry.chunkLoader.removeWorld(world);
	}
	
}
