/*
 * Clones arena templates automatically and on request, either into newly generated or slime-loaded
 * worlds or into rectangles packed side by side inside shared region worlds. External callers and
 * a background thread both add entries to a concurrent queue. The background thread drains that
 * queue, names each copy, and hands world setup to the main thread, which reports the outcome to
 * the entry's callbacks. run must come before any queue operation has effect, and stop tears
 * everything down: it removes clone arenas, unloads their worlds, and fails every pending entry.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaCloningManager;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.QueuedCloningArena;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.event.arena.AsyncArenaCloneQueueEvent;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.location.XYZ;
import de.ralvoria.bedwars.tools.location.XYZD;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;

public class ArenaCloningManagerImpl implements ArenaCloningManager {
	
	/**
	 * Written into every world folder that createCloneWorld makes; cleanupStaleWorlds and
	 * unloadIfUnused only delete non-slime folders that carry it.
	 */
	private static final String WORLD_MARKER_FILE = "mbedwars-do-not-touch";
	/**
	 * Placements are packed between -REGION_BOUND and +REGION_BOUND on both X and Z, so a span
	 * above 262000 blocks can never fit.
	 */
	private static final int REGION_BOUND = 131000;

	/**
	 * 0 idle, 1 running, -1 stopping (stop is waiting for the thread), -2 thread has left its
	 * loop; stop then resets it to 0. It is volatile because the clone thread and stop's caller
	 * both read and write it.
	 */
	private volatile byte state;
	private Thread cloneThread = null;

	/**
	 * Rebuilt by run from config; each key is a lazily parsed condition and its value lists the
	 * team sizes that may be queued for arenas matching it.
	 */
	private final Map<LazyConditionParser, List<Integer>> conditionTeamSizes = new HashMap<>();
	/**
	 * Concurrent because API callers add and remove entries while the clone thread polls and
	 * iterates.
	 */
	private final Queue<QueuedArenaEntry> cloneQueue = new ConcurrentLinkedDeque<>();
	/**
	 * One packing state per world environment, so a region clone only shares a world with clones
	 * of the same environment; it is filled from prepareClone on the main thread.
	 */
	private final Map<World.Environment, EnvironmentRegions> regionsByEnvironment = new EnumMap<>(World.Environment.class);

	@Override
	public boolean isActive() {
		// Only state 1 counts, so while stopping (-1 or -2) the queue methods behave as if
		// inactive.
		return this.state == 1;
	}

	@Override
	public Collection<Arena> getClonedArenas() {
		return ServiceRegistry.arenaManager.getAll().stream()
			.filter(arena -> arena.getCloneParent() != null)
			.map(Arena2::getApi)
			.collect(Collectors.toList());
	}

	@Override
	public Collection<World> getClonePurposeWorlds() {
		// distinct is needed because several region clones can live in one world.
		return ServiceRegistry.arenaManager.getAll().stream()
			.filter(arena -> arena.getCloneParent() != null && arena.getArenaWorld() != null)
			.map(arena -> arena.getArenaWorld())
			.distinct()
			.collect(Collectors.toList());
	}

	@Override
	public Collection<Arena> getQueue() {
		if(!isActive())
			return Collections.emptyList();

		return this.cloneQueue.stream().map(entry -> entry.arena.getApi()).collect(Collectors.toList());
	}

	@Override
	public Collection<QueuedCloningArena> getQueueEntries() {
		if(!isActive())
			return Collections.emptyList();

		// Read-only view of the live queue, so its contents change as the thread polls.
		return Collections.unmodifiableCollection(this.cloneQueue);
	}

	@Override
	public boolean addToQueue(final QueuedCloningArena entry_) {
		Validate.notNull(entry_, "entry");

		// The cast assumes the API arena wraps an Arena2; any other native type fails with
		// ClassCastException.
		final Arena2 arena = (Arena2) entry_.getArena().getNative();
		
		// Rejected entries get an empty Optional right away, on the calling thread, unlike
		// notifyCallbacks, which defers to the main thread.
		if(!isActive() || !canAutoClone(arena, entry_.isIgnoringLimits())) {
			for(final Consumer callback : entry_.getCallbacks())
				callback.accept(Optional.empty());
			
			return false;
		}
		
		this.cloneQueue.add(new QueuedArenaEntry(entry_));
		return true;
	}

	@Override
	public boolean removeFromQueue(final Arena arena_) {
		Validate.notNull(arena_, "arena");

		if(!isActive())
			return false;

		for(final Iterator<QueuedArenaEntry> it = this.cloneQueue.iterator(); it.hasNext();) {
			// Identity comparison; only the first matching entry is removed and its callbacks are
			// not told.
			if(it.next().arena.getApi() == arena_) {
				it.remove();
				return true;
			}
		}

		return false;
	}

	public String[] getDebugInfo() {
		return new String[] {
			"Active: " + isActive(),
			"State: " + this.state,
			"Thread: " + this.cloneThread,
			"Enqueued: " + this.cloneQueue.size(),
			"Cloned Worlds: " + getClonePurposeWorlds().size(),
			"Regen Env States: " + this.regionsByEnvironment.size(),
			"Regen Env Worlds: " + this.regionsByEnvironment.values().stream()
				.mapToInt(regions_ -> regions_.regions.size())
				.sum()
		};
	}

	public void run() {
		// Calling run again while it is active is a no-op; it does not restart the thread.
		if(isActive())
			return;

		this.state = 1;
		// Runs before the thread starts, so marker worlds still on disk are deleted before
		// nextWorldName picks new names.
		cleanupStaleWorlds();
		this.conditionTeamSizes.clear();

		// Parse failures are only logged; collectAutoClones skips any condition that resolves to
		// null.
		for(final Map.Entry<String, List<Integer>> en : Config2.auto_clone_mode_types.entrySet()) {
			this.conditionTeamSizes.put(
				new LazyConditionParser(
					en.getKey(),
					(ex_) -> {
						Logger.warn("Failed to parse ArenaCondition for arena auto cloning! Please check your formatting.", "Main");
					}
				),
				en.getValue()
			);
		}

		// The loop processes one queued entry every 500 ms until the queue is empty, then adds new
		// auto-clone entries and waits 5 s. The interrupt from stop ends the loop. Any other
		// exception is printed and the loop retries after 5 s.
		this.cloneThread = new ManagedThread(ManagedThread.ThreadKind.ARENA_AUTO_CLONING, () -> {
			try {
				QueuedArenaEntry entry = null;

				while(this.state == 1) {
					try {
						// add clones from queue
						while((entry = this.cloneQueue.poll()) != null) {
							processQueueEntry(entry);
							Thread.sleep(500L);
						}
					
						// Reset so a failure inside collectAutoClones is not blamed on the last
						// processed entry.
						entry = null;

						// queue for auto cloning
						this.cloneQueue.addAll(collectAutoClones());
						Thread.sleep(5000L);
					}catch(InterruptedException ex) {
						break;
					}catch(Exception ex) {
						ex.printStackTrace();

						if(entry != null)
							entry.notifyCallbacks(null);

						ConfigUtil.sleep(5_000L);
					}
				}
			}finally {
				// Ends stop's wait loop, including when the thread dies from an uncaught
				// Throwable.
				this.state = -2;
			}
		});
		
		this.cloneThread.start();
	}

	/**
	 * synchronized so two concurrent stop calls cannot both wait and unload.
	 */
	public synchronized void stop() {
		if(!isActive())
			return;

		this.state = -1;
		this.cloneThread.interrupt();

		// Busy-waits in 1 ms steps until the thread's finally block sets -2.
		while(this.state == -1) 
			ConfigUtil.sleep(1L);

		// make sure we run this on the main thread
		Scheduler.runOnMainThreadAndWait(this::unloadClonedWorlds);

		this.state = 0;
		this.cloneThread = null;
	}

	/**
	 * Detect all existing bedwars worlds and unload + delete them. 
	 */
	public void cleanupStaleWorlds() {
		for(final File file : Bukkit.getWorldContainer().listFiles()) {
			if(!file.isDirectory())
				continue;

			final File markerFile = new File(file, WORLD_MARKER_FILE);
			final File uidFile = new File(file, "uid.dat"); // an additional check if it's really an auto cloned world

			if(!markerFile.exists() || !uidFile.exists())
				continue;

			final World clonedWorld = BukkitLookup.getWorldByFolder(file);

			// A folder that isn't loaded is deleted directly; a loaded one is deleted only if
			// unloading succeeds, otherwise it is left in place.
			if(clonedWorld == null || unloadWorld(clonedWorld))
				IOUtil.deleteRecursively(file);
		}
	}

	private void unloadClonedWorlds() {
		// remove from arenas
		for(final Arena2 arena : new ArrayList<>(ServiceRegistry.arenaManager.getAll())) {
			if(arena.getCloneParent() != null)
				arena.remove((CommandSenderWrapper) null, true);
		}

		// unload worlds
		for(final World world : getClonePurposeWorlds())
			unloadIfUnused(world);

		// Dropping the packing state makes the next run start from fresh region worlds.
		this.regionsByEnvironment.clear();

		// clear queue and notify callbacks
		this.cloneQueue.forEach(en_ -> en_.notifyCallbacks(null));
		this.cloneQueue.clear();
	}

	private void processQueueEntry(final QueuedArenaEntry entry_) {
		// Set to true only once the main-thread task is scheduled; from then on prepareClone and
		// its helpers are responsible for notifying callbacks.
		boolean hasCalledback = false;

		try {
			final Arena2 arena = entry_.arena;

			// Limits were already checked when the entry was queued, so only structural
			// eligibility is checked again. Returning here leaves the flag false and the finally
			// block reports failure.
			if(!canAutoClone(arena, true))
				return;

			String name = null;
			int i = 1;

			// Picks the first free numbered name, e.g. "Castle#1", or "Castle#2" when "Castle#1"
			// already exists.
			while(name == null || ServiceRegistry.arenaManager.getLocalArenaByName(name) != null)
				name = arena.getName() + '#' + i++;

			// Adjusts the copy so the parent's display name stays visible and the requested team
			// size is applied. Min players is clamped to max, so min 8 with max 6 becomes 6.
			final Arena2 clone = ArenaStorage2.copyArena(arena, name, true, arena_ -> {
				if(!arena_.isCustomNameEnabled()) {
					arena_.setCustomName(arena.getDisplayName());
					arena_.setCustomNameEnabled(true);
				}

				if(entry_.getApplyingPlayersPerTeam() != null)
					arena_.setPlayersPerTeam(entry_.getApplyingPlayersPerTeam());

				if(arena_.getMinPlayers() > arena_.getMaxPlayers())
					arena_.setMinPlayers(arena_.getMaxPlayers());
			});

			// The worker thread does not wait for this task; it continues with its 500 ms sleep
			// and the next entry.
			Scheduler.runOnMainThread(() -> {
				prepareClone(clone, entry_);
			});
			
			hasCalledback = true;
		}finally {
			// something must have gone wrong, so we call the callbacks
			if(!hasCalledback)
				entry_.notifyCallbacks(null);
		}
	}

	private void prepareClone(final Arena2 clone, final QueuedArenaEntry entry_) {
		// init the world and stuff
		clone.setStatus(ArenaStatus.STOPPED, false, true, false);

		// Only WORLD and REGION clones get a world; any other type removes the clone and reports
		// failure.
		switch(clone.getRegenerationType()) {
			case WORLD:
				cloneSlimeWorld(clone, entry_);
				break;

			case REGION:
				cloneRegion(clone, entry_);
				break;

			default:
				clone.remove((CommandSenderWrapper) null, true);
				entry_.notifyCallbacks(null);
		}
	}

	private void cloneSlimeWorld(final Arena2 clone, final QueuedArenaEntry entry_) {
		// entry_.arena is the parent template that clone was copied from.
		final Arena2 arena = entry_.arena;

		if(arena.usesSlimeWorld()) {
			// check if support for slimeworldmanager exists
			if(!ServiceRegistry.hookManager.isHooked(HookType.SlimeWorldManager)) {
				clone.remove((CommandSenderWrapper) null, true);
				entry_.notifyCallbacks(null);
				return;
			}

			// Draws from the same prefix counter as createCloneWorld, so slime and generated clone
			// worlds never reuse a loaded name.
			final String name = nextWorldName();

			// set the name so the correct world file is loaded
			clone.setWorldName(name);

			// import template world into new world
			ServiceRegistry.hookManager.getHook(SlimeBackendSelector.class).loadWorldIfAbsent(
				name,
				Regenerator.fileOf(arena),
				clone.getSlimeWorldProperties(),
				ex -> {
					if(ex.isPresent()) {
						ex.get().printStackTrace();
						clone.remove((CommandSenderWrapper) null, true);
						entry_.notifyCallbacks(null);
						return;
					}

					// A load without error still fails if no world with that name is loaded
					// afterwards.
					final World slimeWorld = Bukkit.getWorld(name);

					if(slimeWorld == null) {
						clone.remove((CommandSenderWrapper) null, true);
						entry_.notifyCallbacks(null);
						return;
					}

					clone.setWorld(slimeWorld);
					copyArenaWorld(clone, entry_);
				}
			);
		}else {
			// Generates an empty world via createCloneWorld; copyArenaWorld then calls regenerate
			// on the clone and checks the result.
			final World bukkitWorld = createCloneWorld(clone);

			if(bukkitWorld == null) {
				clone.remove((CommandSenderWrapper) null, true);
				entry_.notifyCallbacks(null);
				return;
			}

			clone.setWorld(bukkitWorld);
			copyArenaWorld(clone, entry_);
		}
	}

	private void copyArenaWorld(final Arena2 clone, final QueuedArenaEntry entry_) {
		final Arena2 arena = entry_.arena;

		// Holograms, spawn world name and world settings are only copied after regenerate reports
		// success, and only then do callbacks receive the clone.
		clone.regenerate(
			(Consumer<RegenerationResult>) res_ -> {
				if(!res_.isSuccess()) {
					clone.remove((CommandSenderWrapper) null, true);
					entry_.notifyCallbacks(null);
					return;
				}

				final World from = arena.getArenaWorld();
				final World to = clone.getArenaWorld();

				// copy holograms
				copyHolograms(
					clone,
					from,
					to,
					holo_ -> true,
					holo_ -> holo_.getLocation()
				);

				// The spawn's world name is only redirected when it pointed at the template world;
				// a spawn in some other world is kept.
				if(arena.getSpawnData().getWorldName() != null && from.getName().equals(arena.getSpawnData().getWorldName()))
					clone.getSpawnData().setWorldName(to.getName());

				// copy world settings
				BukkitLookup.copyWorldSettings(from, to);

				entry_.notifyCallbacks(clone); // done
			},
			null
		);
	}

	private void cloneRegion(final Arena2 clone, final QueuedArenaEntry entry_) {
		final Arena2 arena = entry_.arena;
		final EnvironmentRegions regions = this.regionsByEnvironment.computeIfAbsent(clone.getWorldEnvironment(), env_ -> new EnvironmentRegions());

		// find placement for new arena
		final AtomicBoolean failedCreation = new AtomicBoolean();
		// The supplier runs only when no existing region world has room; failedCreation lets the
		// caller tell a failed world creation apart from an arena that is too large.
		final RegionPlacement placement = regions.findOrCreatePlacement(clone, () -> {
			final World regionWorld = createCloneWorld(clone);

			if(regionWorld != null)
				return new RegionWorld(regionWorld);

			failedCreation.set(true);
			return null;
		});

		if(placement == null) {
			// Only a failed world creation removes the clone and reports failure here; the
			// exception is thrown in both cases.
			if(failedCreation.get()) {
				clone.remove((CommandSenderWrapper) null, true);
				entry_.notifyCallbacks(null);
			}

			throw new IllegalStateException("Arena is way too large! It wouldn't fit inside a bedrock world");
		}

		// adjust boundaries and locations
		clone.setWorld(placement.world);

		// Y bounds are kept; X and Z move to the packed rectangle.
		clone.setPositions(
			new XYZ(placement.minX, clone.getMinPosition().getY(), placement.minZ),
			new XYZ(placement.maxX, clone.getMaxPosition().getY(), placement.maxZ)
		);

		// Shifted only if the spawn lies inside the template bounds. E.g. template minX 100 placed
		// at cursorX -131000 gives offsetX -131100, so X 150 becomes -130950.
		final Location dragon = arena.getSpawnData().getLocation();

		if(dragon != null && arena.isInside(dragon)) {
			final Location to = dragon.clone();
			to.setWorld(placement.world);
			to.add(placement.offsetX, 0.0, placement.offsetZ);
			
			clone.setSpawnLocation(to);
		}

		// The copy's team data still holds template coordinates, so each spawn and bed is moved by
		// the same X/Z offset with Y unchanged.
		for(final Team team : clone.getTeamData().getEnabledTeams()) {
			final XYZYP spawn = clone.getTeamData().getTeamSpawn(team);
			final XYZD bed = clone.getTeamData().getBedLocation(team);

			if(spawn != null)
				clone.getTeamData().setTeamSpawn(new XYZYP(spawn.getX() + placement.offsetX, spawn.getY(), spawn.getZ() + placement.offsetZ, spawn.getYaw(), spawn.getPitch()), team);

			if(bed != null)
				clone.getTeamData().setBedLocation(new XYZD(bed.getX() + placement.offsetX, bed.getY(), bed.getZ() + placement.offsetZ, bed.getDirection()), team);
		}

		// clone item spawners
		new ArrayList<>(clone.getDropSpawners()).forEach(DropSpawner::remove);

		for(final DropSpawner spawner : arena.getDropSpawners()) {
			final XYZ loc = spawner.getLocation();

			clone.getApi().addSpawner(loc.clone().add(placement.offsetX, 0.0, placement.offsetZ), spawner.getDropType());
		}

		// copy holograms
		copyHolograms(
			clone,
			arena.getArenaWorld(),
			clone.getArenaWorld(),
			holo_ -> arena.isInside(holo_.getLocation()),
			holo_ -> {
				final Location loc = holo_.getLocation();

				return loc.add(placement.offsetX, 0.0, placement.offsetZ);
			}
		);

		// now also clone the region shard before calling the callbacks
		clone.regenerate(
			(Consumer<RegenerationResult>) res_ -> {
				// As for WORLD clones, the clone is removed and failed when regeneration does not
				// succeed.
				if(!res_.isSuccess()) {
					clone.remove((CommandSenderWrapper) null, true);
					entry_.notifyCallbacks(null);
					return;
				}

				entry_.notifyCallbacks(clone); // done
			},
			null
		);
	}

	/**
	 * With no configured conditions, each eligible arena gets one entry with a null team size.
	 * Otherwise, across every matching condition, it takes the size with the fewest open or
	 * pending arenas; on a tie the earlier size in HashMap iteration order wins. E.g. sizes
	 * [1,2,4] with counts 2,0,1 pick 2. If no condition matches, the entry is still added with a
	 * null size.
	 */
	private Collection<QueuedArenaEntry> collectAutoClones() {
		// find all arenas that meet the requirements
		Collection<QueuedArenaEntry> queue = new ArrayDeque<>();

		for(final Arena2 arena : ServiceRegistry.arenaManager.getAll()) {
			if(!canAutoClone(arena, false))
				continue;

			// iterate thru team sizes
			if(this.conditionTeamSizes.isEmpty())
				queue.add(new QueuedArenaEntry(arena, null));
			else {
				Integer teamSizeToQueue = null;
				int lowestTeamCount = Integer.MAX_VALUE;

				for(final Map.Entry<LazyConditionParser, List<Integer>> en : this.conditionTeamSizes.entrySet()) {
					// validate conditions
					final ArenaConditionGroup group = en.getKey().resolve();

					if(group == null || !group.check(arena.getApi()))
						continue;

					for(final int teamSize : en.getValue()) {
						// count the pending arenas to find out
						// which team size has currently the lowest
						// amount of available arenas
						final int count = countPendingWithTeamSize(arena, teamSize);

						if(count < lowestTeamCount) {
							lowestTeamCount = count;
							teamSizeToQueue = teamSize;
						}
					}
				}

				queue.add(new QueuedArenaEntry(arena, teamSizeToQueue));
			}
		}

		// call event
		if(AsyncArenaCloneQueueEvent.getHandlerList().getRegisteredListeners().length != 0) {
			final AsyncArenaCloneQueueEvent event = new AsyncArenaCloneQueueEvent(new ArrayDeque<>(queue));
			Bukkit.getPluginManager().callEvent(event);

			if(event.isCancelled())
				return Collections.emptyList();

			queue = event.getAddingQueue().stream()
				.map(en_ -> (en_ instanceof QueuedArenaEntry) ? (QueuedArenaEntry) en_ : new QueuedArenaEntry(en_))
				.collect(Collectors.toList());
		}

		return queue;
	}

	/**
	 * Counts the template and its clones that have this team size and are in LOBBY or RESETTING,
	 * plus queued entries for this template with that size. Queued entries with a null size never
	 * count.
	 */
	private int countPendingWithTeamSize(final Arena2 arena_, final int size_) {
		// check the currently opened arenas
		int count = 0;

		if(arena_.getPlayersPerTeam() == size_)
			if(arena_.getStatus() == ArenaStatus.LOBBY || arena_.getStatus() == ArenaStatus.RESETTING)
				count += 1;

		for(final Arena2 clonedArena : arena_.getClones())
			if(clonedArena.getPlayersPerTeam() == size_)
				if(clonedArena.getStatus() == ArenaStatus.LOBBY || clonedArena.getStatus() == ArenaStatus.RESETTING)
					count += 1;

		// also count the pending clone requests
		for(final QueuedArenaEntry q : this.cloneQueue) {
			if(q.arena == arena_ && Integer.valueOf(size_).equals(q.getApplyingPlayersPerTeam()))
				count += 1;
		}

		return count;
	}

	/**
	 * Checks if the defined arena is allowed to be cloned automatically.
	 * This is Internal, and you should not call this!
	 * 
	 * @param arena_ the arena
	 * @param ignoreLimits_ if the limits should be ignored
	 * @return whether it may be cloned automatically
	 */
	private boolean canAutoClone(final Arena2 arena_, final boolean ignoreLimits_) {
		// Clones, arenas with a non-normal regeneration type and STOPPED arenas are never cloned,
		// even when limits are ignored.
		if(arena_.getCloneParent() != null || !arena_.getRegenerationType().isNormal() || arena_.getStatus() == ArenaStatus.STOPPED)
			return false;

		if(arena_.getRegenerationType() == RegenerationType.WORLD && arena_.usesSlimeWorld() && !ServiceRegistry.hookManager.isHooked(HookType.SlimeWorldManager))
			return false;

		if(!arena_.exists())
			return false;

		// check exclude list
		if(Config2.auto_cloning_excluded_arenas.contains(arena_.getName().toLowerCase()))
			return false;

		if(!ignoreLimits_) {
			// check enqueued
			final int enqueued = (int) this.cloneQueue.stream().filter(q -> q.arena == arena_).count();

			// check worlds and lobbies limit
			if(Config2.auto_cloning_max_per_arena >= 1 && arena_.getClones().size() + enqueued >= Config2.auto_cloning_max_per_arena)
				return false;

			// check max opened lobbies
			int openLobbies = (int) arena_.getClones().stream()
				.filter(q -> q.getStatus() == ArenaStatus.LOBBY || q.getStatus() == ArenaStatus.RESETTING)
				.count();

			// When enabled, full LOBBY clones no longer count as open lobbies.
			if(Config2.auto_cloning_lobby_arenas_exclude_full) {
				openLobbies -= (int) arena_.getClones().stream()
					.filter(q -> q.getStatus() == ArenaStatus.LOBBY)
					.filter(q -> q.getMaxPlayers() == q.getJoinedPlayers().size())
					.count();
			}

			// E.g. a lobby count of 2 with one open lobby and one queued entry gives 2 < 2, so the
			// arena is rejected.
			return openLobbies + enqueued < Config2.auto_cloning_lobby_arenas_count;
		}

		return true;
	}

	/**
	 * Only loaded worlds are checked: prefix+"1", then prefix+"2", and so on until an unused name
	 * is found.
	 */
	private String nextWorldName() {
		int i = 1;
		String worldName;

		do {
			worldName = Config2.auto_cloning_world_prefix + (i++);
		}while(Bukkit.getWorld(worldName) != null);

		return worldName;
	}

	public boolean isAutoCloneWorld(String name_) {
		final String prefix = Config2.auto_cloning_world_prefix;

		if(!name_.startsWith(prefix))
			return false;

		// E.g. prefix+"12" qualifies; the rest after removing the prefix must pass
		// NumberUtil.isInt.
		return NumberUtil.isInt(name_.replace(prefix, ""));
	}

	@Nullable
	private World createCloneWorld(final Arena2 arena_) {
		final String worldName = nextWorldName();

		WorldInitListener.addPendingWorld(worldName); // init the world

		// generate new world
		World bukkitWorld = new WorldCreator(worldName)
			.environment(arena_.getWorldEnvironment())
			.generator(ServerVersion.getNms().createChunkGenerator())
			.createWorld();

		// Auto save is off because these worlds are unloaded without saving and their folders
		// deleted.
		bukkitWorld.setAutoSave(false);

		// write marker file
		try {
			// If the marker cannot be written, the world is unloaded and deleted at once and null
			// is returned, so no unmarked clone world stays behind.
			new File(bukkitWorld.getWorldFolder(), WORLD_MARKER_FILE).createNewFile();
		}catch(Exception ex) {
			if(unloadWorld(bukkitWorld))
				IOUtil.deleteRecursively(bukkitWorld.getWorldFolder());

			ex.printStackTrace();
			return null;
		}

		return bukkitWorld;
	}

	/**
	 * Only persistent holograms that pass the predicate are copied. Each copy is made
	 * non-persistent, so it is skipped when its world is later used as a source. Controller state
	 * is moved through JSON; if that fails, the error is printed but the hologram is kept.
	 */
	private void copyHolograms(
		final Arena2 arena_,
		final World from_,
		final World to_,
		final Predicate<HologramEntity> predicate_,
		final Function<HologramEntity, Location> fLocation_
	) {
		// look for holograms, find them and copy them
		for(final HologramEntity holo : WorldUtil.get(from_).getHolograms()) {
			if(!holo.isPersistent() || !predicate_.test(holo))
				continue;

			// copy the holo
			final Location loc = fLocation_.apply(holo);
			final WorldUtil to = WorldUtil.get(to_);

			loc.setWorld(to_);

			final HologramEntity newHolo = to.spawnHologram(holo.getSkinType(), loc);

			final JsonObject json = new JsonObject();

			// set to non-persistent
			newHolo.setPersistent(false);
			newHolo.setControllerType(holo.getControllerType());
			((AbstractHologramSkin) newHolo.getSkin()).copyFrom(
				(AbstractHologramSkin) holo.getSkin()
			);

			// do a controller copy
			try {
				holo.getController().serialize(json);
				newHolo.getController().deserialize(json);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing while any arena still uses the world. WORLD worlds are unloaded and deleted;
	 * for REGION worlds only the packing state of that environment is pruned.
	 */
	public void onArenaRemoved(final Arena2 arena_) {
		final World world = arena_.getArenaWorld();
		final RegenerationType regenerationType = arena_.getRegenerationType();

		if(world == null)
			return;

		// check if other arenas still use the world and
		// must remain loaded
		if(ServiceRegistry.arenaManager.getAll().stream().anyMatch(a_ -> world.equals(a_.getArenaWorld())))
			return;

		if(regenerationType == RegenerationType.WORLD) {
			unloadIfUnused(world);
		}else if(regenerationType == RegenerationType.REGION) {
			// check for region worlds that
			// have only removed arenas
			// and remove the shard if possible
			final EnvironmentRegions envRegions = this.regionsByEnvironment.get(world.getEnvironment());

			if(envRegions != null)
				envRegions.cleanupUnusedRegions();
		}
	}

	private void unloadIfUnused(final World world_) {
		// Skips worlds that are no longer the loaded instance under their name.
		if(world_ == null || Bukkit.getWorld(world_.getName()) != world_)
			return;

		boolean isSlimeWorld = ServiceRegistry.hookManager.isHooked(HookType.SlimeWorldManager) && ServiceRegistry.hookManager.getHook(SlimeBackendSelector.class).isLoaded(world_);

		if(!isSlimeWorld) {
			final File worldFolder = world_.getWorldFolder();
			final File autoClonedMarker = new File(worldFolder, WORLD_MARKER_FILE);

			// A non-slime world is only touched if it has both the marker and a region folder; a
			// slime world must be recognised by the backend, and its files are never deleted here.
			if(!autoClonedMarker.exists() || !new File(worldFolder, "region").exists())
				return;
		}else if(!ServiceRegistry.hookManager.getHook(SlimeBackendSelector.class).isSlimeWorld(world_))
			return;

		// remove successfully? else abort
		if(!unloadWorld(world_))
			return;

		if(!isSlimeWorld)
			IOUtil.deleteRecursively(world_.getWorldFolder()); // remove world files
	}

	/**
	 * Players are moved to the main world's spawn first; the world is unloaded without saving, and
	 * false means Bukkit refused.
	 */
	private static boolean unloadWorld(final World world_) {
		// remove players
		for(final Player player : world_.getPlayers())
			player.teleport(BukkitLookup.getMainWorld().getSpawnLocation());
		
		// unload world
		return Bukkit.unloadWorld(world_, false);
	}

	// ---------------------------------
	//          Internal Data
	// ---------------------------------

	static class QueuedArenaEntry extends QueuedCloningArena {

		/**
		 * The template being cloned, as its native type.
		 */
		final Arena2 arena;

		QueuedArenaEntry(final QueuedCloningArena entry_) {
			// The callbacks are passed as null to super and copied one by one below.
			super(entry_.getArena(), entry_.getApplyingPlayersPerTeam(), entry_.isIgnoringLimits(), null);

			for(final Consumer callback : entry_.getCallbacks())
				addCallback(callback);

			this.arena = (Arena2) entry_.getArena().getNative();
		}

		QueuedArenaEntry(final Arena2 arena_, @Nullable final Integer applyingPlayersPerTeam_) {
			this(new QueuedCloningArena(arena_.getApi(), applyingPlayersPerTeam_, false, null));
		}

		/**
		 * Callbacks run later on the main thread; each is isolated so one failing callback doesn't
		 * stop the others, and failure is passed as an empty Optional.
		 */
		void notifyCallbacks(@Nullable final Arena2 clone_) {
			final List callbacks = getCallbacks();

			if(callbacks.isEmpty())
				return;

			Scheduler.runOnMainThread(() -> {
				for(final Consumer callback : (List<Consumer>) callbacks) {
					try {
						if(clone_ != null)
							callback.accept(Optional.of(clone_.getApi()));
						else
							callback.accept(Optional.empty());
					}catch(final Throwable t) {
						t.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Not static, so cleanupUnusedRegions can call the outer unloadIfUnused.
	 */
	class EnvironmentRegions {

		final List<RegionWorld> regions = new ArrayList<>(1);

		private EnvironmentRegions() { }

		@Nullable
		RegionPlacement findOrCreatePlacement(final Arena2 arena_, final Supplier<RegionWorld> worldCreator_) {
			// try to find suitable place
			for(final RegionWorld region : this.regions) {
				@Nullable
				final RegionPlacement placement = region.placeArena(arena_);

				if(placement != null)
					return placement;
				
				if(region.isAtOrigin() && region.isWorldUsable())
					return null; // arena is too large to fit
			}

			// if worldless, then at least try to calculate the placement
			if(new RegionWorld(null).placeArena(arena_) == null)
				return null; // arena is too large

			// create a new world for the region for this environment
			final RegionWorld newRegion = worldCreator_.get();

			if(newRegion == null) // failed to clone
				return null;

			this.regions.add(newRegion);

			return newRegion.placeArena(arena_);
		}

		/**
		 * A world is retired only when none of its arenas still exist and at least
		 * MAX_FAILED_ATTEMPTS placements have failed there.
		 */
		void cleanupUnusedRegions() {
			if(this.regions.isEmpty())
				return;

			for(final Iterator<RegionWorld> it = this.regions.iterator(); it.hasNext();) {
				final RegionWorld region = it.next();

				region.arenas.removeIf(arena -> !arena.exists());

				if(!region.arenas.isEmpty() || region.failedPlacements < RegionWorld.MAX_FAILED_ATTEMPTS)
					continue;

				it.remove();
				unloadIfUnused(region.world);
			}
		}
	}

	/**
	 * Packs rectangles in rows from the (-REGION_BOUND, -REGION_BOUND) corner: the cursor moves
	 * along X, wraps to a new row at the bound, and each row advances Z by its deepest span.
	 */
	static class RegionWorld {

		final static byte MAX_FAILED_ATTEMPTS = 3;

		final World world;
		final List<Arena2> arenas = new ArrayList<>();

		int cursorX, cursorZ;
		int rowDepth;
		byte failedPlacements = 0;

		RegionWorld(final World world_) {
			this.world = world_;

			this.cursorZ = -REGION_BOUND;
			this.cursorX = -REGION_BOUND;
		}

		boolean isAtOrigin() {
			return this.cursorX == -REGION_BOUND && this.cursorZ == -REGION_BOUND;
		}

		boolean isWorldUsable() {
			return this.world == null || BukkitLookup.isWorldLoaded(this.world);
		}

		@Nullable
		RegionPlacement placeArena(final Arena2 arena_) {
			if(!isWorldUsable())
				return null;

			// Gap of view distance × 16 blocks, e.g. 160 for a view distance of 10, added to each
			// span.
			final int padding = Bukkit.getViewDistance() * 16;
			final int width = arena_.getMaxPosition().getBlockX() - arena_.getMinPosition().getBlockX();
			final int depth = arena_.getMaxPosition().getBlockZ() - arena_.getMinPosition().getBlockZ();
			final int spanX = width + padding;
			final int spanZ = depth + padding;

			if(spanX > REGION_BOUND * 2 || spanZ > REGION_BOUND * 2) {
				this.failedPlacements += 1;
				return null;
			}

			// E.g. cursorX 130000 with spanX 1160 passes the bound, so placement wraps to the next
			// row.
			if(this.cursorX + spanX > REGION_BOUND) {
				this.cursorX = -REGION_BOUND;
				this.cursorZ += this.rowDepth;
				this.rowDepth = 0;
			}

			if(this.cursorZ + spanZ > REGION_BOUND) {
				this.failedPlacements += 1;
				return null;
			}

			// Wider and deeper spans are only charged once the arena is known to fit in this row.
			this.rowDepth = Math.max(this.rowDepth, spanZ);

			// Records the arena and advances the cursor after the result is built. E.g. template
			// minX 200, width 100, padding 160 at cursor -131000 gives X -131000..-130900, offsetX
			// -131200, and a new cursor of -130740.
			try {
				this.arenas.add(arena_);
				return new RegionPlacement(
					this.world,
					this.cursorX,
					this.cursorZ,
					this.cursorX + width,
					this.cursorZ + depth,
					this.cursorX - arena_.getMinPosition().getBlockX(),
					this.cursorZ - arena_.getMinPosition().getBlockZ()
				);
			}finally {
				this.cursorX += spanX;
			}
		}
	}

	/**
	 * Target rectangle and the X/Z offsets to add to template coordinates; world is null only for
	 * the worldless probe.
	 */
	@RequiredArgsConstructor
	static class RegionPlacement {

		final World world;
		final int minX;
		final int minZ;
		final int maxX;
		final int maxZ;
		final int offsetX;
		final int offsetZ;
	}
}
