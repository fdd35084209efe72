/*
 * On legacy server versions, cancels the unload of any chunk the chunk loader reports as held
 * loaded; on other versions unloads are left alone.
 */
package de.ralvoria.bedwars;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkUnloadEvent;

public class ChunkUnloadListener implements Listener {

	@EventHandler(ignoreCancelled = true)
	public void onChunkUnload(ChunkUnloadEvent e) {
		if (ServiceRegistry.chunkLoader.isLegacyVersion()) {
			if (ServiceRegistry.chunkLoader.isChunkLoaded(e.getChunk()))
				e.setCancelled(true);
		}
	}

}
