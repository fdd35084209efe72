package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerStatChangeEvent;
import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.api.player.PlayerStats;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Either;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Holds one player's numeric stats under validated keys. An instance built without an owner
 * owns a second instance, the stats of the current round; that inner one has no inner instance
 * of its own. Read-only instances are never written back.
 */
public class PlayerStats2 implements PlayerStats {

	/**
	 * Keys that are computed by the storage (the rank) and are never written back.
	 */
	public static final Set<String> INTERNAL_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		"bedwars:rank", "bedwars:cache_rank")));

	// Static
	private static Map<UUID, Queue<Consumer<PlayerStats2>>> pendingLoads = new ConcurrentHashMap<>();

	// Member
	private final UUID uuid;
	/**
	 * Set only on the outer instance, where it holds the current round's stats. Null on the inner
	 * one.
	 */
	private final PlayerStats2 globalStats;
	/**
	 * Set only on the inner instance, pointing to its outer all-time owner.
	 */
	@Nullable private final PlayerStats2 totalStats;
	private final Map<String, Number> values = new HashMap<>();
	private boolean readOnly;
	/**
	 * save and saveDirty clear unsaved; modified is cleared only through setChanged.
	 */
	private boolean unsaved = false, modified = false;

	/**
	 * Instances built from outside are always outer ones with a round instance of their own.
	 */
	public PlayerStats2(UUID uuid, boolean readOnly){
		this(uuid, readOnly, null);
	}

	private PlayerStats2(UUID uuid, boolean readOnly, @Nullable PlayerStats2 totalStats){
		this.uuid = uuid;
		this.readOnly = readOnly;
		this.totalStats = totalStats;
		// The inner instance is given its owner so it doesn't create another instance without end.
		this.globalStats = totalStats == null
				? new PlayerStats2(uuid, readOnly, this)
				: null;
	}

	@Override
	public boolean isGameStats(){
		// The inner instance has no globalStats, and that is what marks it as the round's stats.
		return this.globalStats == null;
	}

	@Override
	public void resetGameStats(){
		// On the outer instance this clears the inner instance's map, not its own.
		if(this.globalStats != null)
			this.globalStats.values.clear();
		else
			this.values.clear();
	}

	@Override
	public Number get(String key){
		// A missing key reads as Integer 0, while set and add fall back to 0.0.
		return this.values.getOrDefault(key, 0);
	}

	@Override
	public Number set(String key, Number value, AttributeChangeCause cause){
		validateKey(key);

		// only generic and remote changes are announced, loading and migrations are not
		if(cause == AttributeChangeCause.GENERIC || cause == AttributeChangeCause.REMOTE){
			// The async flag follows the calling thread, since Bukkit refuses to fire a
			// synchronous event off the main thread and an async one on it.
			final PlayerStatChangeEvent event = new PlayerStatChangeEvent(this, cause == AttributeChangeCause.REMOTE, !Bukkit.isPrimaryThread(), key, get(key), value);

			Bukkit.getPluginManager().callEvent(event);

			// A cancelled change stores nothing and returns the current value.
			if(event.isCancelled())
				return get(key);

			// Listeners may replace the value that gets stored.
			value = event.getNewValue();
		}

		final Number previous = this.values.put(key, value);
		// Values are compared with equals, so replacing Integer 1 with Double 1.0 counts as a
		// change.
		final boolean hasChanged = previous == null || !previous.equals(value);

		if(hasChanged){
			// only generic changes of the all-time stats are to be saved
			if(cause == AttributeChangeCause.GENERIC && !isGameStats())
				this.unsaved = true;
			this.modified = true;
		}

		// On a first write the previous value is returned as Double 0.0.
		return previous != null
				? previous
				: 0d;
	}

	@Override
	public Number add(String key, Number value, AttributeChangeCause cause){
		validateKey(key);

		// Adding zero leaves the map and both flags untouched.
		if(value.doubleValue() == 0d)
			return this.values.getOrDefault(key, 0d);

		// The stored result is always a Double: old Integer 3 plus 2 stores and returns 5.0. It
		// is set as any value is, with its event.
		set(key, get(key).doubleValue() + value.doubleValue(), cause);

		// what is added to the all-time stats happened in the current round as well
		if(!isGameStats())
			getGameStats().add(key, value, cause);

		// This is the value after listeners had their say, which may differ from the old value
		// plus the amount.
		return get(key);
	}

	@Override
	public Set<Map.Entry<String, Number>> entrySet(){
		// A read-only view of the live map, so later changes show through it.
		return Collections.unmodifiableSet(this.values.entrySet());
	}

	@Override
	public void save(@Nullable Runnable callback){
		// The flag is cleared before the hand-off, so repeated calls during a pending write do
		// nothing; the callback still runs, so that callers waiting on it continue.
		if(!this.unsaved || this.readOnly){
			if(callback != null)
				callback.run();

			return;
		}
		this.unsaved = false;

		ServiceRegistry.database.getStatsStorage().savePlayer(this, callback);
	}

	// Static
	public static void unload(UUID uuid){
		// The entry leaves the registry whether or not it needs saving.
		final Optional<PlayerStats2> playerData = Registries.playerStatsCache.removeKey(uuid);

		// Saved after removal from the registry, so the write holds the last in-memory values.
		if(playerData.isPresent() && playerData.get().unsaved)
			playerData.get().save();
	}

	public static void saveAll(){
		saveAll(null);
	}

	/**
	 * The callback receives the number of instances that were loaded.
	 */
	public static void saveAll(@Nullable IntConsumer callback){
		// Taken before the clear below, which would otherwise make it 0.
		final int size = Registries.playerStatsCache.size();

		for(PlayerStats2 data:Registries.playerStatsCache.getValues())
			if(data.unsaved)
				data.save();

		// The callback runs right after the saves are started, without waiting for any of them.
		Registries.playerStatsCache.clear();

		if(callback != null)
			callback.accept(size);
	}

	public static void saveDirty(){
		saveDirtyAsync(null);
	}

	public static void saveDirtyAsync(@Nullable Runnable callback){
		// The filter clears each flag as it selects, so exactly the unsaved data goes into one
		// batched write.
		Set<PlayerStats2> needSaving = Registries.playerStatsCache.getValues().stream()
				.filter(data -> {
					if(data.unsaved && !data.readOnly){
						data.unsaved = false;
						return true;
					}else
						return false;
				})
				.collect(Collectors.toSet());

		if(!needSaving.isEmpty())
			ServiceRegistry.database.getStatsStorage().savePlayerBatch(needSaving, callback);
		else if(callback != null)
			callback.run();
	}

	public static Optional<PlayerStats2> getCached(OfflinePlayer player){
		return Registries.playerStatsCache.find(player.getUniqueId());
	}

	public static Optional<PlayerStats2> getCached(UUID uuid){
		return Registries.playerStatsCache.find(uuid);
	}

	public static void load(OfflinePlayer player, Consumer<PlayerStats2> callback){
		// The callback is wrapped to run on the main thread. loadAsync hands it the data either at
		// once or after the load.
		loadAsync(player.getUniqueId(), Scheduler.wrapOnMainThread(callback));
	}

	public static void loadAsync(OfflinePlayer player, Consumer<PlayerStats2> callback){
		loadAsync(player.getUniqueId(), callback);
	}

	public static void load(UUID uuid, Consumer<PlayerStats2> callback){
		loadAsync(uuid, Scheduler.wrapOnMainThread(callback));
	}

	public static void loadAsync(UUID uuid, Consumer<PlayerStats2> callback){
		final Optional<PlayerStats2> playerData = Registries.playerStatsCache.find(uuid);

		if(playerData.isPresent()){
			// When already loaded, the callback runs at once on the calling thread.
			callback.accept(playerData.get());
			return;
		}

		// compute is atomic per key, so exactly one concurrent caller creates the queue and starts
		// the load. Later callers only enqueue.
		final AtomicBoolean isNewRequest = new AtomicBoolean(false);

		pendingLoads.compute(uuid, (key, queue) -> {
			if(queue == null){
				queue = new ConcurrentLinkedQueue<>();
				isNewRequest.set(true);
			}

			queue.add(callback);
			return queue;
		});

		if(isNewRequest.get()){
			ServiceRegistry.database.getStatsStorage().loadPlayer(Either.left(uuid), (pd, readOnly) -> {
				// A player with nothing stored gets empty data, never null.
				if(pd == null)
					pd = new PlayerStats2(uuid, readOnly);

				// Registered before the queue is drained, so requests arriving meanwhile take the
				// loaded path instead of starting a second load. An instance that a load by name
				// registered meanwhile wins, so its in-memory values are kept.
				pd = Registries.playerStatsCache.storeIfAbsent(uuid, pd).orElse(pd);
				RankingManager.updatePlayer(pd);

				// Removed only after the data is registered, so no callback that was enqueued is
				// left waiting.
				final Queue<Consumer<PlayerStats2>> queue = pendingLoads.remove(uuid);

				if(queue != null)
					for(Consumer<PlayerStats2> cb:queue){
						// A failing callback is logged and doesn't stop the others.
						try{
							cb.accept(pd);
						}catch(Throwable t){
							t.printStackTrace();
						}
					}
			});
		}
	}

	public static void findByName(String name, Consumer<Optional<PlayerStats2>> callback){
		loadByName(name, Scheduler.wrapOnMainThread(callback));
	}

	public static void loadByName(String name, Consumer<Optional<PlayerStats2>> callback){
		// an online player and a UUID are loaded by the UUID
		final Player player = Bukkit.getPlayerExact(name);

		if(player != null || NumberUtil.isUuid(name)){
			// UUID.fromString only runs after isUuid has accepted the name.
			loadAsync(player != null ? player.getUniqueId() : UUID.fromString(name), pd -> callback.accept(Optional.of(pd)));
			return;
		}

		// Loads by name bypass pendingLoads.
		ServiceRegistry.database.getStatsStorage().loadPlayer(Either.right(name), (pd, readOnly) -> {
			if(pd == null){
				callback.accept(Optional.empty());
				return;
			}

			final Optional<PlayerStats2> localDataOptional = Registries.playerStatsCache.find(pd.getPlayerUUID());

			// An instance already in the registry wins over the freshly loaded one, so its
			// in-memory values are kept.
			if(localDataOptional.isPresent()){
				callback.accept(localDataOptional);
				return;
			}

			Registries.playerStatsCache.store(pd.getPlayerUUID(), pd);
			RankingManager.updatePlayer(pd);
			callback.accept(Optional.of(pd));
		});
	}

	public static void validateKey(String key){
		// The limit is 50 bytes in the platform default charset. Only lowercase letters, digits,
		// underscore and colon are allowed, and an empty key passes.
		final byte[] bytes = key.getBytes();

		if(bytes.length > 50)
			throw new IllegalStateException("Key is longer than allowed ("+ bytes.length +"/50)");
		else if(!key.matches("^([a-z_0-9:_])*$"))
			throw new IllegalStateException("Key contains illegal characters");
	}

	@Override
	public UUID getPlayerUUID(){
		return this.uuid;
	}

	public PlayerStats2 getGlobalStats(){
		return this.globalStats;
	}

	/**
	 * The all-time stats; the instance itself when it holds them.
	 */
	public PlayerStats2 getTotalStats(){
		return this.totalStats != null ? this.totalStats : this;
	}

	/**
	 * The live map of the stored values. Writes through it neither fire events nor set unsaved.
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
		return this.unsaved;
	}

	public void setDirty(boolean b){
		// Setting this to false leaves pending changes out of the next save.
		this.unsaved = b;
	}

	public boolean isChanged(){
		return this.modified;
	}

	public void setChanged(boolean b){
		this.modified = b;
	}

	@Override
	public PlayerStats2 getGameStats(){
		// Null on the inner instance, which holds the round's stats itself.
		return getGlobalStats();
	}
}
