/*
 * Tracks world names registered ahead of time. When one of those worlds initializes, its name is
 * removed from the list and the world stops keeping its spawn chunks in memory.
 */
package de.ralvoria.bedwars;

import java.util.ArrayList;
import java.util.Collection;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldInitEvent;

public class WorldInitListener implements Listener {

	private static Collection<String> pendingWorlds = new ArrayList<>(2);

	@EventHandler
	public void onWorldInit(WorldInitEvent e) {
		// remove both consumes the name and tells whether it was pending, so each registration
		// affects only one initialization.
		if (!pendingWorlds.remove(e.getWorld().getName()))
			return;

		// don't keep the spawn chunks of pending worlds loaded
		e.getWorld().setKeepSpawnInMemory(false);
	}

	/**
	 * Skips names already queued, so each name is listed at most once.
	 */
	public static void addPendingWorld(String name) {
		if (!pendingWorlds.contains(name))
			pendingWorlds.add(name);
	}

}
