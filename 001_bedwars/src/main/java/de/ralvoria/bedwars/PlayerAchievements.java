package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerEarnAchievementEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.api.player.PlayerAchievement;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Earned achievement ids mapped to their earn dates. Changes set dirty. Read-only instances are
 * never written back.
 */
public class PlayerAchievements implements de.ralvoria.bedwars.api.player.PlayerAchievements {

	/**
	 * Callbacks waiting on a database load that is already running, per UUID. Only the first
	 * request starts the load.
	 */
	private final static Map<UUID, Queue<Consumer<PlayerAchievements>>> pendingLoads = new ConcurrentHashMap<>();

	@Getter private final UUID playerUUID;
	private final Map<String, OffsetDateTime> earnDates = new ConcurrentHashMap<>();
	@Getter @Setter private boolean readOnly;
	@Setter
	private volatile boolean dirty = false;

	public PlayerAchievements(UUID uuid, boolean readOnly){
		this.playerUUID = uuid;
		this.readOnly = readOnly;
	}

	public PlayerAchievements(UUID uuid, boolean readOnly, Map<String, OffsetDateTime> earnDates){
		this(uuid, readOnly);

		this.earnDates.putAll(earnDates);
	}

	@Override
	public boolean has(PlayerAchievement achievement){
		return earnDates.containsKey(achievement.getId());
	}

	@Override
	public boolean earn(PlayerAchievement achievement, boolean silent){
		return grantAchievement(achievement.getId(), silent, false);
	}

	public boolean grantAchievement(String id, boolean silent, boolean ignoreArenaBusyState){
		validateKey(id);

		final PlayerAchievement achievement = Registries.achievements.find(id).orElse(null);

		if(achievement == null)
			return false;

		if(!achievement.isEnabled())
			return false;

		// An achievement that is already earned returns false before any event, sound or message.
		if(earnDates.get(achievement.getId()) != null)
			return false;

		// don't earn while their arena is not ready
		if(!ignoreArenaBusyState){
			// Offline players have no arena, so this check lets them earn.
			final Player player = Bukkit.getPlayer(this.playerUUID);

			if(player != null){
				final Arena2 currentArena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

				if(currentArena != null && !currentArena.isReady())
					return false;
			}
		}

		if(!silent){
			Player player = Bukkit.getPlayer(this.playerUUID);

			if(player != null && player.isOnline()){
				// The async flag is true when granted off the server thread.
				PlayerEarnAchievementEvent e = new PlayerEarnAchievementEvent(player, achievement, this, !Bukkit.isPrimaryThread());
				Bukkit.getPluginManager().callEvent(e);

				if(e.isCancelled())
					return false;

				// play sound
				SoundEffects.ACHIEVEMENT_GET.play(player);

				// send message
				for(String msg : Config2.earnachievement_message){
					MessageBuilder.ofString(msg)
						.setPlaceholder("name", achievement.getName(player))
						.setPlaceholder("description", achievement.getDescription(player))
						.send(player);
				}
			}
		}

		// Set before the insert. If another thread inserted first, the method returns false and
		// the flag stays set.
		this.dirty = true;

		// add to map
		if(earnDates.putIfAbsent(achievement.getId(), OffsetDateTime.now()) != null)
			return false;

		// check all the achievements
		{
			final long allAchievementsCount = Registries.achievements.getValues()
				.stream()
				.filter(PlayerAchievement::isEnabled)
				.count();

			// The enabled count includes OBTAIN_EVERY_ACHIEVEMENT itself. With 20 enabled, 19
			// earned triggers it. The nested earn returns false if it is already held.
			if(earnDates.size() >= allAchievementsCount - 1)
				earn(DefaultPlayerAchievement.OBTAIN_EVERY_ACHIEVEMENT);
		}

		return true;
	}

	@Override
	public boolean remove(PlayerAchievement achievement){
		return remove(achievement.getId());
	}

	public boolean remove(String achievementId){
		final boolean removed = earnDates.remove(achievementId) != null;

		if(removed)
			this.dirty = true;

		return removed;
	}

	@Override
	public OffsetDateTime getEarnDate(PlayerAchievement achievement){
		return earnDates.get(achievement.getId());
	}

	public OffsetDateTime getEarnDateById(String achievementId){
		return earnDates.get(achievementId);
	}

	@Override
	public boolean setEarnDate(PlayerAchievement achievement, OffsetDateTime date){
		return setEarnDateById(achievement.getId(), date);
	}

	public boolean setEarnDateById(String achievementId, OffsetDateTime date){
		Validate.notNull(date, "date");

		final AtomicBoolean achievementHasBeenFound = new AtomicBoolean(false);

		// Only updates an existing entry; never adds one. Returns false for an id not yet earned.
		// Marks dirty only if the date actually differs.
		this.earnDates.computeIfPresent(achievementId, (key, prevDate) -> {
			if(!prevDate.equals(date))
				this.dirty = true;

			achievementHasBeenFound.set(true);

			return date;
		});

		return achievementHasBeenFound.get();
	}

	@Override
	public Set<String> getEarnedIds(){
		// A read-only view of the live key set, so it reflects later grants and removals.
		return Collections.unmodifiableSet(earnDates.keySet());
	}

	@Override
	public void save(final @Nullable Runnable callback){
		// Nothing to write, but the callback still runs, so callers waiting on it always continue.
		if(!this.dirty || this.readOnly){
			if(callback != null)
				callback.run();

			return;
		}

		// Cleared before the write starts, so a change made during the save marks it dirty again.
		this.dirty = false;

		ServiceRegistry.database.getAchievementStorage()
			.saveProfile(this, callback);
	}

	public Map<String, OffsetDateTime> getEarnDates(){
		// The live map. Writes through it do not set dirty.
		return this.earnDates;
	}

	/**
	 * Saves this instance to the database if it is dirty.
	 *
	 * Automatically removes it from the cache.
	 */
	public static void saveIfDirty(UUID uuid){
		// Removed from the cache even when clean, so the next acquire reloads it from the
		// database.
		final Optional<PlayerAchievements> cached = Registries.playerAchievementCache.removeKey(uuid);

		if(cached.isPresent()){
			if(cached.get().dirty)
				cached.get().save();
		}
	}

	/**
	 * Saves all the instances which are cached to the database. (async)
	 */
	public static void saveAll(){
		saveAll(null);
	}

	/**
	 * Saves all the instances which are cached to the database. (async)
	 */
	public static void saveAll(@Nullable IntConsumer callback){
		ServiceRegistry.database.execute(() -> {
			// The callback receives the number of cached instances, not the number that were
			// actually dirty.
			final int size = Registries.playerAchievementCache.size();

			PlayerAchievements.saveDirtyAsync(() -> {
				// trigger callback
				if(callback != null)
					callback.accept(size);
			});

			// clear out cache
			Registries.playerAchievementCache.clear();
		});
	}

	/**
	 * Saves all the dirty instances to the database. (async)
	 */
	public static void saveDirty(){
		PlayerAchievements.saveDirtyAsync(null);
	}

	/**
	 * Saves all the dirty instances to the database. (async)
	 */
	public static void saveDirtyAsync(final @Nullable Runnable callback){
		final Set<PlayerAchievements> cache = Registries.playerAchievementCache.getValues()
			.stream()
			.filter(it -> it.dirty && !it.readOnly)
			.collect(Collectors.toSet());

		// instantly after getting the cache, we need to reset the state!
		cache.forEach(it -> it.dirty = false);

		if(!cache.isEmpty()){
			ServiceRegistry.database.getAchievementStorage()
				.saveProfileBatch(cache, callback);
		}else if(callback != null)
			callback.run();
	}

	/**
	 * Returns the cached instance for that given player.
	 */
	public static Optional<PlayerAchievements> getCachedByPlayer(OfflinePlayer pl){
		return Registries.playerAchievementCache.find(pl.getUniqueId());
	}

	/**
	 * Returns the cached instance for that given player uuid.
	 */
	public static Optional<PlayerAchievements> getCached(UUID uuid){
		return Registries.playerAchievementCache.find(uuid);
	}

	/**
	 * Acquires the PlayerAchievements instance for the given player on the server thread.
	 *
	 * Loads the instance from the cache or database.
	 */
	public static void acquireForPlayer(OfflinePlayer pl, Consumer<PlayerAchievements> callback){
		loadAndAcquire(pl.getUniqueId(), Scheduler.wrapOnMainThread(callback));
	}

	/**
	 * Acquires the PlayerAchievements instance for the given player.
	 *
	 * Loads the instance from the cache or database.
	 */
	public static void loadAndAcquireForPlayer(OfflinePlayer pl, Consumer<PlayerAchievements> callback){
		loadAndAcquire(pl.getUniqueId(), callback);
	}

	/**
	 * Acquires the PlayerAchievements instance for the given player on the server thread.
	 *
	 * Loads the instance from the cache or database.
	 */
	public static void acquire(UUID uuid, Consumer<PlayerAchievements> callback){
		loadAndAcquire(uuid, Scheduler.wrapOnMainThread(callback));
	}

	/**
	 * Acquires the PlayerAchievements instance for the given player.
	 *
	 * Loads the instance from the cache or database.
	 */
	public static void loadAndAcquire(UUID uuid, Consumer<PlayerAchievements> callback){
		final Optional<PlayerAchievements> cached = getCached(uuid);

		if(cached.isPresent()){
			// On a cache hit the callback runs at once on the calling thread.
			callback.accept(cached.get());
			return;
		}

		final AtomicBoolean isFirst = new AtomicBoolean(false);

		// compute is atomic per key, so exactly one caller sees an empty queue and starts the
		// load.
		pendingLoads.compute(uuid, (key, queue) -> {
			if(queue == null){
				queue = new ConcurrentLinkedQueue<>();
				isFirst.set(true);
			}

			queue.add(callback);

			return queue;
		});

		if(isFirst.get()){
			ServiceRegistry.database.getAchievementStorage().loadProfile(uuid, (result, isReadOnly) -> {

				PlayerAchievements data = result;

				if(data == null)
					data = new PlayerAchievements(uuid, isReadOnly);

				// Storage opened read-only but returned a writable instance. It is rebuilt as a
				// read-only copy with the same dates.
				if(isReadOnly && !data.isReadOnly())
					data = new PlayerAchievements(uuid, true, data.earnDates);

				// store in cache
				Registries.playerAchievementCache.store(uuid, data);

				// achievement: obtained all achievements
				if(!data.isReadOnly()){
					final long allAchievementsCount = Registries.achievements.getValues()
						.stream()
						.filter(PlayerAchievement::isEnabled)
						.count();

					if(data.earnDates.size() >= allAchievementsCount - 1)
						data.earn(DefaultPlayerAchievement.OBTAIN_EVERY_ACHIEVEMENT);
				}

				// trigger callbacks
				final Queue<Consumer<PlayerAchievements>> toBeNotified = pendingLoads.remove(uuid);

				if(toBeNotified != null){
					for(Consumer<PlayerAchievements> listener : toBeNotified){
						// Each listener is isolated, so one failing callback does not keep the
						// others from receiving the data.
						try {
							listener.accept(data);
						}catch(Throwable t){
							t.printStackTrace();
						}
					}
				}
			});
		}
	}

	/**
	 * Validates that the given key is compatible with the entry's restrictions.
	 *
	 * @throws IllegalStateException if the given key is invalid
	 */
	public static void validateKey(String entryKey){
		// Length is measured in bytes of the default charset, at most 50. Only lowercase letters,
		// digits, '_' and ':' pass, and an empty key is accepted.
		final byte[] keyBytes = entryKey.getBytes();

		// validate length
		if(keyBytes.length > 50)
			throw new IllegalStateException("Key is longer than allowed (" + keyBytes.length + "/50)");

		// validate characters
		if(!entryKey.matches("^([a-z_0-9:_])*$"))
			throw new IllegalStateException("Key contains illegal characters");
	}
}
