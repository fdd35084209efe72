package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import lombok.Generated;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class EntityVisibilityTracker {

	private final Map<World, WorldChunks> worldChunks = new IdentityHashMap<>();
	private final Queue<Runnable> taskQueue = new ConcurrentLinkedQueue<>();
	private volatile boolean isRunning = false;
	private Thread mainThread;

	public void addEntity(AbstractHologramSkin<?> entity) {
		enqueue(() -> {
			final Location location = entity.getLocation();
			final long newChunkKey = BitPacking.pack(location.getBlockX() >> 4, location.getBlockZ() >> 4);

			final WorldChunks worldChunks = this.worldChunks.computeIfAbsent(location.getWorld(), world -> new WorldChunks());
			final ChunkEntities chunkEntities = worldChunks.chunks.computeIfAbsent(newChunkKey, k -> new ChunkEntities());

			entity.getHologramImpl().setViewerState(chunkEntities);

			if (chunkEntities.entities.contains(entity))
				return;

			chunkEntities.entities.add(entity);

			for (Player player : chunkEntities.viewers)
				showTo(player, entity);
		});
	}

	public void removeEntity(AbstractHologramSkin<?> entity) {
		enqueue(() -> {
			final Location location = entity.getLocation();
			final WorldChunks worldChunks = this.worldChunks.get(location.getWorld());

			entity.getHologramImpl().setViewerState(null);

			if (worldChunks == null)
				return;

			final long hash = worldChunks.chunkKey(location.getBlockX() >> 4, location.getBlockZ() >> 4);
			final ChunkEntities chunkEntities = worldChunks.chunks.get(hash);

			if (chunkEntities == null)
				return;

			chunkEntities.entities.remove(entity);

			for (Player player : chunkEntities.viewers)
				hideFrom(player, entity);
		});
	}

	public void unloadAll() {
		enqueue(() -> {
			for (WorldChunks worldChunks : this.worldChunks.values())
				worldChunks.unloadChunks();
		});
	}

	public void unloadWorld(World world) {
		if (!this.worldChunks.containsKey(world))
			return;

		enqueue(() -> {
			final WorldChunks worldChunks = this.worldChunks.remove(world);

			if (worldChunks == null)
				return;

			worldChunks.unloadChunks();
		});
	}

	/**
	 * Remove all entities from the player
	 * @param player The player
	 */
	public void removePlayer(final Player player) {
		enqueue(() -> {
			if (!player.isOnline())
				return;

			final WorldChunks worldChunks = this.worldChunks.get(player.getWorld());

			if (worldChunks == null)
				return;

			for (ChunkEntities chunkEntities : worldChunks.chunks.values()) {
				if (!chunkEntities.viewers.remove(player))
					continue;

				for (AbstractHologramSkin entity : chunkEntities.entities)
					entity.hideFromWithLinked(player);
			}

			clearHologramStates(player);
		});
	}

	/**
	 * Remove all entities from the player in a specified chunk
	 * @param player The player
	 * @param chunkX The chunk X
	 * @param chunkZ The chunk Z
	 */
	public void removePlayerFromChunk(Player player, int chunkX, int chunkZ) {
		final WorldChunks worldChunks = this.worldChunks.get(player.getWorld());

		if (worldChunks == null || worldChunks.getChunk(chunkX, chunkZ) == null)
			return;

		enqueue(() -> {
			if (!player.isOnline())
				return;

			final WorldChunks worldChunks1 = this.worldChunks.get(player.getWorld());

			if (worldChunks1 == null)
				return;

			final ChunkEntities chunkEntities = worldChunks1.getChunk(chunkX, chunkZ);

			if (chunkEntities == null)
				return;

			if (!chunkEntities.viewers.remove(player))
				return;

			for (AbstractHologramSkin entity : chunkEntities.entities)
				hideFrom(player, entity);
		});
	}

	/**
	 * Updates the chunk position of the entity, as it might have moved
	 * @param entity The entity
	 */
	public void updateEntityChunk(AbstractHologramSkin<?> entity) {
		enqueue(() -> {
			if (!entity.getHologram().exists())
				return;

			final Location location = entity.getLocation();
			final WorldChunks worldChunks = this.worldChunks.computeIfAbsent(location.getWorld(), world -> new WorldChunks());
			final ChunkEntities oldChunk = entity.getHologramImpl().getViewerState();

			final long hash = worldChunks.chunkKey(location.getBlockX() >> 4, location.getBlockZ() >> 4);
			ChunkEntities newChunk = worldChunks.chunks.get(hash);

			if (newChunk == null)
				worldChunks.chunks.put(hash, newChunk = new ChunkEntities());
			else if (newChunk == oldChunk)
				return;

			entity.getHologramImpl().setViewerState(newChunk);

			newChunk.entities.add(entity);
			oldChunk.entities.remove(entity);
		});
	}

	/**
	 * Queue a task to be executed in the {@link #update()} loop.
	 * If called already on the main thread, it will be executed directly
	 *
	 * @param runnable The runnable that is being executed in the main thread
	 */
	public void execute(final Runnable runnable) {
		if (this.mainThread != null && this.mainThread.equals(Thread.currentThread())) {
			try {
				runnable.run();
			}catch(Throwable e) {
				e.printStackTrace();
			}

			return;
		}

		enqueue(runnable);
	}

	@Nullable
	public AbstractHologramSkin<?> findEntityById(final World world, final int entityId) {
		final WorldChunks worldChunks = this.worldChunks.get(world);

		if (worldChunks == null)
			return null;

		for (ChunkEntities chunkEntities : worldChunks.chunks.values()) {
			for (AbstractHologramSkin entity : chunkEntities.entities) {
				if (entity.getEntityId() == entityId)
					return entity;
			}
		}

		return null;
	}

	public Collection<AbstractHologramSkin<?>> getEntitiesInChunk(final World world, final int chunkX, final int chunkZ) {
		final WorldChunks worldChunks = this.worldChunks.get(world);

		if (worldChunks == null)
			return Collections.emptyList();

		final ChunkEntities chunkEntities = worldChunks.getChunk(chunkX, chunkZ);

		if (chunkEntities == null)
			return Collections.emptyList();

		return Collections.unmodifiableList(chunkEntities.entities);
	}

	private void enqueue(Runnable runnable) {
		if (!isRunning())
			return;

		this.taskQueue.add(runnable);
	}

	@Generated
	public boolean isRunning() {
		return this.isRunning;
	}

	public synchronized boolean start(final Thread thread) {
		if (isRunning())
			return false;

		this.isRunning = true;
		this.mainThread = thread;
		return true;
	}

	public synchronized boolean stop() {
		if (!isRunning())
			return false;

		this.isRunning = false;
		this.mainThread = null;

		// clear
		for (Map.Entry<World, WorldChunks> e1 : this.worldChunks.entrySet()) {
			for (Map.Entry<Long, ChunkEntities> e2 : e1.getValue().chunks.entrySet()) {
				final ChunkEntities chunkEntities = e2.getValue();

				for (AbstractHologramSkin entity : chunkEntities.entities) {
					for (Player player : chunkEntities.viewers)
						entity.hideFromWithLinked(player);
				}
			}
		}

		this.worldChunks.clear();
		return true;
	}

	public synchronized void update() {
		if (!isRunning())
			return;

		for (Map.Entry<World, WorldChunks> e : this.worldChunks.entrySet()) {
			final World world = e.getKey();
			final Iterator<Map.Entry<Long, ChunkEntities>> it2 = e.getValue().chunks.entrySet().iterator();

			while (it2.hasNext()) {
				final Map.Entry<Long, ChunkEntities> e2 = it2.next();
				final ChunkEntities chunkEntities = e2.getValue();

				if (chunkEntities.hasNoEntities()) {
					it2.remove();
					continue;
				}

				final long hash = e2.getKey();
				final int chunkX = BitPacking.lowInt(hash);
				final int chunkZ = BitPacking.highInt(hash);

				// drops players that are 5 or more chunks away
				final Consumer<Collection> removeFarPlayers = candidates -> {
					final Iterator<Player> it = candidates.iterator();

					while (it.hasNext()) {
						final Location location = it.next().getLocation();
						final int dx = (location.getBlockX() >> 4) - chunkX;
						final int dz = (location.getBlockZ() >> 4) - chunkZ;

						if (Math.sqrt(AreaUtil.square(dx) + AreaUtil.square(dz)) >= 5)
							it.remove();
					}
				};

				final Iterator<AbstractHologramSkin<?>> it3 = chunkEntities.entities.iterator();
				final Collection<Player> playersInChunk = ServerVersion.getNms().getPlayersSeeingChunk(world, chunkX, chunkZ);
				Collection<Player> playersToShowTo = null;
				Collection<Player> playersToHideFrom = null;

				if (playersInChunk != null && !playersInChunk.isEmpty()) {
					if (chunkEntities.viewers.isEmpty()) {
						removeFarPlayers.accept(playersInChunk);
						playersToShowTo = playersInChunk;
						chunkEntities.viewers.addAll(playersInChunk);
					} else {
						removeFarPlayers.accept(playersInChunk);

						playersToShowTo = new ArrayList<>(playersInChunk);
						playersToHideFrom = new ArrayList<>(chunkEntities.viewers);

						playersToShowTo.removeAll(chunkEntities.viewers);
						playersToHideFrom.removeAll(playersInChunk);

						chunkEntities.viewers.clear();
						chunkEntities.viewers.addAll(playersInChunk);
					}
				} else if (!chunkEntities.viewers.isEmpty()) {
					playersToHideFrom = new ArrayList<>(chunkEntities.viewers);
					chunkEntities.viewers.clear();
				}

				while (it3.hasNext()) {
					final AbstractHologramSkin<?> entity = it3.next();
					final HologramImpl hologram = entity.getHologramImpl();

					if (entity.getWorld() != world) {
						it3.remove();
						continue;
					}

					if (playersInChunk != null) {
						if (needsVisibilityCheck(hologram)) {
							for (Player player : playersInChunk) {
								if (!player.isOnline())
									continue;

								getHologramStates(player).compute(entity, (k, state) -> {
									final VisibilityState newState = computeVisibility(player, hologram, state);
									final boolean wasSpawned = state == VisibilityState.SPAWNED;
									final boolean nowSpawned = newState == VisibilityState.SPAWNED;

									if (wasSpawned != nowSpawned) {
										if (nowSpawned) entity.showToWithLinked(player);
										else entity.hideFromWithLinked(player);
									}

									return newState;
								});
							}
							hologram.setVisibilityDirty(false);
						} else if (playersToShowTo != null) {
							for (Player player : playersToShowTo)
								showTo(player, entity);
						}
					}

					if (playersToHideFrom != null) {
						for (Player player : playersToHideFrom)
							hideFrom(player, entity);
					}

					// check for new chunk
					final Location location = entity.getLocation();
					final long newChunkHash = BitPacking.pack(location.getBlockX() >> 4, location.getBlockZ() >> 4);

					if (newChunkHash != hash) {
						final ChunkEntities newChunkEntities = e.getValue().chunks.computeIfAbsent(newChunkHash, k -> new ChunkEntities());

						it3.remove();
						newChunkEntities.entities.add(entity);

						hologram.setViewerState(newChunkEntities);
					}
				}
			}
		}

		Runnable runnable;

		while ((runnable = this.taskQueue.poll()) != null) {
			try {
				runnable.run();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Nullable
	private VisibilityState computeVisibility(final Player player, final HologramImpl hologram, @Nullable final VisibilityState cachedState) {
		if (hologram.getMinVisibilityRadius() >= 1) {
			final long distance = hologram.getMinVisibilityRadius();

			if (hologram.getLocation().distanceSquared(player.getLocation()) < distance * distance)
				return null;
		}

		if (hologram.getPerPlayerVisibility() != null) {
			if (hologram.isVisibilityDirty() || cachedState == null) {
				if (!hologram.getPerPlayerVisibility().test(player))
					return VisibilityState.HIDDEN_PER_PLAYER;
			} else {
				if (cachedState == VisibilityState.HIDDEN_PER_PLAYER)
					return VisibilityState.HIDDEN_PER_PLAYER;
			}
		}

		return VisibilityState.SPAWNED;
	}

	private boolean needsVisibilityCheck(final HologramImpl hologram) {
		return hologram.getMinVisibilityRadius() >= 1 || hologram.getPerPlayerVisibility() != null;
	}

	private Map<AbstractHologramSkin<?>, VisibilityState> getHologramStates(final Player player) {
		return ServiceRegistry.playerMetadata.getOrCompute(player, PlayerAction.MetadataKey.PACKET_HOLOGRAMS_STATE, HashMap::new);
	}

	private void clearHologramStates(final Player player) {
		ServiceRegistry.playerMetadata.remove(player, PlayerAction.MetadataKey.PACKET_HOLOGRAMS_STATE);
	}

	private void showTo(final Player player, final AbstractHologramSkin<?> entity) {
		if (!player.isOnline())
			return;

		getHologramStates(player).computeIfAbsent(entity, k -> {
			entity.showToWithLinked(player);
			return VisibilityState.SPAWNED;
		});
	}

	private void hideFrom(final Player player, final AbstractHologramSkin<?> entity) {
		if (!player.isOnline())
			return;

		if (getHologramStates(player).remove(entity) == VisibilityState.SPAWNED)
			entity.hideFromWithLinked(player);
	}

	class WorldChunks {

		public final Map<Long, ChunkEntities> chunks = new ConcurrentHashMap<>(4);

		private WorldChunks() {}

		private long chunkKey(final int x, final int z) {
			return BitPacking.pack(x, z);
		}

		@Nullable
		public ChunkEntities getChunk(final int x, final int z) {
			return this.chunks.get(chunkKey(x, z));
		}

		public void unloadChunks() {
			for (ChunkEntities chunkEntities : this.chunks.values())
				chunkEntities.unloadEntities();
		}
	}

	class ChunkEntities {

		public final List<AbstractHologramSkin<?>> entities = new ArrayList<>(4);
		public final List<Player> viewers = new CopyOnWriteArrayList<>();

		public void unloadEntities() {
			for (Player player : this.viewers) {
				for (AbstractHologramSkin entity : this.entities)
					hideFrom(player, entity);
			}

			this.viewers.clear();
		}

		public boolean hasNoEntities() {
			return this.entities.isEmpty();
		}
	}

	enum VisibilityState {
		SPAWNED,
		HIDDEN_PER_PLAYER
	}
}
