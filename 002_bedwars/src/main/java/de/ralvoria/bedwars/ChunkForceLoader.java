/*
 * Keeps chunks loaded by reference count, per world and per chunk. acquireChunk loads a chunk on
 * its first reference, and releaseChunk removes its ticket when the count falls to zero; before
 * version 14 only the counts are kept. ChunkSelection wraps this for one world's set of chunks and
 * changes counts only for the difference when the set changes.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Chunk;
import org.bukkit.World;

public class ChunkForceLoader {

	/**
	 * Worlds are keyed by identity and chunks by ChunkKey value; each count is the number of
	 * acquires not yet released.
	 */
	private final Map<World, Map<ChunkKey, AtomicInteger>> chunkRefCounts = new IdentityHashMap<>();

	public void acquireChunk(ChunkKey chunk){
		chunkRefCounts.compute(chunk.world, (__, chunks) -> {
			if(chunks == null)
				chunks = new HashMap<>();

			final AtomicInteger ref = chunks.computeIfAbsent(chunk, (____) -> new AtomicInteger());
			// getAndIncrement returns the old count, so only the step from 0 to 1 loads. The same
			// ref object is passed on so that the async callback can see a later release.
			if(ref.getAndIncrement() == 0)
				loadChunk(chunk, ref);
			return chunks;
		});
	}

	public void releaseChunk(ChunkKey chunk){
		chunkRefCounts.computeIfPresent(chunk.world, (__, chunks) -> {
			final AtomicInteger ref = chunks.compute(chunk, (____, ref1) -> ref1.decrementAndGet() <= 0 ? null : ref1);
			if(ref == null) // ref is negative or zero
				unloadChunk(chunk);
			// Returning null removes the world's entry once its last chunk is gone.
			return chunks.isEmpty() ? null : chunks;
		});
	}

	public void removeWorld(World world){
		// no chunks will be unloaded by this
		chunkRefCounts.remove(world);
	}

	public boolean containsChunk(Chunk chunk){
		final Map<ChunkKey, AtomicInteger> refs = chunkRefCounts.get(chunk.getWorld());

		return refs != null && refs.containsKey(new ChunkKey(chunk));
	}

	private void loadChunk(ChunkKey chunk, AtomicInteger ref){
		if(isLegacyVersion())
			return;

		// The ticket is added only after the chunk has loaded asynchronously.
		ParseUtil.getChunkAsync(chunk.world, chunk.chunkX, chunk.chunkZ, chunk2 -> {
			// the chunk may have been released while it was loading
			if(ref.get() <= 0)
				return;

			((AttributeVersionAdapter) ServerVersion.getNms())
				.addChunkTicket(chunk.world, chunk.chunkX, chunk.chunkZ, MBedwars.instance);
		});
	}

	private void unloadChunk(ChunkKey chunk){
		if(isLegacyVersion())
			return;

		((AttributeVersionAdapter) ServerVersion.getNms())
			.removeChunkTicket(chunk.world, chunk.chunkX, chunk.chunkZ, MBedwars.instance);
	}

	public boolean isLegacyVersion(){
		return ServerVersion.getCurrentHandler().getVersion() < 14;
	}

	public ChunkSelection createSelection(){
		return new ChunkSelection();
	}

	public Set<World> getWorlds(){
		return chunkRefCounts.keySet();
	}

	public static class ChunkKey {
		private final World world;
		private final int chunkX, chunkZ;

		private transient int hashCache;

		public ChunkKey(Chunk chunk){
			this(chunk.getWorld(), chunk.getX(), chunk.getZ());
		}

		public ChunkKey(World world, int chunkX, int chunkZ){
			this.world = world;
			this.chunkX = chunkX;
			this.chunkZ = chunkZ;
		}

		@Override
		public String toString(){
			return "(" + world.getName() + "," + chunkX + "," + chunkZ + ")";
		}

		@Override
		public boolean equals(Object o){
			if(o == this)
				return true;
			if(!(o instanceof ChunkKey))
				return false;

			final ChunkKey other = (ChunkKey) o;

			if(!other.canEqual(this))
				return false;
			if(this.chunkX != other.chunkX)
				return false;
			if(this.chunkZ != other.chunkZ)
				return false;

			final World thisWorld = this.world;
			final World otherWorld = other.world;

			if(thisWorld == null ? otherWorld != null : !thisWorld.equals(otherWorld))
				return false;

			return true;
		}

		/**
		 * Part of a symmetric equals: both sides must accept each other as ChunkKey.
		 */
		protected boolean canEqual(Object o){
			return o instanceof ChunkKey;
		}

		@Override
		public int hashCode(){
			// the hash is computed lazily and cached
			if(this.hashCache != 0)
				return this.hashCache;

			int result = (1 * 59 + this.chunkX) * 59 + this.chunkZ;
			final World thisWorld = this.world;
			result = result * 59 + (thisWorld == null ? 43 : thisWorld.hashCode());

			// 0 means not yet cached, so a computed 0 is stored as Integer.MIN_VALUE instead.
			if(result == 0)
				result = Integer.MIN_VALUE;

			this.hashCache = result;
			return result;
		}
	}

	public class ChunkSelection {
		/**
		 * It starts empty with no world, so the first setSelection with a world acquires every
		 * chunk in the set.
		 */
		private Set<ChunkKey> chunks = Collections.emptySet();
		private World world;

		public void setSelection(@Nullable World world, Set<ChunkKey> newChunks){
			// On a world change the whole old set is released and the whole new set acquired;
			// within one world only the chunks that were added or removed change their counts.
			if(world != this.world){
				// release old
				if(this.world != null)
					this.chunks.forEach(getOwner()::releaseChunk);

				// acquire new
				if(world != null)
					newChunks.forEach(getOwner()::acquireChunk);

				this.world = world;
				this.chunks = newChunks;
			}else{
				if(world == null)
					return;

				newChunks.forEach(chunk -> {
					if(!this.chunks.contains(chunk))
						getOwner().acquireChunk(chunk);
				});
				this.chunks.forEach(chunk -> {
					if(!newChunks.contains(chunk))
						getOwner().releaseChunk(chunk);
				});
				// The given set is kept as is, not copied, and the next call computes its
				// difference against it.
				this.chunks = newChunks;
			}
		}

		public Collection<ChunkKey> getChunks(){
			return this.chunks;
		}

		private ChunkForceLoader getOwner(){
			return ChunkForceLoader.this;
		}
	}

}
