/*
 * Keeps one player's string key/value properties in memory, loads them from storage on demand and
 * writes changed ones back. Loads go through loadThen: the first request for a UUID starts the
 * storage load and queues its callback in pendingLoads, later requests join that queue, and when
 * loading finishes the object is put in Registries.playerProperties and the queued callbacks run.
 * Writes go through applyChange, which validates, fires a PlayerPropertyChangeEvent for GENERIC
 * and REMOTE causes and marks the object dirty only for GENERIC ones. The save methods pick dirty
 * objects, clear the flag and hand them to BedwarsGlobals.storage.
 */
package de.ralvoria.bedwars.game.playerdata;

import de.ralvoria.bedwars.api.event.player.PlayerPropertyChangeEvent;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayoutType;
import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.Registries;
import de.ralvoria.bedwars.game.shop.layout.HypixelV2ShopLayout;
import de.ralvoria.bedwars.MainThread;
import de.ralvoria.bedwars.BedwarsGlobals;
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

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.PluginManager;

public class PlayerProperties implements de.ralvoria.bedwars.api.player.PlayerProperties {

    /**
     * Callbacks waiting for a load, keyed by UUID; an entry exists only while a load for that UUID
     * is under way and is removed when the load completes.
     */
    private static Map<UUID, Queue<Consumer<PlayerProperties>>> pendingLoads = new ConcurrentHashMap<>();
    
    private final UUID uuid;
    /**
     * Set from the storage's writable flag on load; read-only objects are skipped by saveChanged,
     * and by saveIfDirty unless it is forced.
     */
    private final boolean readOnly;
    /**
     * Keys are stored lowercased by applyChange, and get lowercases its key too, so lookups ignore
     * case.
     */
    private final Map<String, String> values = new ConcurrentHashMap<>();
    /**
     * Set by GENERIC changes and cleared when a save is started, not when the storage has finished
     * writing.
     */
    private boolean dirty = false;

    public PlayerProperties(final UUID uuid, final boolean readOnly){
        this.uuid = uuid;
        this.readOnly = readOnly;
    }

    @Override
    public Optional<String> get(String key){
        return Optional.ofNullable(this.values.get(key.toLowerCase()));
    }

    @Override
    public Collection<String> getStoredKeys(){
        // The view wraps the live key set, so it reflects later changes to this object.
        return Collections.unmodifiableCollection(this.values.keySet());
    }

    @Override
    public void set(String key, String value, AttributeChangeCause cause){
        this.applyChange(key, value, true, cause);
    }

    @Override
    public Optional<String> replace(String key, String value, AttributeChangeCause cause){
        return Optional.ofNullable(this.applyChange(key, value, true, cause));
    }

    @Override
    public Optional<String> remove(String key, AttributeChangeCause cause){
        // Removal passes validate as false, so a key of any length or characters can be removed.
        return Optional.ofNullable(this.applyChange(key, null, false, cause));
    }

    /**
     * Returns the value held before the call; when nothing changes or the event is cancelled, that
     * same old value is returned and the map is left untouched.
     */
    private String applyChange(String key, @Nullable String value, boolean validate, AttributeChangeCause cause){
        if(validate){
            Objects.requireNonNull(value, "value");

            // Validation sees the key before it is lowercased below, and the key pattern admits
            // only lowercase letters, so set and replace reject a key such as "Kills" while get
            // and remove accept it.
            final String problemMessage = validateEntry(key, value);

            if(problemMessage != null)
                throw new IllegalStateException(problemMessage);
        }

        key = key.toLowerCase();

        final String oldValue = this.values.get(key);

        // check if the value actually changes
        if(oldValue != null && oldValue.equals(value))
            return oldValue;

        // call event
        if(cause == AttributeChangeCause.GENERIC || cause == AttributeChangeCause.REMOTE){
            // Other causes change the map without any event. The event is flagged remote for
            // REMOTE and async when called off the server's main thread. Removing an absent key
            // still reaches this event, because the earlier shortcut needs an existing old value.
            final PlayerPropertyChangeEvent event = new PlayerPropertyChangeEvent(this, cause == AttributeChangeCause.REMOTE, !Bukkit.isPrimaryThread(), key, oldValue, value);
            final PluginManager manager = Bukkit.getPluginManager();

            manager.callEvent(event);

            if(event.isCancelled())
                return oldValue;

            // From here on the value is whatever the listeners left; a null from them turns the
            // change into a removal below.
            value = event.getNewValue();
        }

        // check if the value actually changes
        //   because plugins may have modified the value
        //   within the event
        if(Objects.equals(oldValue, value))
            return oldValue;

        // only generic changes mark this object as needing to be saved
        if(cause == AttributeChangeCause.GENERIC)
            this.dirty = true;

        // A null value, as passed by remove, deletes the key rather than storing null, which
        // ConcurrentHashMap does not accept.
        if(value != null)
            this.values.put(key, value);
        else
            this.values.remove(key);

        return oldValue;
    }

    @Override
    public void save(@Nullable Runnable runnable){
        if(!this.dirty)
            return;

        // The flag is cleared before the storage call, so a change made while the save runs marks
        // the object dirty again for the next save.
        this.dirty = false;

        BedwarsGlobals.storage.getPlayerProperties().saveProperties(this, runnable);
    }

    @Override
    public ShopItem[] getShopHypixelV2QuickBuyItems(){
        // The slot count depends on how many shop pages are registered. Zero returns an empty
        // array without asking the layout.
        final int size = HypixelV2ShopLayout.getQuickBuySlotsCount(Registries.shopPages.size());

        if(size == 0)
            return new ShopItem[0];

        // The slot count is handed to the registered HYPIXEL_V2 layout handler, which builds the
        // items from this object and all registered shop pages.
        return ((HypixelV2ShopLayout) ShopLayoutType.HYPIXEL_V2.getLayout().getHandler()).getQuickBuyItems(null, this, size, Registries.shopPages.getValues());
    }

    @Override
    public void setShopHypixelV2QuickBuyItems(ShopItem[] items){
        Validate.notNull(items, "items");

        HypixelV2ShopLayout.saveQuickBuyItems(this, items);
    }

    /**
     * Does nothing when the UUID is not in the registry or its object is read-only or clean.
     */
    public static void saveOne(UUID uuid){
        saveIfDirty(uuid, false);
    }

    public static void saveIfDirty(UUID uuid, boolean forceSave){
        final Optional<PlayerProperties> optional = Registries.playerProperties.find(uuid);

        // forceSave only lifts the read-only check; a clean object is not saved even when forced.
        if(optional.isPresent() && optional.get().dirty && (forceSave || !optional.get().readOnly))
            optional.get().save();
    }

    public static void saveAll(){
        saveAll(null);
    }

    public static void saveAll(@Nullable IntConsumer callback){
        // The whole batch runs inside storage.runTask. The callback receives the count of all
        // registered properties, not only the changed ones, and the registry is cleared as soon as
        // saveChanged returns, whether or not its callback has run yet.
        BedwarsGlobals.storage.runTask(() -> {
            final int amount = Registries.playerProperties.size();

            saveChanged(() -> {
                if(callback != null)
                    callback.accept(amount);
            });

            Registries.playerProperties.clear();
        });
    }

    public static void saveChanged(){
        saveChanged(null);
    }

    public static void saveChanged(@Nullable Runnable callback){
        // Only dirty, writable objects are collected; read-only ones keep their dirty flag.
        final Set<PlayerProperties> changed = Registries.playerProperties.getValues().stream()
                .filter(properties -> properties.dirty && !properties.readOnly)
                .collect(Collectors.toSet());

        // mark all of them as clean right away
        changed.forEach(properties -> properties.dirty = false);

        // With nothing to save the callback runs directly on the calling thread, so callers get it
        // in both cases.
        if(!changed.isEmpty()){
            BedwarsGlobals.storage.getPlayerProperties()
                .saveAllProperties(changed, callback);
        }else if(callback != null)
            callback.run();
    }

    public static Optional<PlayerProperties> findByPlayer(OfflinePlayer player){
        return Registries.playerProperties.find(player.getUniqueId());
    }

    public static Optional<PlayerProperties> findByUUID(UUID uuid){
        return Registries.playerProperties.find(uuid);
    }

    // either called async or sync, but the callback is invoked sync
    public static void whenLoaded(OfflinePlayer player, Consumer<PlayerProperties> callback){
        loadThen(player.getUniqueId(), MainThread.wrapSync(callback));
    }

    // either called async or sync, and the callback is invoked as called
    public static void whenLoadedAsync(OfflinePlayer player, Consumer<PlayerProperties> callback){
        loadThen(player.getUniqueId(), callback);
    }

    public static void whenLoaded(UUID uuid, Consumer<PlayerProperties> callback){
        loadThen(uuid, MainThread.wrapSync(callback));
    }

    /**
     * Runs the callback at once when the UUID is already registered; otherwise it is queued, and a
     * single storage load serves every callback queued for that UUID.
     */
    public static void loadThen(UUID uuid, Consumer<PlayerProperties> callback){
        // already loaded? great, instantly call
        final Optional<PlayerProperties> optional = findByUUID(uuid);

        if(optional.isPresent()){
            callback.accept(optional.get());
            return;
        }

        // make sure we are not in a potential race condition
        final AtomicBoolean wasCreated = new AtomicBoolean(false);

        // compute runs atomically per key in ConcurrentHashMap, so only the caller that finds no
        // queue creates one and sets wasCreated, while concurrent callers just append to it.
        pendingLoads.compute(uuid, (k, v) -> {
            if(v == null){
                v = new ConcurrentLinkedQueue<>();
                wasCreated.set(true);
            }

            v.add(callback);
            return v;
        });

        // first request for this uuid: load it from the storage
        if(wasCreated.get()){
            BedwarsGlobals.storage.getPlayerProperties().loadProperties(uuid, (loaded, writable) -> {
                // A null result is replaced by a fresh empty object, read-only when the storage
                // reports writable as false.
                if(loaded == null)
                    loaded = new PlayerProperties(uuid, !writable);

                // Registering before the queue is drained means a loadThen whose lookup runs after
                // this line finds the object directly instead of queueing.
                Registries.playerProperties.store(uuid, loaded);

                // grab all listeners
                final Queue<Consumer<PlayerProperties>> listeners = pendingLoads.remove(uuid);

                if(listeners != null){
                    for(Consumer<PlayerProperties> listener:listeners){
                        // Each listener is isolated, so one that throws does not stop the rest
                        // from running.
                        try{
                            listener.accept(loaded);
                        }catch(Throwable e){
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    // returns null if okay, returns error message when entry is invalid
    @Nullable
    public static String validateEntry(String key, String value){
        // value size limit
        int bytes = value.getBytes(StandardCharsets.UTF_8).length;

        // The limit counts UTF-8 bytes, so multi-byte characters count more than once: 3000
        // characters of a 3-byte script give 9000 bytes and are rejected.
        if(bytes > 8192)
            return "Value is longer than allowed (" + bytes + "/8192)";

        // key size limit
        bytes = key.getBytes().length;

        // The key limit is 50 bytes in the platform's default charset and is checked before the
        // character pattern.
        if(bytes > 50)
            return "Key is longer than allowed (" + bytes + "/50)";

        // plugin limits
        if(!key.matches("^([a-z_0-9:_])*$"))
            return "Key contains illegal characters";

        // null means accepted; the pattern above allows lowercase letters, digits, underscore and
        // colon, and also the empty key, so "stats:wins_2" passes while "Stats" or "a-b" fail.
        return null;
    }

    @Override
    public UUID getPlayerUUID(){
        return uuid;
    }

    public boolean isReadOnly(){
        return readOnly;
    }

    public Map<String, String> getValues(){
        return values;
    }

    /**
     * Lets callers mark or unmark the object by hand for the save methods, which only act on dirty
     * objects.
     */
    public void setDirty(boolean dirty){
        this.dirty = dirty;
    }
}
