/*
 * Holds one player's numeric statistics, keyed by validated string ids, in a concurrent map that
 * never keeps zero values. A non-global instance owns a second, parentless instance for the same
 * player, which it exposes through getGameStats. Each change goes through set, which may fire a
 * cancellable change event, then marks the data dirty (saved by GENERIC changes only) and changed
 * (any effective change). The static helpers mirror the achievement data: a cache in
 * Registries.playerStats, batched saving of dirty writable entries, and loads merged per UUID
 * through pendingCallbacks. A further lookup by player name loads the player's stats through their
 * online UUID or through storage.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerStatChangeEvent;
import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.api.player.PlayerStats;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Either;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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

public class PlayerStatsData implements PlayerStats {

    public static final List<String> RANK_STAT_KEYS = Arrays.asList("bedwars:rank", "bedwars:cache_rank");
    /**
     * Holds the callbacks waiting on a stats load in progress, keyed by UUID. Each entry is
     * removed when that load delivers.
     */
    private static Map<UUID, Queue<Consumer<PlayerStatsData>>> pendingCallbacks = new ConcurrentHashMap<>();

    private final UUID playerUuid;
    /**
     * This is null on the inner instance itself, which is how isGameStats and getGameStats tell
     * the two apart.
     */
    private final PlayerStatsData parent;
    private final boolean readOnly;
    private final Map<String, Number> stats = new ConcurrentHashMap<>();
    /**
     * Set only by GENERIC changes; it decides whether save writes anything.
     */
    private boolean dirty = false;
    /**
     * Set by any effective change whatever its cause. It is not cleared by saving, only through
     * setChanged.
     */
    private boolean changed = false;

    public PlayerStatsData(final UUID playerUuid, final boolean isGlobal, final boolean readOnly) {
        this.playerUuid = playerUuid;
        // The inner instance is built with isGlobal true, so it gets no parent of its own and the
        // nesting stops after one level. It is always writable.
        this.parent = !isGlobal ? new PlayerStatsData(playerUuid, true, false) : null;
        this.readOnly = readOnly;
    }

    @Override
    public boolean isGameStats() {
        return this.parent == null;
    }

    @Override
    public void resetGameStats() {
        // On an outer instance this clears the inner instance's map; on the inner instance it
        // clears its own. The outer instance's stats are not touched either way.
        if (this.parent != null)
            this.parent.stats.clear();
        else
            this.stats.clear();
    }

    @Override
    public Number get(final String key) {
        // A missing key yields an Integer 0, while set treats a missing key as 0.0.
        return stats.getOrDefault(key, 0);
    }

    @Override
    public Number set(final String key, final Number newValue, final AttributeChangeCause cause) {
        Validate.notNull(newValue, "value");
        validateKey(key);

        // Seeded with newValue, but the value is always overwritten, because compute runs the
        // remapping function whether or not the key exists.
        final AtomicReference<Number> previous = new AtomicReference<>(newValue);

        final Number stored = stats.compute(key, (key2, oldValue) -> {
            if (oldValue == null)
                oldValue = 0.0;

            previous.set(oldValue);

            // Returning null from compute removes the key, so zero is never stored. An unchanged
            // zero stays absent.
            if (oldValue.equals(newValue))
                return Double.compare(oldValue.doubleValue(), 0.0) != 0 ? oldValue : null;

            // fire event
            final PlayerStatChangeEvent e = new PlayerStatChangeEvent(
                    this,
                    cause == AttributeChangeCause.REMOTE, !Bukkit.isPrimaryThread(),
                    key, oldValue, newValue);

            // The event is fired only for GENERIC and REMOTE causes, and it runs inside compute,
            // before the new value is stored.
            if (cause == AttributeChangeCause.GENERIC || cause == AttributeChangeCause.REMOTE)
                Bukkit.getPluginManager().callEvent(e);

            // A cancelled event, or a listener that sets the value back to the old one, keeps the
            // old value.
            if (e.isCancelled() || e.getNewValue().equals(oldValue))
                return Double.compare(oldValue.doubleValue(), 0.0) != 0 ? oldValue : null;

            // For example, with 3 stored and a call setting 0 that passes the event, null removes
            // the key. The check below then compares 3 with 0.0, marks the data changed, and the
            // call returns 3.
            return Double.compare(e.getNewValue().doubleValue(), 0.0) != 0 ? e.getNewValue() : null;
        });

        // A removed key counts as 0.0 here, so a change is recorded only when the stored value
        // really differs from the old one.
        if (!previous.get().equals(stored != null ? stored : 0.0)) {
            if (cause == AttributeChangeCause.GENERIC)
                this.dirty = true;

            this.changed = true;
        }

        // Returns the value held before the call, which is 0.0 for a key that was missing.
        return previous.get();
    }

    @Override
    public Number add(String key, Number value, AttributeChangeCause cause) {
        // The sum is taken in double and passed to set, so adding 1 to 2 stores 3.0. The read and
        // the write are two separate steps.
        return set(key, get(key).doubleValue() + value.doubleValue(), cause);
    }

    @Override
    public Set<Map.Entry<String, Number>> entrySet() {
        // A read-only view of the live entries, so it shows later changes.
        return Collections.unmodifiableSet(this.stats.entrySet());
    }

    @Override
    public void save(@Nullable Runnable callback) {
        // As with achievements, the callback is not run when nothing is saved.
        if (!this.dirty || this.readOnly)
            return;

        this.dirty = false;

        BedwarsGlobals.storage.getPlayerStats().saveStats(this, callback);
    }

    public static void saveDirtyFor(final UUID playerUuid){
        saveDirtyFor(playerUuid, false);
    }

    public static void saveDirtyFor(final UUID playerUuid, final boolean ignoreReadOnly){
        final Optional<PlayerStatsData> optional = Registries.playerStats.find(playerUuid);

        // ignoreReadOnly overrides only the read-only check; data that is not dirty is never
        // written.
        if (!optional.isPresent() || !optional.get().dirty || (!ignoreReadOnly && optional.get().readOnly))
            return;

        optional.get().dirty = false;

        BedwarsGlobals.storage.getPlayerStats().saveStats(optional.get(), null);
    }

    public static void saveAll() {
        saveAll(null);
    }

    public static void saveAll(@Nullable IntConsumer result) {
        BedwarsGlobals.storage.runTask(() -> {
            // The count is taken before the clear and includes every cached entry. The clear does
            // not wait for the save callback.
            final int size = Registries.playerStats.size();

            saveDirtyAll(() -> {
                if (result != null)
                    result.accept(size);
            });

            Registries.playerStats.clear();
        });
    }

    public static void saveAllDirty(){
        saveDirtyAll(null);
    }

    public static void saveDirtyAll(@Nullable Runnable callback) {
        // Snapshots the dirty, writable entries and clears their flags before saving, so later
        // changes are picked up by a later save.
        final Set<PlayerStatsData> set = Registries.playerStats.getValues()
                .stream()
                .filter(data -> data.dirty && !data.readOnly)
                .collect(Collectors.toSet());

        // mark them as not dirty
        set.forEach(data -> data.dirty = false);

        if (!set.isEmpty())
            BedwarsGlobals.storage.getPlayerStats().saveAllStats(set, callback);
        else if (callback != null)
            callback.run();
    }

    public static Optional<PlayerStatsData> getStats(OfflinePlayer p) {
        return Registries.playerStats.find(p.getUniqueId());
    }

    public static Optional<PlayerStatsData> getStats(UUID playerUuid){
        return Registries.playerStats.find(playerUuid);
    }

    public static void withStats(OfflinePlayer p, Consumer<PlayerStatsData> callback) {
        withStatsAsync(p.getUniqueId(), MainThread.wrapSync(callback));
    }

    public static void withStatsAsync(OfflinePlayer p, Consumer<PlayerStatsData> callback) {
        withStatsAsync(p.getUniqueId(), callback);
    }

    public static void withStatsByName(final String playerName, final Consumer<Optional<PlayerStatsData>> callback) {
        withStatsByNameAsync(playerName, MainThread.wrapSync(callback));
    }

    public static void withStats(UUID playerUuid, Consumer<PlayerStatsData> callback) {
        withStatsAsync(playerUuid, MainThread.wrapSync(callback));
    }

    public static void withStatsAsync(UUID playerUuid, Consumer<PlayerStatsData> callback) {
        final Optional<PlayerStatsData> optional = Registries.playerStats.find(playerUuid);

        if (optional.isPresent()) {
            // A cached hit runs the callback at once on the calling thread.
            callback.accept(optional.get());
            return;
        }

        final AtomicBoolean first = new AtomicBoolean(false);

        // for multi requests at a time
        pendingCallbacks.compute(playerUuid, (uuid, list) -> {
            // compute is atomic per key, so only the first concurrent request starts a load; the
            // rest only queue their callbacks.
            if (list == null) {
                list = new ConcurrentLinkedQueue<>();
                first.set(true);
            }

            list.add(callback);
            return list;
        });

        if (!first.get())
            return;

        // load stats from storage system

        BedwarsGlobals.storage.getPlayerStats().loadStats(Either.left(playerUuid), (loaded, newData) -> {
            // A fresh instance here also builds its inner game instance. It is read-only unless
            // the storage reports newData.
            if (loaded == null)
                loaded = new PlayerStatsData(playerUuid, false, !newData);

            // Cached before the queue is drained, so later requests are served from the cache.
            Registries.playerStats.store(playerUuid, loaded);

            final Queue<Consumer<PlayerStatsData>> callbacks = pendingCallbacks.remove(playerUuid);

            if (callbacks != null) {
                for(Consumer<PlayerStatsData> c:callbacks){
                    try {
                        // Each callback is guarded on its own, so one failure does not stop the
                        // others.
                        c.accept(loaded);
                    } catch (Throwable e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static void withStatsByNameAsync(final String playerName, final Consumer<Optional<PlayerStatsData>> callback){
        // if the player is online, load by the UUID
        for (final Player player : Bukkit.getServer().getOnlinePlayers()) {
            // Names are compared case-insensitively. An online match goes through the UUID path
            // and its shared cache.
            if (player.getName().equalsIgnoreCase(playerName)) {
                withStatsAsync(player.getUniqueId(), data -> callback.accept(Optional.of(data)));
                return;
            }
        }

        // now try by searching by the name
        final Either<UUID, String> either = Either.right(playerName);

        BedwarsGlobals.storage.getPlayerStats().loadStats(either, (loaded, newData) -> {
            // No stored data for the name gives an empty result, and nothing is cached.
            if (loaded == null) {
                callback.accept(Optional.empty());
                return;
            }

            // An instance that is already cached wins over the one just loaded, so callers keep
            // working on the same object that other code changes.
            final Optional<PlayerStatsData> opt = Registries.playerStats.find(loaded.getPlayerUUID());

            // is it already in the cache?
            if(opt.isPresent()){
                callback.accept(opt);
                return;
            }

            // put it in the cache
            Registries.playerStats.store(loaded.getPlayerUUID(), loaded);

            // call back
            callback.accept(Optional.of(loaded));
        });
    }

    public static void validateKey(final String key) {
        // Same rule as for achievement ids: at most 50 bytes in the platform charset, and only
        // lowercase letters, digits, underscore and colon; for example "bedwars:rank" passes.
        final byte[] bytes = key.getBytes();

        if (bytes.length > 50)
            throw new IllegalStateException("Key is longer than allowed (" + bytes.length + "/50)");

        if (!key.matches("^([a-z_0-9:_])*$"))
            throw new IllegalStateException("Key contains illegal characters");
    }

    // getters & setters

    @Override
    public UUID getPlayerUUID() {
        return this.playerUuid;
    }

    public PlayerStatsData getParent() {
        return this.parent;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public Map<String, Number> getStatsMap() {
        // This returns the live map; edits made through it bypass events and the dirty and changed
        // flags.
        return this.stats;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setDirty(boolean val) {
        this.dirty = val;
    }

    public boolean isChanged() {
        return this.changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public PlayerStats getGameStats() {
        // Returns the inner instance, or null when called on the inner instance itself.
        return getParent();
    }
}
