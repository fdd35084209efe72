package de.ralvoria.bedwars;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.World;

/**
 * Keeps chunks loaded: the unload of a protected chunk gets cancelled (see ChunkUnloadListener).
 * Chunks are kept per world by their key (BitPacking.pack), and forgotten together with their
 * world once it unloads.
 */
public class PermaChunkLoader {

	private final Map<String, Set<Long>> protectedChunks = new ConcurrentHashMap<>();

	/**
	 * Whether any chunk is protected at all, a quick check before isProtected().
	 */
	public boolean isEnabled() {
		return !this.protectedChunks.isEmpty();
	}

	public boolean isProtected(Chunk chunk) {
		final Set<Long> keys = this.protectedChunks.get(chunk.getWorld().getName());

		return keys != null && keys.contains(BitPacking.pack(chunk.getX(), chunk.getZ()));
	}

	/**
	 * Keeps the chunk loaded until unprotect() or until its world unloads.
	 */
	public void protect(Chunk chunk) {
		this.protectedChunks
				.computeIfAbsent(chunk.getWorld().getName(), name -> ConcurrentHashMap.newKeySet())
				.add(BitPacking.pack(chunk.getX(), chunk.getZ()));
	}

	public void unprotect(Chunk chunk) {
		this.protectedChunks.computeIfPresent(chunk.getWorld().getName(), (name, keys) -> {
			keys.remove(BitPacking.pack(chunk.getX(), chunk.getZ()));

			return keys.isEmpty() ? null : keys;
		});
	}

	/**
	 * Forgets every protected chunk of the world.
	 */
	public void removeWorld(World world) {
		this.protectedChunks.remove(world.getName());
	}
}
