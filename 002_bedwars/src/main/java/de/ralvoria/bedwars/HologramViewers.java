/*
 * Keeps, per world, a grid of chunk buckets keyed by packed chunk coordinates, each holding its
 * holograms and the players currently viewing that chunk. Public mutators only enqueue tasks;
 * tick, run on the owner thread, first refreshes each bucket's viewers from the server's chunk
 * watchers, queues show or hide per player, runs one pending hologram task and re-buckets
 * holograms that moved. It then drains the task queue and finally sends queued shows and hides per
 * player, rate-limited per player. start must precede any use, since enqueue drops tasks while
 * stopped, and stop hides everything directly and empties the grids.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Tracks which players see which holograms.
 *
 * Mutating operations are added to a task queue and processed in {@link #tick()}.
 */
public class HologramViewers {

	/**
	 * Keyed by World identity; only tick, stop and the lookups touch it.
	 */
	private final Map<World, WorldGrid> worldGrids = new IdentityHashMap<>();

	/**
	 * Per-player queues of pending shows and hides plus the set already shown; entries are created
	 * lazily and dropped once the player goes offline.
	 */
	private final Map<Player, PlayerState> playerStates = new IdentityHashMap<>();

	/**
	 * Concurrent so other threads can enqueue while tick drains it on the owner thread.
	 */
	private final Queue<TrackerTask> taskQueue = new ConcurrentLinkedQueue<>();

	private boolean running = false;
	private Thread ownerThread;

	public void registerHologram(HologramHandle<?> hologram) {
		this.enqueue(new HologramTask(TrackerTask.ADD, hologram));
	}

	public void unregisterHologram(HologramHandle<?> hologram) {
		this.enqueue(new HologramTask(TrackerTask.REMOVE, hologram));
	}

	public void clearAllHolograms() {
		this.enqueue(new TrackerTask(TrackerTask.CLEAR_ALL));
	}

	public void unloadWorld(World world) {
		if (!this.worldGrids.containsKey(world))
			return;

		this.enqueue(new WorldUnloadTask(TrackerTask.UNLOAD_WORLD, world));
	}

	public void removePlayer(Player player) {
		this.enqueue(new PlayerTask(TrackerTask.PLAYER_QUIT, player));
	}

	/**
	 * Skipped when the chunk holds no bucket, since no holograms there could need hiding.
	 */
	public void removePlayerFromChunk(Player player, int chunkX, int chunkZ) {
		WorldGrid grid = this.worldGrids.get(player.getWorld());
		if (grid == null || grid.getChunk(chunkX, chunkZ) == null)
			return;

		this.enqueue(new PlayerChunkTask(TrackerTask.PLAYER_CHUNK_LEAVE, player, chunkX, chunkZ));
	}

	/**
	 * Linear scan of every bucket in the world, so cost grows with the hologram count.
	 */
	@Nullable
	public HologramHandle<?> findHologramById(World world, int entityId) {
		final WorldGrid grid = this.worldGrids.get(world);
		if (grid == null)
			return null;

		for (ChunkBucket bucket: grid.chunks.values()) {
			for (HologramHandle<?> hologram : bucket.holograms) {
				if (hologram.getEntityId() == entityId)
					return hologram;
			}
		}

		return null;
	}

	public Collection<HologramHandle<?>> getHologramsInChunk(World world, int chunkX, int chunkZ) {
		final WorldGrid grid = this.worldGrids.get(world);
		if (grid == null)
			return Collections.emptyList();

		ChunkBucket bucket = grid.getChunk(chunkX, chunkZ);
		if (bucket == null)
			return Collections.emptyList();

		return Collections.unmodifiableList(bucket.holograms);
	}

	/**
	 * Call this AFTER the hologram location was changed.
	 */
	public void updateHologramChunk(HologramHandle<?> hologram) {
		this.enqueue(new HologramTask(TrackerTask.MOVE, hologram));
	}

	public void runSync(Runnable task) {
		// Runs inline on the owner thread; from any other thread the task waits for the next
		// tick's queue drain, and is dropped while stopped.
		if (this.ownerThread != null && this.ownerThread.equals(Thread.currentThread())) {
			try {
				task.run();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else
			this.enqueue(new RunTask(task));
	}

	private void enqueue(TrackerTask task) {
		if (!this.isRunning())
			return;

		this.taskQueue.add(task);
	}

	/**
	 * Returns false without changing the owner when already running.
	 */
	public synchronized boolean start(Thread ownerThread) {
		if (this.isRunning())
			return false;

		this.running = true;
		this.ownerThread = ownerThread;
		return true;
	}

	public synchronized boolean stop() {
		if (!this.isRunning())
			return false;

		// Hides run directly here rather than through the queues, since tick will not flush them
		// once stopped; player states are kept.
		this.running = false;
		this.ownerThread = null;

		// clear viewer state
		for (WorldGrid grid: this.worldGrids.values()) {
			for (ChunkBucket bucket: grid.chunks.values()) {
				for (HologramHandle<?> hologram: bucket.holograms) {
					for (Player player: bucket.viewers) {
						hologram.hide(player);

						final PlayerState state = this.playerStates.get(player);
						if (state != null)
							state.shownHolograms.remove(hologram);
					}
				}
			}
		}

		this.worldGrids.clear();
		return true;
	}

	public void tick() {
		if (!this.isRunning())
			return;

		// update viewer state and move holograms that changed their chunk
		for (Map.Entry<World,WorldGrid> worldEntry: this.worldGrids.entrySet()) {
			final World world = worldEntry.getKey();

			for (final Iterator<Map.Entry<Long,ChunkBucket>> iterator = worldEntry.getValue().chunks.entrySet().iterator(); iterator.hasNext(); ) {
				final Map.Entry<Long,ChunkBucket> entry = iterator.next();
				final ChunkBucket bucket = entry.getValue();

				// remove stuff if nothing's here anymore
				if (bucket.isEmpty()) {
					iterator.remove();
					continue;
				}

				// if there are players, make sure their location is still valid
				final long chunkKey = entry.getKey();
				// The chunk key packs x in the low and z in the high int.
				final int cx = BitPacking.lowInt(chunkKey);
				final int cz = BitPacking.highInt(chunkKey);

				// Drops players whose chunk lies 5 or more chunks away in straight-line distance.
				// Example: bucket chunk (2, 1) and a player at block (100, -20), chunk (6, -2): dx
				// 4, dz -3, sqrt(16 + 9) = 5, so removed.
				final Consumer<List<Player>> checkPlayerDistance = players -> {
					for (final Iterator<Player> iterator2 = players.iterator(); iterator2.hasNext(); ) {
						final Player player = iterator2.next();
						final Location playerLoc = player.getLocation();
						final int playerCx = playerLoc.getBlockX() >> 4;
						final int playerCz = playerLoc.getBlockZ() >> 4;
						final int dx = playerCx - cx;
						final int dz = playerCz - cz;

						if (Math.sqrt(GeometryUtil.square(dx) + GeometryUtil.square(dz)) >= 5)
							iterator2.remove();
					};
				};

				// Copied into an ArrayList so the distance filter can remove entries.
				final List<Player> players = new ArrayList<>(ServerVersion.getNms().getPlayersSeeingChunk(world, cx, cz));

				List<Player> previousOnes = null;
				List<Player> nextOnes = null;

				if (players != null && players.size() != 0) {
					// First viewers of the bucket: every remaining player is a newcomer, and
					// nextOnes is the same filtered list.
					if (bucket.viewers.size() == 0) {
						nextOnes = players;

						checkPlayerDistance.accept(players);

						bucket.viewers.addAll(players);
					} else {
						checkPlayerDistance.accept(players);

						nextOnes = new ArrayList<>(players);
						previousOnes = new ArrayList<>(bucket.viewers);

						// Diff of old and new viewers. Example: viewers {A, B}, players {B, C}
						// give nextOnes {C} and previousOnes {A}.
						nextOnes.removeAll(bucket.viewers);
						previousOnes.removeAll(players);

						bucket.viewers.clear();
						bucket.viewers.addAll(players);
					}
				} else if (bucket.viewers.size() >= 1) {
					previousOnes = new ArrayList<>(bucket.viewers);
					bucket.viewers.clear();
				}

				// go through all holograms
				for (final Iterator<HologramHandle<?>> iterator2 = bucket.holograms.iterator(); iterator2.hasNext(); ) {
					final HologramHandle hologram = iterator2.next();
					final HologramHolder holder = hologram.getHologramEntity();

					// A hologram now in another world leaves this bucket without queuing hides.
					if (hologram.getWorld() != world)
						iterator2.remove();
					else {
						// Only one pending task per hologram runs each tick; the rest wait for
						// later ticks.
						final Runnable pendingTask = hologram.getHologramEntity().getPendingTasks().poll();
						if (pendingTask != null) {
							try {
								pendingTask.run();
							} catch (final Throwable e) {
								e.printStackTrace();
							}
						}

						// check players
						if (players != null) {
							// Players closer than the radius get a hide and are recorded in the
							// seeing list; stepping out again removes them and queues a show.
							// Example: radius 3 and distance 2 hides the hologram.
							if (holder.getMinVisibilityRadius() >= 1) {
								for (Player player : players) {
									if (hologram.getLocation().distance(player.getLocation()) < holder.getMinVisibilityRadius()) {
										if (!holder.getSeeingPlayerList().contains(player)) {
											this.queueHide(player, hologram);
											holder.getSeeingPlayerList().add(player);
										}
									} else {
										if (holder.getSeeingPlayerList().remove(player))
											this.queueShow(player, hologram);
									}
								}
							} else if (!holder.getSeeingPlayerList().isEmpty()) {
								holder.getSeeingPlayerList().forEach(player -> this.queueShow(player, hologram));
								holder.getSeeingPlayerList().clear();
							}
						}

						if (previousOnes != null) {
							for (Player player : previousOnes)
								this.queueHide(player, hologram);
						}
						if (nextOnes != null) {
							for (Player player : nextOnes) {
								// Players recorded as too close are left hidden when they join the
								// chunk.
								if (!holder.getSeeingPlayerList().contains(player))
									this.queueShow(player, hologram);
							}
						}

						final Location hologramLoc = hologram.getLocation();
						final int newCx = hologramLoc.getBlockX() >> 4;
						final int newCz = hologramLoc.getBlockZ() >> 4;
						final long newChunkKey = BitPacking.pack(newCx, newCz);

						// if location changed, update our grid
						if (newChunkKey != chunkKey) {
							ChunkBucket newBucket = BedwarsGlobals.getOrPut(worldEntry.getValue().chunks, newChunkKey, new ChunkBucket());

							iterator2.remove();
							newBucket.holograms.add(hologram);
							holder.setViewerState(newBucket);
						}
					}
				}
			}
		}

		// process incoming queue
		for (TrackerTask task; (task = this.taskQueue.poll()) != null; ) {
			switch (task.type) {
				case TrackerTask.ADD: {
					HologramTask realTask = (HologramTask) task;
					final Location loc = realTask.hologram.getLocation();
					final long chunkKey = BitPacking.pack(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
					final WorldGrid worldGrid = BedwarsGlobals.getOrPut(this.worldGrids, loc.getWorld(), new WorldGrid());
					final ChunkBucket bucket = BedwarsGlobals.getOrPut(worldGrid.chunks, chunkKey, new ChunkBucket());

					// The viewer state is set even when the hologram was already in the bucket,
					// but viewers only get a show when it is newly added.
					realTask.hologram.getHologramEntity().setViewerState(bucket);

					if (!bucket.holograms.contains(realTask.hologram)) {
						bucket.holograms.add(realTask.hologram);

						for (Player viewer: bucket.viewers)
							this.queueShow(viewer, realTask.hologram);
					}

					break;
				}
				case TrackerTask.REMOVE: {
					HologramTask realTask = (HologramTask) task;
					final Location loc = realTask.hologram.getLocation();
					final WorldGrid worldGrid = this.worldGrids.get(loc.getWorld());

					// Detached before the grid lookups, so the holder loses its bucket even when
					// nothing is removed; the bucket is found from the current location.
					realTask.hologram.getHologramEntity().setViewerState(null);

					if (worldGrid == null)
						continue;

					final long chunkKey = worldGrid.chunkKey(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
					final ChunkBucket bucket = worldGrid.chunks.get(chunkKey);

					if (bucket == null)
						continue;

					bucket.holograms.remove(realTask.hologram);

					for (Player viewer: bucket.viewers)
						this.queueHide(viewer, realTask.hologram);

					break;
				}
				// Only acts while the player still reports online; hides are sent directly and the
				// player's queues are reset.
				case TrackerTask.PLAYER_QUIT: {
					final Player player = ((PlayerTask) task).player;

					if (!player.isOnline())
						continue;

					final World world = player.getWorld();
					final WorldGrid worldGrid = this.worldGrids.get(world);
					final PlayerState state = this.getPlayerState(player);
					state.world = world;

					// no holograms tracked in this world
					if (worldGrid == null)
						continue;

					// remove this player from all grids
					for (ChunkBucket chunk: worldGrid.chunks.values()) {
						if (chunk.viewers.remove(player)) {
							for (HologramHandle<?> hologram: chunk.holograms)
								hologram.hide(player);
						}
					}

					state.shownHolograms.clear();
					state.pendingShow.clear();
					state.pendingHide.clear();

					break;
				}
				case TrackerTask.CLEAR_ALL: {
					// Holograms stay in their buckets; only viewers are removed, with hides
					// queued.
					for (WorldGrid worldGrid: this.worldGrids.values())
						worldGrid.clearViewers();

					break;
				}
				case TrackerTask.UNLOAD_WORLD: {
					final World world = ((WorldUnloadTask) task).world;

					// remove from map
					final WorldGrid worldGrid = this.worldGrids.remove(world);

					if (worldGrid == null)
						continue;

					worldGrid.clearViewers();
					break;
				}
				case TrackerTask.PLAYER_CHUNK_LEAVE: {
					final PlayerChunkTask realTask = (PlayerChunkTask) task;
					final Player player = realTask.player;

					if (!player.isOnline())
						continue;

					final WorldGrid worldGrid = this.worldGrids.get(player.getWorld());
					if (worldGrid == null)
						continue;

					final ChunkBucket fromChunk = worldGrid.getChunk(realTask.chunkX, realTask.chunkZ);
					// Nothing is hidden unless the player was recorded as a viewer of that chunk.
					if (fromChunk == null || !fromChunk.viewers.remove(player))
						continue;

					for (HologramHandle<?> hologram : fromChunk.holograms)
						this.queueHide(player, hologram);

					break;
				}
				case TrackerTask.MOVE: {
					final HologramHandle hologram = ((HologramTask) task).hologram;

					// A holder that no longer exists is skipped so it is not re-added.
					if (!hologram.getHologramEntity().exists())
						continue;

					final Location loc = hologram.getLocation();
					final WorldGrid worldGrid = BedwarsGlobals.getOrPut(this.worldGrids, loc.getWorld(), new WorldGrid());
					final ChunkBucket oldBucket = hologram.getHologramEntity().getViewerState();
					final long newChunkKey = worldGrid.chunkKey(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
					ChunkBucket newBucket = worldGrid.chunks.get(newChunkKey);

					if (newBucket == null)
						worldGrid.chunks.put(newChunkKey, newBucket = new ChunkBucket());
					else if (newBucket == oldBucket)
						continue;

					hologram.getHologramEntity().setViewerState(newBucket);
					newBucket.holograms.add(hologram);
					oldBucket.holograms.remove(hologram);

					break;
				}
				case TrackerTask.RUN: {
					try {
						((RunTask) task).runnable.run();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}

		// send queued show/hide updates
		if (!this.playerStates.isEmpty()) {
			for (final Iterator<Map.Entry<Player, PlayerState>> iterator = this.playerStates.entrySet().iterator(); iterator.hasNext(); ) {
				final Map.Entry<Player, PlayerState> entry = iterator.next();
				final Player player = entry.getKey();

				if (!player.isOnline())
					iterator.remove();
				else {
					final PlayerState state = entry.getValue();
					final long time = System.currentTimeMillis();

					// at most one update per second per player
					if (time - state.lastUpdate < 1_000L)
						continue;

					// hide requested holograms
					if (!state.pendingHide.isEmpty()) {
						HologramHandle hologram;
						while ((hologram = state.pendingHide.poll()) != null) {
							state.shownHolograms.remove(hologram);
							hologram.hide(player);
						}
						state.lastUpdate = time;

					// show requested holograms
					} else if (!state.pendingShow.isEmpty()) {
						for (final Iterator<HologramHandle<?>> iterator2 = state.pendingShow.iterator(); iterator2.hasNext(); ) {
							final HologramHandle<?> hologram = iterator2.next();
							iterator2.remove();
							state.shownHolograms.add(hologram);
							hologram.show(player);
						}
						state.lastUpdate = time;
					}
				}
			}
		}
	}

	/**
	 * Creates the state on first use, recording the player's current world.
	 */
	private PlayerState getPlayerState(Player player) {
		PlayerState state = this.playerStates.get(player);

		if (state == null) {
			this.playerStates.put(player, state = new PlayerState());

			// dont forget to set initial world
			state.world = player.getWorld();
		}

		return state;
	}

	private void queueShow(Player viewer, HologramHandle<?> hologram) {
		if (!viewer.isOnline())
			return;

		// make sure it's not enqueued for hiding
		// otherwise, just cancel that queue task
		final PlayerState playerState = this.getPlayerState(viewer);

		// Already shown: a show only cancels a pending hide; otherwise the hologram is queued to
		// be shown.
		if (playerState.shownHolograms.contains(hologram))
			playerState.pendingHide.remove(hologram);
		else
			playerState.pendingShow.add(hologram);
	}

	private void queueHide(Player viewer, HologramHandle<?> hologram) {
		if (!viewer.isOnline())
			return;

		// make sure it's not enqueued for showing
		// otherwise, just cancel that queue task
		final PlayerState playerState = this.getPlayerState(viewer);

		// Not shown yet: a hide only cancels a pending show.
		if (playerState.shownHolograms.contains(hologram))
			playerState.pendingHide.add(hologram);
		else
			playerState.pendingShow.remove(hologram);
	}

	public boolean isRunning() {
		return this.running;
	}

	/**
	 * Base of queued work; tick dispatches on type and casts to the matching subclass, so each
	 * constant must be used with its own task class.
	 */
	static class TrackerTask {

		public static final byte
			ADD = 0,
			REMOVE = 1,
			PLAYER_QUIT = 2,
			CLEAR_ALL = 3,
			UNLOAD_WORLD = 4,
			PLAYER_CHUNK_LEAVE = 5,
			MOVE = 6,
			RUN = 7;

		public final byte type;

		public TrackerTask(byte type) {
			this.type = type;
		}
	}

	static class HologramTask extends TrackerTask {
		public final HologramHandle<?> hologram;

		public HologramTask(byte type, HologramHandle<?> hologram) {
			super(type);
			this.hologram = hologram;
		}
	}

	static class PlayerTask extends TrackerTask {
		public final Player player;

		public PlayerTask(byte type, Player player) {
			super(type);
			this.player = player;
		}
	}

	static class PlayerChunkTask extends PlayerTask {
		public final int chunkX, chunkZ;

		public PlayerChunkTask(byte type, Player player, int chunkX, int chunkZ) {
			super(type, player);
			this.chunkX = chunkX;
			this.chunkZ = chunkZ;
		}
	}

	static class WorldUnloadTask extends TrackerTask {
		public final World world;

		public WorldUnloadTask(byte type, World world) {
			super(type);
			this.world = world;
		}
	}

	public static class RunTask extends TrackerTask {

		public final Runnable runnable;

		public RunTask(Runnable runnable) {
			super(RUN);
			this.runnable = runnable;
		}
	}

	public class WorldGrid {

		/**
		 * Concurrent map so tick can add buckets for moved holograms while iterating over it.
		 */
		public Map<Long, ChunkBucket> chunks = new ConcurrentHashMap<>(4);

		private long chunkKey(int cx, int cz) {
			return BitPacking.pack(cx, cz);
		}

		@Nullable
		public ChunkBucket getChunk(int cx, int cz) {
			return this.chunks.get(this.chunkKey(cx, cz));
		}

		public void clearViewers() {
			for (ChunkBucket chunk: this.chunks.values())
				chunk.clearViewers();
		}
	}

	public class ChunkBucket {

		/**
		 * Plain list, changed only through tick's iterator and the queued tasks.
		 */
		public List<HologramHandle<?>> holograms = new ArrayList<>(4);
		/**
		 * Copy-on-write so the viewer list can be iterated while tick clears and refills it.
		 */
		public List<Player> viewers = new CopyOnWriteArrayList<>();

		public HologramViewers getTracker() {
			return HologramViewers.this;
		}

		/**
		 * Queues hides for every viewer-hologram pair before dropping all viewers.
		 */
		public void clearViewers() {
			for (Player viewer: this.viewers) {
				for (HologramHandle<?> hologram: this.holograms)
					queueHide(viewer, hologram);
			}

			this.viewers.clear();
		}

		/**
		 * Viewers are ignored, so a bucket with viewers but no holograms counts as empty.
		 */
		public boolean isEmpty() {
			return this.holograms.isEmpty();
		}
	}

	static class PlayerState {

		World world;

		/**
		 * Holograms already sent to the player; queueShow and queueHide check it to cancel pending
		 * opposite requests.
		 */
		final List<HologramHandle<?>> shownHolograms = new ArrayList<>();

		final List<HologramHandle<?>> pendingShow = new ArrayList<>(8);
		final Queue<HologramHandle<?>> pendingHide = new ArrayDeque<>(8);

		long lastUpdate = -1;

		private PlayerState() {}
	}
}
