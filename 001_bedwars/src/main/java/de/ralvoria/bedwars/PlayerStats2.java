package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerStatChangeEvent;
import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.api.player.PlayerStats;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Either;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * The stats of a player: numbers under namespaced keys. Every all-time instance carries the
 * stats of the current round as its game stats. Zero values are not stored, missing keys read as
 * 0. Changes of the all-time stats set dirty (only GENERIC ones) and changed; read-only instances
 * are never written back.
 */
public class PlayerStats2 implements PlayerStats {

	/**
	 * Keys that are computed by the storage (the rank) and are never written back.
	 */
	public static final Set<String> INTERNAL_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		"bedwars:rank", "bedwars:cache_rank")));

	/**
	 * Callbacks waiting on a storage load that is already running, per UUID. Only the first
	 * request starts the load.
	 */
	private static final Map<UUID, Queue<Consumer<PlayerStats2>>> pendingLoads = new ConcurrentHashMap<>();

	private final UUID playerUUID;
	private volatile boolean readOnly;
	private final Map<String, Number> values = new ConcurrentHashMap<>();
	/**
	 * The stats of the current round; null for the game stats themselves.
	 */
	@Nullable private final PlayerStats2 gameStats;
	/**
	 * The all-time stats these game stats belong to; null for the all-time stats.
	 */
	@Nullable private final PlayerStats2 totalStats;
	private volatile boolean dirty = false;
	private volatile boolean changed = false;

	public PlayerStats2(UUID uuid, boolean readOnly){
		Validate.notNull(uuid, "uuid");

		this.playerUUID = uuid;
		this.readOnly = readOnly;
		this.totalStats = null;
		this.gameStats = new PlayerStats2(this);
	}

	private PlayerStats2(PlayerStats2 totalStats){
		this.playerUUID = totalStats.playerUUID;
		this.readOnly = totalStats.readOnly;
		this.totalStats = totalStats;
		this.gameStats = null;
	}

	@Override
	public UUID getPlayerUUID(){
		return this.playerUUID;
	}

	@Override
	public boolean isGameStats(){
		return this.totalStats != null;
	}

	@Override
	public PlayerStats2 getGameStats(){
		return this.gameStats != null ? this.gameStats : this;
	}

	/**
	 * The all-time stats; the instance itself when it holds them.
	 */
	public PlayerStats2 getTotalStats(){
		return this.totalStats != null ? this.totalStats : this;
	}

	@Override
	public void resetGameStats(){
		getGameStats().values.clear();
		getGameStats().changed = true;
	}

	@Override
	public Number get(String key){
		return this.values.getOrDefault(key, 0);
	}

	@Override
	public Number set(String key, Number value, AttributeChangeCause cause){
		Validate.notNull(value, "value");
		validateKey(key);

		final AtomicReference<Number> previous = new AtomicReference<>(0);

		final Number stored = this.values.compute(key, (k, oldValue) -> {
			if(oldValue == null)
				oldValue = 0;

			previous.set(oldValue);

			if(oldValue.equals(value))
				return nullIfZero(oldValue);

			Number newValue = value;

			// only generic and remote changes are announced, loading and migrations are not
			if(cause == AttributeChangeCause.GENERIC || cause == AttributeChangeCause.REMOTE){
				final PlayerStatChangeEvent event = new PlayerStatChangeEvent(
					this,
					cause == AttributeChangeCause.REMOTE, !Bukkit.isPrimaryThread(),
					key, oldValue, value);

				Bukkit.getPluginManager().callEvent(event);

				if(event.isCancelled())
					return nullIfZero(oldValue);

				newValue = event.getNewValue();
			}

			return nullIfZero(newValue);
		});

		if(previous.get().doubleValue() != (stored != null ? stored.doubleValue() : 0D)){
			if(cause == AttributeChangeCause.GENERIC && !isGameStats())
				this.dirty = true;

			this.changed = true;
		}

		return previous.get();
	}

	@Override
	public Number add(String key, Number value, AttributeChangeCause cause){
		final Number current = get(key);
		final Number sum;

		if(isDecimal(current) || isDecimal(value))
			sum = current.doubleValue() + value.doubleValue();
		else
			sum = current.longValue() + value.longValue();

		set(key, sum, cause);

		return get(key);
	}

	@Override
	public Set<Map.Entry<String, Number>> entrySet(){
		return Collections.unmodifiableSet(this.values.entrySet());
	}

	/**
	 * The live map of the stored values. Writes through it neither fire events nor set dirty.
	 */
	public Map<String, Number> getValues(){
		return this.values;
	}

	public boolean isReadOnly(){
		return this.readOnly;
	}

	public void setReadOnly(boolean readOnly){
		this.readOnly = readOnly;
	}

	public boolean isDirty(){
		return this.dirty;
	}

	public void setDirty(boolean dirty){
		this.dirty = dirty;
	}

	/**
	 * Whether a value changed since the flag was last cleared (e.g. to update scoreboards).
	 */
	public boolean isChanged(){
		return this.changed;
	}

	public void setChanged(boolean changed){
		this.changed = changed;
	}

	@Override
	public void save(@Nullable Runnable callback){
		final PlayerStats2 total = getTotalStats();

		// nothing to write, but the callback still runs so that callers waiting on it continue
		if(!total.dirty || total.readOnly || ServiceRegistry.database == null){
			if(callback != null)
				callback.run();

			return;
		}

		// cleared before the write starts, so a change made during the save marks it dirty again
		total.dirty = false;

		ServiceRegistry.database.getStatsStorage().savePlayer(total, callback);
	}

	private static Number nullIfZero(Number value){
		return value.doubleValue() != 0D ? value : null;
	}

	private static boolean isDecimal(Number number){
		return number instanceof Double || number instanceof Float;
	}

	/**
	 * Saves the cached instance of the player if it is dirty and removes it from the cache.
	 */
	public static void unload(UUID uuid){
		final Optional<PlayerStats2> cached = Registries.playerStatsCache.removeKey(uuid);

		if(cached.isPresent() && cached.get().dirty)
			cached.get().save();
	}

	/**
	 * Saves all the cached instances (async) and clears the cache.
	 */
	public static void saveAll(){
		saveAll(null);
	}

	/**
	 * Saves all the cached instances (async) and clears the cache. The callback receives the
	 * number of instances that were cached.
	 */
	public static void saveAll(@Nullable IntConsumer callback){
		ServiceRegistry.database.execute(() -> {
			final int size = Registries.playerStatsCache.size();

			saveDirtyAsync(() -> {
				if(callback != null)
					callback.accept(size);
			});

			Registries.playerStatsCache.clear();
		});
	}

	/**
	 * Saves all the dirty cached instances (async).
	 */
	public static void saveDirty(){
		saveDirtyAsync(null);
	}

	/**
	 * Saves all the dirty cached instances (async).
	 */
	public static void saveDirtyAsync(@Nullable Runnable callback){
		final Set<PlayerStats2> dirtyStats = Registries.playerStatsCache.getValues()
			.stream()
			.filter(it -> it.dirty && !it.readOnly)
			.collect(Collectors.toSet());

		// reset right away, so later changes mark them dirty again
		dirtyStats.forEach(it -> it.dirty = false);

		if(!dirtyStats.isEmpty())
			ServiceRegistry.database.getStatsStorage().savePlayerBatch(dirtyStats, callback);
		else if(callback != null)
			callback.run();
	}

	public static Optional<PlayerStats2> getCached(OfflinePlayer player){
		return getCached(player.getUniqueId());
	}

	public static Optional<PlayerStats2> getCached(UUID uuid){
		return Registries.playerStatsCache.find(uuid);
	}

	/**
	 * Loads the stats from the cache or the storage; the callback runs on the server thread.
	 */
	public static void load(OfflinePlayer player, Consumer<PlayerStats2> callback){
		load(player.getUniqueId(), callback);
	}

	/**
	 * Loads the stats from the cache or the storage; the callback runs on the server thread.
	 */
	public static void load(UUID uuid, Consumer<PlayerStats2> callback){
		loadAsync(uuid, Scheduler.wrapOnMainThread(callback));
	}

	/**
	 * Loads the stats from the cache or the storage; the callback runs on the thread that
	 * finishes the load (at once on a cache hit).
	 */
	public static void loadAsync(OfflinePlayer player, Consumer<PlayerStats2> callback){
		loadAsync(player.getUniqueId(), callback);
	}

	/**
	 * Loads the stats from the cache or the storage; the callback runs on the thread that
	 * finishes the load (at once on a cache hit).
	 */
	public static void loadAsync(UUID uuid, Consumer<PlayerStats2> callback){
		final Optional<PlayerStats2> cached = getCached(uuid);

		if(cached.isPresent()){
			callback.accept(cached.get());
			return;
		}

		final AtomicBoolean isFirst = new AtomicBoolean(false);

		// compute is atomic per key, so exactly one caller sees no queue and starts the load
		pendingLoads.compute(uuid, (key, queue) -> {
			if(queue == null){
				queue = new ConcurrentLinkedQueue<>();
				isFirst.set(true);
			}

			queue.add(callback);

			return queue;
		});

		if(!isFirst.get())
			return;

		ServiceRegistry.database.getStatsStorage().loadPlayer(Either.left(uuid), (result, readOnly) -> {
			PlayerStats2 stats = result;

			if(stats == null)
				stats = new PlayerStats2(uuid, readOnly);

			Registries.playerStatsCache.store(uuid, stats);

			final Queue<Consumer<PlayerStats2>> toBeNotified = pendingLoads.remove(uuid);

			if(toBeNotified == null)
				return;

			for(Consumer<PlayerStats2> listener : toBeNotified){
				// one failing callback must not keep the others from their data
				try{
					listener.accept(stats);
				}catch(Throwable t){
					t.printStackTrace();
				}
			}
		});
	}

	/**
	 * Looks the stats up by the player's name; empty when no player of that name is known. The
	 * callback runs on the server thread.
	 */
	public static void findByName(String name, Consumer<Optional<PlayerStats2>> callback){
		final Consumer<Optional<PlayerStats2>> syncCallback = Scheduler.wrapOnMainThread(callback);

		// online players are loaded by their UUID
		for(Player player : Bukkit.getOnlinePlayers()){
			if(player.getName().equalsIgnoreCase(name)){
				loadAsync(player.getUniqueId(), stats -> syncCallback.accept(Optional.of(stats)));
				return;
			}
		}

		ServiceRegistry.database.getStatsStorage().loadPlayer(Either.right(name), (result, readOnly) -> {
			if(result == null){
				syncCallback.accept(Optional.empty());
				return;
			}

			// an instance that is cached already wins, so that no two instances of one player exist
			final Optional<PlayerStats2> cached = Registries.playerStatsCache.storeIfAbsent(result.getPlayerUUID(), result);

			syncCallback.accept(Optional.of(cached.orElse(result)));
		});
	}

	/**
	 * Keys may be at most 50 bytes long and may only contain lowercase letters, digits, '_'
	 * and ':'.
	 *
	 * @throws IllegalStateException if the given key is invalid
	 */
	public static void validateKey(String key){
		final byte[] bytes = key.getBytes();

		if(bytes.length > 50)
			throw new IllegalStateException("Key is longer than allowed (" + bytes.length + "/50)");

		if(!key.matches("^([a-z_0-9:_])*$"))
			throw new IllegalStateException("Key contains illegal characters");
	}
}
