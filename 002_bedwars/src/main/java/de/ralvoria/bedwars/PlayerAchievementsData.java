/*
 * Holds one player's earned achievements as a map from achievement id to the time it was earned,
 * with a dirty flag that decides whether it is written back. Earning checks the registry and the
 * global list, fires a cancellable event, and sends messages only for online players. It then
 * stores the date once and may also grant the every-achievement award. Static helpers cache loaded
 * instances in Registries.playerAchievements and save dirty, writable instances through the
 * storage layer, clearing the flag before handing them over. Concurrent load requests for one
 * player are merged through pendingCallbacks, so storage is asked only once.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerEarnAchievementEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.api.player.PlayerAchievement;
import de.ralvoria.bedwars.api.player.PlayerAchievements;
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

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class PlayerAchievementsData implements PlayerAchievements {

    /**
     * Keyed by player UUID, this holds the callbacks waiting on a load that is in progress. An
     * entry lives only from the first request until that load delivers.
     */
    private static Map<UUID, Queue<Consumer<PlayerAchievementsData>>> pendingCallbacks = new ConcurrentHashMap<>();

    private final UUID playerUuid;
    /**
     * Read-only instances are skipped by save and saveDirtyAll; only saveDirtyFor with force set
     * writes them.
     */
    private final boolean readOnly;
    /**
     * A key being present means the achievement is earned. The value is the time it was earned.
     */
    private Map<String, OffsetDateTime> earnDates = new ConcurrentHashMap<>();
    /**
     * Set by each change made through this class's methods and cleared just before the data is
     * handed to storage.
     */
    private boolean dirty = false;

    public PlayerAchievementsData(final UUID playerUuid, final boolean readOnly) {
        this.playerUuid = playerUuid;
        this.readOnly = readOnly;
    }

    @Override
    public boolean has(PlayerAchievement achievement) {
        return earnDates.containsKey(achievement.getId());
    }

    @Override
    public boolean earn(PlayerAchievement achievement, boolean silently) {
        return earnById(achievement.getId(), silently);
    }

    public boolean earnById(final String achievementId, final boolean silently) {
        // Throws IllegalStateException for a malformed id before any registry lookup takes place.
        validateKey(achievementId);

        final PlayerAchievement achievement = Registries.achievements.find(achievementId).orElse(null);

        // doesn't exist
        if (achievement == null)
            return false;

        // Only achievements contained in BedwarsGlobals.playerAchievements can be earned, even when
        // they are registered.
        if (!BedwarsGlobals.playerAchievements.contains(achievement))
            return false;

        // already earned
        if (earnDates.get(achievement.getId()) != null)
            return false;

        // send message
        if (!silently) {
            // The event, the sound and the messages are all skipped for offline players, yet the
            // achievement is still recorded below.
            final Player p = Bukkit.getPlayer(this.playerUuid);

            if (p != null && p.isOnline()) {
                // The last argument tells listeners whether the event is being fired off the main
                // server thread.
                final PlayerEarnAchievementEvent e = new PlayerEarnAchievementEvent(p, achievement, this, !Bukkit.isPrimaryThread());

                Bukkit.getPluginManager().callEvent(e);

                if (e.isCancelled())
                    return false;

                SoundEffects.ACHIEVEMENT_GET.play(p);

                for (final String message : Config2.earnachievement_message) {
                    MessageBuilder.ofString(message)
                            .setPlaceholder("name", achievement.getName(p))
                            .setPlaceholder("description", achievement.getDescription(p))
                            .send(p);
                }
            }
        }

        // save the achievement as unlocked
        dirty = true;

        // The earlier check and this put are separate steps, so a concurrent earn can win in
        // between. In that case putIfAbsent keeps the first date and this call returns false. By
        // then dirty is already true either way.
        final OffsetDateTime old = earnDates.putIfAbsent(achievement.getId(), OffsetDateTime.now());

        // it has been earned in the meantime
        if (old != null)
            return false;

        // special achievement "obtain every achievement"
        if (earnDates.size() >= Registries.achievements.size()-1)
            earn(DefaultPlayerAchievement.OBTAIN_EVERY_ACHIEVEMENT);

        // The award check above fires once the earned count reaches the registry size minus one.
        // For example, with 10 registered achievements, the 9th one earned triggers it. The nested
        // earn returns false without effect when the award is already held.
        return true;
    }

    @Override
    public boolean remove(PlayerAchievement achievement) {
        return remove(achievement.getId());
    }

    public boolean remove(final String achievementId) {
        // Unknown ids simply return false. dirty changes only when an entry was actually removed.
        final boolean removed = this.earnDates.remove(achievementId) != null;

        if (removed)
            this.dirty = true;

        return removed;
    }

    @Override
    public OffsetDateTime getEarnDate(PlayerAchievement achievement){

        return earnDates.get(achievement.getId());
    }

    public OffsetDateTime getEarnDateById(final String id) {
        return earnDates.get(id);
    }

    @Override
    public boolean setEarnDate(PlayerAchievement achievement, OffsetDateTime time) {
        return setEarnDateById(achievement.getId(), time);
    }

    public boolean setEarnDateById(final String id, final OffsetDateTime time) {
        Validate.notNull(time, "date");

        final AtomicBoolean found = new AtomicBoolean(false);

        // computeIfPresent changes only achievements that are already earned, so an unearned id
        // returns false and stays unearned. dirty is set only when the date actually differs, so
        // setting the same date twice leaves it clean.
        this.earnDates.computeIfPresent(id, (_id, oldTime) -> {
            if (!oldTime.equals(time))
                dirty = true;

            found.set(true);
            return time;
        });

        return found.get();
    }

    @Override
    public Set<String> getEarnedIds() {
        // The returned set is a read-only view of the live key set, so it shows achievements
        // earned after this call.
        return Collections.unmodifiableSet(earnDates.keySet());
    }

    @Override
    public void save(@Nullable Runnable callback) {
        // The callback is not run when nothing is saved.
        if (!dirty || readOnly)
            return;

        // The flag is cleared before the save is handed off, so any change made while it runs
        // marks the data dirty again for the next save.
        dirty = false;
        BedwarsGlobals.storage.getPlayerData().savePlayer(this, callback);
    }

    public Map<String, OffsetDateTime> getEarnDateMap() {
        // This returns the live map, and edits made through it do not set dirty.
        return earnDates;
    }

    public static void saveDirtyFor(UUID uuid){
        saveDirtyFor(uuid, false);
    }

    public static void saveDirtyFor(UUID uuid, boolean force){
        final Optional<PlayerAchievementsData> optional = Registries.playerAchievements.find(uuid);

        // force overrides only the read-only check; data that is not dirty is never written.
        if(!optional.isPresent() || !optional.get().dirty || (!force && optional.get().readOnly))
            return;

        optional.get().dirty = false;

        BedwarsGlobals.storage.getPlayerData().savePlayer(optional.get(), null);
    }

    public static void saveAll() {
        saveAll(null);
    }

    public static void saveAll(@Nullable IntConsumer result) {
        // The size is taken before the registry is cleared, so the result counts every cached
        // entry, clean and read-only ones included. The clear runs as soon as saveDirtyAll returns
        // and does not wait for its callback.
        BedwarsGlobals.storage.runTask(() -> {
            final int size = Registries.playerAchievements.size();

            saveDirtyAll(() -> {
                if (result != null)
                    result.accept(size);
            });

            Registries.playerAchievements.clear();
        });
    }

    public static void saveAllDirty(){
        saveDirtyAll(null);
    }

    public static void saveDirtyAll(@Nullable Runnable callback) {
        // Takes a snapshot of the dirty, writable entries and clears their flags before saving, so
        // later changes are picked up by a later save.
        final Set<PlayerAchievementsData> set = Registries.playerAchievements.getValues()
                .stream()
                .filter(data -> data.dirty && !data.readOnly)
                .collect(Collectors.toSet());

        set.forEach(data -> {
            data.dirty = false;
        });

        // With nothing to save, the callback runs at once on the current thread.
        if (!set.isEmpty())
            BedwarsGlobals.storage.getPlayerData().saveAllPlayers(set, callback);
        else if (callback != null)
            callback.run();
    }

    public static Optional<PlayerAchievementsData> getAchievements(OfflinePlayer p) {
        return Registries.playerAchievements.find(p.getUniqueId());
    }

    public static Optional<PlayerAchievementsData> getAchievements(UUID playerUuid){
        return Registries.playerAchievements.find(playerUuid);
    }

    public static void withAchievements(OfflinePlayer p, Consumer<PlayerAchievementsData> callback){
        // These variants wrap the callback with MainThread.wrapSync. The Async variants run it on
        // whichever thread delivers the data.
        withAchievementsAsync(p.getUniqueId(), MainThread.wrapSync(callback));
    }

    public static void withAchievementsAsync(OfflinePlayer p, Consumer<PlayerAchievementsData> callback) {
        withAchievementsAsync(p.getUniqueId(), callback);
    }

    public static void withAchievements(UUID playerUuid, Consumer<PlayerAchievementsData> callback){
        withAchievementsAsync(playerUuid, MainThread.wrapSync(callback));
    }

    public static void withAchievementsAsync(UUID playerUuid, Consumer<PlayerAchievementsData> callback) {
        final Optional<PlayerAchievementsData> optional = Registries.playerAchievements.find(playerUuid);

        if (optional.isPresent()) {
            // A cached hit runs the callback at once on the calling thread.
            callback.accept(optional.get());
            return;
        }

        final AtomicBoolean first = new AtomicBoolean(false);

        // for multi requests at a time
        pendingCallbacks.compute(playerUuid, (_playerUuid, list) -> {
            // compute runs atomically per key, so exactly one caller finds no queue and starts the
            // load. For example, three simultaneous requests cause one load and three callbacks.
            if (list == null) {
                list = new ConcurrentLinkedQueue<>();
                first.set(true);
            }

            list.add(callback);
            return list;
        });

        if (!first.get())
            return;

        // load achievements from storage system

        BedwarsGlobals.storage.getPlayerData().loadPlayer(playerUuid, (loaded, newData) -> {
            // With no stored data, a fresh instance is created. It is read-only unless the storage
            // reports newData.
            if (loaded == null)
                loaded = new PlayerAchievementsData(playerUuid, !newData);

            // The instance is stored in the cache before the queue is drained, so requests that
            // arrive later are served from the cache.
            Registries.playerAchievements.store(playerUuid, loaded);

            final Queue<Consumer<PlayerAchievementsData>> callbacks = pendingCallbacks.remove(playerUuid);

            if (callbacks != null) {
                for (final Consumer<PlayerAchievementsData> c : callbacks) {
                    try {
                        // Each callback is guarded on its own, so one failing callback does not
                        // keep the others from running.
                        c.accept(loaded);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static void validateKey(final String achievementId) {
        // The limit is 50 bytes in the platform charset. Only lowercase letters, digits,
        // underscore and colon are allowed; for example "bedwars:wins" passes and "Wins" fails.
        final byte[] bytes = achievementId.getBytes();

        if (bytes.length > 50)
            throw new IllegalStateException("Key is longer than allowed (" + bytes.length + "/50)");

        if (!achievementId.matches("^([a-z_0-9:_])*$"))
            throw new IllegalStateException("Key contains illegal characters");
    }

    @Override
    public UUID getPlayerUUID() {
        return playerUuid;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setDirty(boolean val) {
        dirty = val;
    }
}
