/*
 * Holds the plugin's shared lookup tables as static stores behind one abstract key-value API, with
 * three backings. ConcurrentMapStore wraps a ConcurrentHashMap. When it is built as listed, it
 * mirrors each insert, replace and removal into a copy-on-write list, so getValues() keeps
 * first-insertion order. CaseInsensitiveStore extends it and lower-cases every String key before
 * delegating. ExpiringUuidStore wraps a Guava cache that drops an entry 11 minutes after it was
 * last read or written, and passes only those automatic drops to a save handler. The shared
 * clear() removes just this plugin's entries from stores of RegistryEntry values and empties any
 * other store through clearStorage().
 */
package de.ralvoria.bedwars;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalNotification;

import de.ralvoria.bedwars.api.BedwarsAddon;
import de.ralvoria.bedwars.api.arena.picker.ArenaSelector;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariable;
import de.ralvoria.bedwars.api.game.lobby.LobbyItemHandler;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayout;
import de.ralvoria.bedwars.api.game.spawner.CustomDropTypeHandler;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItem;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandler;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandler;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayout;
import de.ralvoria.bedwars.api.hook.CloudSystemHook;
import de.ralvoria.bedwars.api.hook.NicknamingHook;
import de.ralvoria.bedwars.api.hook.PartiesHook;
import de.ralvoria.bedwars.api.message.DefaultMessageMappings;
import de.ralvoria.bedwars.api.player.PlayerAchievement;
import de.ralvoria.bedwars.api.player.PlayerAchievements;
import de.ralvoria.bedwars.api.player.PlayerProperties;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.api.player.PlayerStats;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.Material;
import org.bukkit.plugin.Plugin;

public abstract class Registries<TKey, TValue> {

	/**
	 * Listed stores (true here) return values from getValues() in the order their keys were first
	 * added, and a replaced value takes the old one's place.
	 */
	public static final Registries<String, PlayerAchievement> achievements = new CaseInsensitiveStore<>(true);
	public static final Registries<String, PlayerStatSet> statSets = new CaseInsensitiveStore<>(true);

	/**
	 * Each player cache hands a value to its save method only when the cache drops it by expiry,
	 * size or garbage collection; removeKey, clear and overwriting through store do not call it.
	 */
	public static final Registries<UUID, de.ralvoria.bedwars.PlayerAchievements> playerAchievementCache = new ExpiringUuidStore<>(PlayerAchievements::save);
	public static final Registries<UUID, LeaderboardEntry> playerPropertyCache = new ExpiringUuidStore<>(PlayerProperties::save);
	public static final Registries<UUID, PlayerStats2> playerStatsCache = new ExpiringUuidStore<>(PlayerStats::save);
	// the same caches for the player data classes that 002's storage handlers (AbstractStorage) load and save
	public static final Registries<UUID, PlayerStatsData> playerStats = new ExpiringUuidStore<>(PlayerStats::save);
	public static final Registries<UUID, PlayerAchievementsData> playerAchievements = new ExpiringUuidStore<>(PlayerAchievements::save);
	public static final Registries<UUID, de.ralvoria.bedwars.game.playerdata.PlayerProperties> playerProperties = new ExpiringUuidStore<>(PlayerProperties::save);

	/**
	 * Among the shop stores only shopPages is listed, so its getValues() keeps insertion order
	 * while the others return the map's unordered live view.
	 */
	public static final Registries<String, ShopPage2> shopPages = new ConcurrentMapStore<>(true);
	public static final Registries<String, ShopItem2> shopItems = new ConcurrentMapStore<>(false);
	public static final Registries<UUID, AbstractShopProduct> shopProducts = new ConcurrentMapStore<>(false);
	public static final Registries<Material, Collection<AbstractShopProduct>> itemsByMaterial = new ConcurrentMapStore<>(false);

	public static final Registries<String, BuyGroupImpl> buyGroups = new CaseInsensitiveStore<>(false);
	public static final Registries<String, RegistryEntry<ShopLayout>> shopLayouts = new CaseInsensitiveStore<>(true);
	public static final Registries<String, UpgradeImpl> upgrades = new CaseInsensitiveStore<>(true);
	public static final Registries<String, RegistryEntry<UpgradeTriggerHandler>> upgradeTriggers = new CaseInsensitiveStore<>(false);
	public static final Registries<String, RegistryEntry<UpgradeShopLayout>> upgradeLayouts = new CaseInsensitiveStore<>(true);

	public static final Registries<String, Spawner2> dropTypes = new CaseInsensitiveStore<>(true);
	public static final Registries<String, RegistryEntry<CustomDropTypeHandler>> dropTypeHandlers = new CaseInsensitiveStore<>(false);

	public static final Registries<Integer, SpectatorHandler> spectatorItems = new ConcurrentMapStore<>(false);
	public static final Registries<String, RegistryEntry<SpectatorItemHandler>> spectatorItemHandlers = new CaseInsensitiveStore<>(false);

	public static final Registries<Integer, Collection<LobbyItemImpl>> lobbyItems = new ConcurrentMapStore<>(false);
	public static final Registries<String, RegistryEntry<LobbyItemHandler>> lobbyItemHandlers = new CaseInsensitiveStore<>(false);

	public static final Registries<String, RegistryEntry<ArenaSelector>> arenaSelectors = new CaseInsensitiveStore<>(false);
	public static final Registries<String, RegistryEntry<ArenaConditionVariable<?>>> arenaConditionVariables = new CaseInsensitiveStore<>(false);

	public static final Registries<PartiesHook, Runnable> partiesHookRunnables = new ConcurrentMapStore<>(false);
	public static final Registries<NicknamingHook, Runnable> nicknamingHookRunnables = new ConcurrentMapStore<>(false);
	public static final Registries<CloudSystemHook, Runnable> cloudHookRunnables = new ConcurrentMapStore<>(false);

	public static final Registries<String, RegistryEntry<SpecialItem>> specialItems = new CaseInsensitiveStore<>(false);

	public static final Registries<String, WorldUtil> worlds = new ConcurrentMapStore<>(false);
	// the world stores of 002's hologram system (HologramHolder), by world name
	public static final Registries<String, WorldSpecialBlockStorage> worldStorages = new ConcurrentMapStore<>(false);
	public static final Registries<String, ArenaLayout> arenaLayouts = new CaseInsensitiveStore<>(false);
	public static final Registries<String, BedwarsAddon> addons = new CaseInsensitiveStore<>(false);

	/**
	 * Values here are collections rather than RegistryEntry, so clear() empties this store
	 * completely.
	 */
	public static final Registries<Plugin, Collection<Runnable>> pluginCleanups = new ConcurrentMapStore<>(false);
	public static final Registries<DefaultMessageMappings, Runnable> messageMappingRunnables = new ConcurrentMapStore<>(false);

	/**
	 * An absent key gives an empty Optional; the map-backed stores throw NullPointerException on a
	 * null key because ConcurrentHashMap rejects null keys.
	 */
	public abstract Optional<TValue> find(TKey key);
	public abstract void store(TKey key, TValue value);
	public abstract Optional<TValue> storeIfAbsent(TKey key, TValue value);
	public abstract Optional<TValue> replaceValue(TKey key, TValue value);
	/**
	 * The remapping receives null for an absent key, and a null result leaves or makes the key
	 * absent, as with Map.compute; it runs while the backing map holds that key, so it must not
	 * modify the same store.
	 */
	public abstract void update(TKey key, Function<? super TValue, ? extends TValue> remapping);
	public abstract boolean holdsValue(TKey key, TValue value);
	public abstract boolean containsKey(TKey key);
	public abstract boolean containsValue(TValue value);
	public abstract Optional<TValue> removeKey(TKey key);
	public abstract boolean removeEntry(TKey key, TValue value);
	public abstract Set<TKey> getKeys();
	public abstract Collection<TValue> getValues();
	public abstract int size();
	public abstract boolean isEmpty();
	/**
	 * clear() calls this when the first value is not a RegistryEntry.
	 */
	protected abstract void clearStorage();

	// Stores holding RegistryEntry values only drop the entries registered by this plugin itself,
	// any other store is cleared completely
	@SuppressWarnings("unchecked")
	public void clear() {
		// The first value decides how the whole store is treated; an empty store yields no value,
		// so nothing is removed and clearStorage() is not called.
		final Iterator<TValue> iterator = getValues().iterator();

		if (iterator.hasNext()) {
			final Object firstValue = iterator.next();

			if (firstValue instanceof RegistryEntry<?>) {
				final RegistryEntry<TValue> entry = (RegistryEntry<TValue>) firstValue;

				// Identity check: entries whose plugin is any other instance stay in the store,
				// together with their cleanup runnables.
				if (entry.plugin == MBedwars.instance) {
					removeRegisteredValue(entry);
					ConfigUtil.removePluginRunnable(entry.plugin, entry.cleanup);
				}
			} else {
				clearStorage();
				return;
			}
		}

		// The same iterator continues past the first value and casts each remaining one without a
		// check, so a store whose first value is a RegistryEntry must hold only RegistryEntry
		// values.
		while (iterator.hasNext()) {
			final RegistryEntry<TValue> entry = (RegistryEntry<TValue>) iterator.next();

			if (entry.plugin == MBedwars.instance) {
				removeRegisteredValue(entry);
				ConfigUtil.removePluginRunnable(entry.plugin, entry.cleanup);
			}
		}
	}

	// removes every key mapped to exactly this value, through removeKey so listed stores stay in step
	private void removeRegisteredValue(final Object value) {
		// Scans every key for each removed value, so clearing n entries costs about n squared
		// lookups; keys are removed while the key set is being walked.
		for (final TKey key : getKeys()) {
			// Compares by identity, not equals(), so only keys mapped to this very entry object
			// are removed.
			if (find(key).orElse(null) == value)
				removeKey(key);
		}
	}

	/**
	 * Pairs a registered value with the plugin that registered it and a cleanup runnable; clear()
	 * uses the plugin for its identity check and hands both plugin and cleanup to
	 * ConfigUtil.removePluginRunnable.
	 */
	@AllArgsConstructor
	public static class RegistryEntry<T> {
		@Getter private final Plugin plugin;
		private final T value;
		@Getter private final Runnable cleanup;

		public T get() {
			return this.value;
		}
	}

	static class ConcurrentMapStore<TKey, TValue> extends Registries<TKey, TValue> {

		/**
		 * ConcurrentHashMap rejects null keys and values, so store, storeIfAbsent and replaceValue
		 * throw NullPointerException on either.
		 */
		private final Map<TKey, TValue> entries = new ConcurrentHashMap<>();
		private final Collection<TValue> valueView;
		private final boolean listed;

		// when listed, values are mirrored into a separate list that keeps their insertion order
		public ConcurrentMapStore(final boolean listed) {
			// Unlisted stores expose the map's live values() view, so getValues() reflects later
			// changes in hash order; listed stores start with an empty CopyOnWriteArrayList that
			// notifyChange keeps in step with the map.
			this.valueView = listed ? new CopyOnWriteArrayList<>() : this.entries.values();
			this.listed = listed;
		}

		@Override
		public Optional<TValue> find(final TKey key) {
			return Optional.ofNullable(this.entries.get(key));
		}

		@Override
		public void store(final TKey key, final TValue value) {
			// put returns the previous value. Overwriting key "a" that holds x with y calls
			// notifyChange(x, y), and y takes x's slot in the list; a new key calls
			// notifyChange(null, y), which appends y.
			this.notifyChange(this.entries.put(key, value), value);
		}

		@Override
		public Optional<TValue> storeIfAbsent(final TKey key, final TValue value) {
			// The list only grows when the key was absent; if a value already exists, that value
			// is returned and nothing changes.
			final TValue old = this.entries.putIfAbsent(key, value);

			if (old == null)
				this.notifyChange(null, value);

			return Optional.ofNullable(old);
		}

		@Override
		public Optional<TValue> replaceValue(final TKey key, final TValue value) {
			// replace only acts on a present key, so an absent key stores nothing, returns empty
			// and leaves the list alone.
			final TValue old = this.entries.replace(key, value);

			if (old != null)
				this.notifyChange(old, value);

			return Optional.ofNullable(old);
		}

		@Override
		public void update(final TKey key, final Function<? super TValue, ? extends TValue> remapping) {
			// notifyChange runs inside compute, so the list changes while the map holds that key,
			// and concurrent updates to one key reach the list in the map's order.
			this.entries.compute(key, (k, oldValue) -> {
				final TValue newValue = remapping.apply(oldValue);

				// Identity comparison: returning the same object leaves the list alone. An absent
				// key remapped to null compares null with null, so nothing is stored or notified.
				// Returning null for a present key removes it from both map and list.
				if (newValue != oldValue)
					this.notifyChange(oldValue, newValue);

				return newValue;
			});
		}

		@Override
		public boolean holdsValue(final TKey key, final TValue value) {
			final Object current = this.entries.get(key);

			// Unlike clear(), this compares with equals(); a missing key never holds a value.
			return current != null && current.equals(value);
		}

		@Override
		public boolean containsKey(final TKey key) {
			return this.entries.containsKey(key);
		}

		@Override
		public boolean containsValue(final TValue value) {
			// Scans every value of the map, so the cost grows with the store's size.
			return this.entries.containsValue(value);
		}

		@Override
		public Optional<TValue> removeKey(final TKey key) {
			// Only an actual removal reaches notifyChange, so removing an absent key leaves the
			// list untouched.
			final TValue old = this.entries.remove(key);

			if (old != null)
				this.notifyChange(old, null);

			return Optional.ofNullable(old);
		}

		@Override
		public boolean removeEntry(final TKey key, final TValue value) {
			// The key must map to an equal value; on success the passed value, not the stored
			// object, goes to notifyChange, and the list then drops the first element equal to it.
			final boolean success = this.entries.remove(key, value);

			if (success)
				this.notifyChange(value, null);

			return success;
		}

		@Override
		public Set<TKey> getKeys() {
			return this.entries.keySet();
		}

		@Override
		public int size() {
			return this.entries.size();
		}

		@Override
		public boolean isEmpty() {
			return this.entries.isEmpty();
		}

		@Override
		protected void clearStorage() {
			// For an unlisted store, valueView is the map's own view, so the second clear finds it
			// already empty.
			this.entries.clear();
			this.valueView.clear();
		}

		/**
		 * Keeps the mirror list in step with one map change and does nothing for unlisted stores
		 * or when both values are null.
		 */
		private void notifyChange(final @Nullable TValue oldValue, final @Nullable TValue newValue) {
			if (!this.listed)
				return;

			if (oldValue != null && newValue != null) {
				final List<TValue> list = (List<TValue>) this.valueView;

				// indexOf and remove use equals(), so the first equal element is replaced or
				// removed; for example, list [x, y] with x replaced by z becomes [z, y].
				list.set(list.indexOf(oldValue), newValue);
			} else if (oldValue != null) {
				this.valueView.remove(oldValue);
			} else if (newValue != null) {
				this.valueView.add(newValue);
			}
		}

		@Override
		public Collection<TValue> getValues() {
			// Listed stores return the copy-on-write list itself, whose iterators see a snapshot,
			// so clear() can remove entries while it walks the list.
			return this.valueView;
		}
	}

	/**
	 * Values live in a Guava cache rather than a plain map, so entries disappear after inactivity
	 * without any call.
	 */
	static class ExpiringUuidStore<T> extends Registries<UUID, T> {

		/**
		 * The access timer resets on each read or write of an entry; expired entries are dropped
		 * during later cache operations, and that is when onRemoval runs.
		 */
		private final Cache<UUID, T> cache = CacheBuilder.newBuilder()
			.expireAfterAccess(11L, TimeUnit.MINUTES)
			.removalListener(this::onRemoval)
			.build();

		/**
		 * Receives each value the cache drops by itself; explicit removals and replacements never
		 * reach it.
		 */
		private final Consumer<T> removalHandler;

		public ExpiringUuidStore(final Consumer<T> removalHandler) {
			this.removalHandler = removalHandler;
		}

		@Override
		public Optional<T> find(UUID uuid) {
			return Optional.ofNullable(this.cache.getIfPresent(uuid));
		}

		@Override
		public void store(UUID uuid, T value) {
			// Overwriting an existing key is reported to onRemoval as REPLACED, so the old value
			// is discarded without calling the handler.
			this.cache.put(uuid, value);
		}

		@Override
		public Optional<T> storeIfAbsent(final UUID key, final T value) {
			// There is no mirror list here, so these methods delegate straight to the cache's map
			// view.
			return Optional.ofNullable(this.cache.asMap().putIfAbsent(key, value));
		}

		@Override
		public Optional<T> replaceValue(final UUID key, final T value) {
			return Optional.ofNullable(this.cache.asMap().replace(key, value));
		}

		@Override
		public void update(final UUID key, final Function<? super T, ? extends T> remapping) {
			this.cache.asMap().compute(key, (k, v) -> remapping.apply(v));
		}

		@Override
		public boolean holdsValue(final UUID key, final T value) {
			final Object current = this.cache.getIfPresent(key);

			return current != null && current.equals(value);
		}

		@Override
		public boolean containsKey(final UUID uuid) {
			return this.cache.asMap().containsKey(uuid);
		}

		@Override
		public boolean containsValue(final T value) {
			return this.cache.asMap().containsValue(value);
		}

		@Override
		public Optional<T> removeKey(final UUID uuid) {
			// A removal here counts as explicit, so the removal handler does not run and the value
			// is returned to the caller instead.
			return Optional.ofNullable(this.cache.asMap().remove(uuid));
		}

		@Override
		public boolean removeEntry(final UUID key, final T value) {
			return this.cache.asMap().remove(key, value);
		}

		@Override
		public Set<UUID> getKeys() {
			return this.cache.asMap().keySet();
		}

		@Override
		public Collection<T> getValues() {
			return this.cache.asMap().values();
		}

		@Override
		public int size() {
			// The cache counts entries as a long, narrowed to int here; entries past expiry that
			// are not yet cleaned up may still be counted.
			return (int) this.cache.size();
		}

		@Override
		public boolean isEmpty() {
			return this.cache.size() == 0;
		}

		@Override
		protected void clearStorage() {
			// clear() ends here for these stores because their values are not RegistryEntry;
			// clearing through the map view is explicit, so no value reaches the removal handler.
			this.cache.asMap().clear();
		}

		// values dropped by the cache on its own (expiry, size or garbage collection) are handed to the removal handler
		private void onRemoval(final RemovalNotification<UUID, T> notification) {
			// EXPLICIT and REPLACED causes are ignored. A value untouched for 11 minutes arrives
			// as EXPIRED and is passed on, while one taken out by removeKey arrives as EXPLICIT
			// and is not.
			if (notification.getCause() == RemovalCause.EXPIRED
					|| notification.getCause() == RemovalCause.SIZE
					|| notification.getCause() == RemovalCause.COLLECTED)
				this.removalHandler.accept(notification.getValue());
		}
	}

	/**
	 * Lower-cases each String key with the default locale before it reaches the map, so "Iron" and
	 * "IRON" name one entry and getKeys() returns lower-case keys; a null name throws
	 * NullPointerException.
	 */
	static class CaseInsensitiveStore<T> extends ConcurrentMapStore<String, T> {

		public CaseInsensitiveStore(final boolean listed) {
			super(listed);
		}

		public Optional<T> get(final String name) {
			return super.find(name.toLowerCase());
		}

		public void storeByName(final String name, final T value) {
			super.store(name.toLowerCase(), value);
		}

		public Optional<T> storeIfAbsentByName(final String name, final T value) {
			return super.storeIfAbsent(name.toLowerCase(), value);
		}

		public Optional<T> replaceByName(final String name, final T value) {
			return super.replaceValue(name.toLowerCase(), value);
		}

		public boolean holdsByName(final String name, final T value) {
			return super.holdsValue(name.toLowerCase(), value);
		}

		public boolean hasName(final String name) {
			return super.containsKey(name.toLowerCase());
		}

		public Optional<T> remove(final String name) {
			return super.removeKey(name.toLowerCase());
		}

		public boolean removeEntryByName(final String key, final T value) {
			return super.removeEntry(key.toLowerCase(), value);
		}

		/**
		 * These overrides send the base API through the by-name methods, so code holding only a
		 * Registries reference, including clear(), gets the same case folding; the by-name methods
		 * call super, which avoids looping back here.
		 */
		@Override
		public boolean removeEntry(final String key, final T value) {
			return removeEntryByName(key, value);
		}

		@Override
		public Optional<T> removeKey(final String key) {
			return remove(key);
		}

		@Override
		public boolean containsKey(final String key) {
			return hasName(key);
		}

		@Override
		public boolean holdsValue(final String key, final T value) {
			return holdsByName(key, value);
		}

		@Override
		public Optional<T> replaceValue(final String key, final T value) {
			return replaceByName(key, value);
		}

		@Override
		public Optional<T> storeIfAbsent(final String key, final T value) {
			return storeIfAbsentByName(key, value);
		}

		@Override
		public void store(final String key, final T value) {
			storeByName(key, value);
		}

		@Override
		public Optional<T> find(final String key) {
			return get(key);
		}

		@Override
		public void update(final String key, final Function<? super T, ? extends T> remapping) {
			// update has no by-name twin, so the key is lower-cased here before the map's compute.
			super.update(key.toLowerCase(), remapping);
		}
	}
}
