package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerPropertyChangeEvent;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayoutType;
import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.api.player.PlayerProperties;
import de.ralvoria.bedwars.game.shop.layout.HypixelV2ShopLayout;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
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

/**
 * Per-player string properties stored under lowercased keys. Only GENERIC changes mark the entry
 * for saving, and read-only entries are never written back.
 */
public class LeaderboardEntry implements PlayerProperties {

	private final static Map<UUID, Queue<Consumer<LeaderboardEntry>>> pendingLoads = new ConcurrentHashMap<>();

	@Getter private final UUID playerUUID;
	@Getter private final Map<String, String> properties = new ConcurrentHashMap<>();

	@Getter @Setter private boolean readOnly;

	@Setter
	private volatile boolean dirty = false;

	public LeaderboardEntry(UUID uuid, boolean readOnly){
		this.playerUUID = uuid;
		this.readOnly = readOnly;
	}

	public LeaderboardEntry(UUID uuid, boolean readOnly, Map<String, String> properties){
		this(uuid, readOnly);

		this.properties.putAll(properties);
	}

	@Override
	public Optional<String> get(String entryKey){
		// Keys are stored lowercased, so lookups are case-insensitive.
		return Optional.ofNullable(this.properties.get(entryKey.toLowerCase()));
	}

	@Override
	public Collection<String> getStoredKeys(){
		return Collections.unmodifiableCollection(this.properties.keySet());
	}

	@Override
	public void set(String entryKey, String newValue, AttributeChangeCause cause){
		applyChange(entryKey, newValue, true, cause);
	}

	@Override
	public Optional<String> replace(String entryKey, String newValue, AttributeChangeCause cause){
		return Optional.ofNullable(
			applyChange(entryKey, newValue, true, cause)
		);
	}

	@Override
	public Optional<String> remove(String entryKey, AttributeChangeCause cause){
		return Optional.ofNullable(
			applyChange(entryKey, null, false, cause)
		);
	}

	/**
	 * Returns the previous value, or null. shouldHaveNewValue false means removal, which skips
	 * validation.
	 */
	private String applyChange(String entryKey, @Nullable String newValue, boolean shouldHaveNewValue, AttributeChangeCause cause){
		if(shouldHaveNewValue){
			// validate the new value
			Objects.requireNonNull(newValue, "value");

			// validate key and value
			final String errorMessage = validateEntry(entryKey, newValue);

			if(errorMessage != null)
				throw new IllegalStateException(errorMessage);
		}

		entryKey = entryKey.toLowerCase();

		final String prevValue = properties.get(entryKey);

		// if it is the same thing, always return the prevValue
		if(prevValue != null && prevValue.equals(newValue))
			return prevValue;

		// call event
		if(cause == AttributeChangeCause.GENERIC || cause == AttributeChangeCause.REMOTE){
			PlayerPropertyChangeEvent e = new PlayerPropertyChangeEvent(
				this,
				cause == AttributeChangeCause.REMOTE,
				!Bukkit.isPrimaryThread(),
				entryKey,
				prevValue,
				newValue
			);
			Bukkit.getPluginManager().callEvent(e);

			if(e.isCancelled())
				return prevValue;

			// Whatever value a listener leaves in the event is what gets stored.
			newValue = e.getNewValue();
		}

		// check again
		if(Objects.equals(prevValue, newValue))
			return prevValue;

		// if it comes from a 'generic' source, set the state to 'dirty'
		if(cause == AttributeChangeCause.GENERIC)
			this.dirty = true;

		// change stored value
		if(newValue != null)
			properties.put(entryKey, newValue);
		else
			properties.remove(entryKey);

		return prevValue;
	}

	@Override
	public void save(final @Nullable Runnable callback){
		if(!this.dirty || this.readOnly){
			if(callback != null)
				callback.run();

			return;
		}

		// Cleared before the write, so edits made during the save are picked up by the next one.
		this.dirty = false;

		ServiceRegistry.database.getPropertiesStorage()
			.saveProperties(this, callback);
	}

	@Override
	public ShopItem[] getShopHypixelV2QuickBuyItems(){
		// The slot count depends on the number of shop pages. Zero returns an empty array without
		// querying storage.
		final int maxItems = HypixelV2ShopLayout.getQuickBuySlotsCount(Registries.shopPages.size());

		if(maxItems == 0)
			return new ShopItem[0];

		return ((HypixelV2ShopLayout) ShopLayoutType.HYPIXEL_V2.getLayout().getHandler())
			.getQuickBuyItems(null, this, maxItems, Registries.shopPages.getValues());
	}

	@Override
	public void setShopHypixelV2QuickBuyItems(ShopItem[] items){
		Validate.notNull(items, "items");

		HypixelV2ShopLayout.saveQuickBuyItems(this, items);
	}

	/**
	 * Saves this instance to the database if it is dirty.
	 *
	 * Automatically removes it from the cache.
	 */
	public static void saveIfLoaded(UUID uuid){
		// Removed from the cache either way. save() itself skips clean or read-only entries.
		final Optional<LeaderboardEntry> cached = Registries.playerPropertyCache.removeKey(uuid);

		if(cached.isPresent())
			cached.get().save();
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
			// Counted before the cache is cleared. The callback gets the cached count, not the
			// number saved.
			final int size = Registries.playerPropertyCache.size();

			LeaderboardEntry.saveDirtyAsync(() -> {
				// trigger callback
				if(callback != null)
					callback.accept(size);
			});

			// clear out cache
			Registries.playerPropertyCache.clear();
		});
	}

	/**
	 * Saves all the dirty instances to the database. (async)
	 */
	public static void saveDirty(){
		LeaderboardEntry.saveDirtyAsync(null);
	}

	/**
	 * Saves all the dirty instances to the database. (async)
	 */
	public static void saveDirtyAsync(final @Nullable Runnable callback){
		final Set<LeaderboardEntry> cache = Registries.playerPropertyCache.getValues()
			.stream()
			.filter(it -> it.dirty && !it.readOnly)
			.collect(Collectors.toSet());

		// instantly after getting the cache, we need to reset the state!
		cache.forEach(it -> it.dirty = false);

		if(!cache.isEmpty()){
			ServiceRegistry.database.getPropertiesStorage()
				.savePropertiesBatch(cache, callback);
		}else if(callback != null)
			callback.run();
	}

	/**
	 * Returns the cached instance for that given player.
	 */
	public static Optional<LeaderboardEntry> getCachedByPlayer(OfflinePlayer pl){
		return Registries.playerPropertyCache.find(pl.getUniqueId());
	}

	/**
	 * Returns the cached instance for that given player uuid.
	 */
	public static Optional<LeaderboardEntry> getCached(UUID uuid){
		return Registries.playerPropertyCache.find(uuid);
	}

	/**
	 * Acquires the PlayerProperties instance for the given player on the server thread.
	 *
	 * Loads the instance from the cache or database.
	 */
	public static void acquireForPlayer(OfflinePlayer pl, Consumer<LeaderboardEntry> callback){
		loadAndAcquire(pl.getUniqueId(), Scheduler.wrapOnMainThread(callback));
	}

	/**
	 * Acquires the PlayerProperties instance for the given player.
	 *
	 * Loads the instance from the cache or database.
	 */
	public static void loadAndAcquireForPlayer(OfflinePlayer pl, Consumer<LeaderboardEntry> callback){
		loadAndAcquire(pl.getUniqueId(), callback);
	}

	/**
	 * Acquires the PlayerProperties instance for the given player on the server thread.
	 *
	 * Loads the instance from the cache or database.
	 */
	public static void acquire(UUID uuid, Consumer<LeaderboardEntry> callback){
		loadAndAcquire(uuid, Scheduler.wrapOnMainThread(callback));
	}

	/**
	 * Acquires the PlayerProperties instance for the given player.
	 *
	 * Loads the instance from the cache or database.
	 */
	public static void loadAndAcquire(UUID uuid, Consumer<LeaderboardEntry> callback){
		final Optional<LeaderboardEntry> cached = getCached(uuid);

		if(cached.isPresent()){
			// On a cache hit the callback runs at once on the calling thread.
			callback.accept(cached.get());
			return;
		}

		final AtomicBoolean isFirst = new AtomicBoolean(false);

		// compute is atomic per key, so only the first caller starts the database load.
		pendingLoads.compute(uuid, (key, queue) -> {
			if(queue == null){
				queue = new ConcurrentLinkedQueue<>();
				isFirst.set(true);
			}

			queue.add(callback);

			return queue;
		});

		if(isFirst.get()){
			ServiceRegistry.database.getPropertiesStorage().loadProperties(uuid, (result, isReadOnly) -> {

				LeaderboardEntry data = result;

				if(data == null)
					data = new LeaderboardEntry(uuid, isReadOnly);

				// Storage opened read-only but returned a writable entry. It is copied into a
				// read-only one with the same properties.
				if(isReadOnly && !data.isReadOnly())
					data = new LeaderboardEntry(uuid, true, data.properties);

				// store in cache
				Registries.playerPropertyCache.store(uuid, data);

				// trigger callbacks
				final Queue<Consumer<LeaderboardEntry>> toBeNotified = pendingLoads.remove(uuid);

				if(toBeNotified != null){
					for(Consumer<LeaderboardEntry> listener : toBeNotified){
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
	 * Validates that the given key-value pair is compatible with the entries restrictions.
	 *
	 * @return null if no problems have been found; otherwise the error message
	 */
	public static @Nullable String validateEntry(String entryKey, String entryValue){
		// validate value
		final byte[] valueBytes = entryValue.getBytes(StandardCharsets.UTF_8);

		// Measured in UTF-8 bytes. For example, 3000 three-byte characters make 9000 bytes and are
		// rejected.
		if(valueBytes.length > 8192)
			return "Value is longer than allowed (" + valueBytes.length + "/8192)";

		// validate key
		final byte[] keyBytes = entryKey.getBytes();

		// validate length
		if(keyBytes.length > 50)
			return "Key is longer than allowed (" + keyBytes.length + "/50)";

		// validate characters
		if(!entryKey.matches("^([a-z_0-9:_])*$"))
			return "Key contains illegal characters";

		// Null means both key and value are acceptable.
		return null;
	}
}
