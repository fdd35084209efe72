/*
 * On each world load, initializes the world's WorldUtil data and attaches the world to every arena
 * whose stored world name matches.
 */
package de.ralvoria.bedwars;

import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;

public class WorldLoadListener implements Listener {

	/**
	 * LOWEST priority runs this before other listeners for the same load, so arenas already hold
	 * the world when those listeners run.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onWorldLoad(WorldLoadEvent e) {
		final World world = e.getWorld();
		final String worldName = world.getName();

		// init world
		WorldUtil.get(world);
		
		// connect arenas to the loaded world
		for (Arena2 arena : ServiceRegistry.arenaManager.getAll()) {
			if (worldName.equals(arena.getWorldName()))
				arena.setWorld(world, false);
		}
	}
	
}
