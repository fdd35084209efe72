/*
 * Keeps one player's string properties under lowercased keys, with a dirty flag marking changes
 * storage has not yet received. Instances live in GameRegistry.playerProperties. loadAsync puts
 * them there and merges concurrent loads for one player into a single storage call whose result
 * goes to every waiting callback. set, replace and remove set the flag only on a real change. save
 * and saveAll clear it before handing the data to BedwarsUtil.storage.
 */
package de.ralvoria.bedwars.game.playerdata;

import de.ralvoria.bedwars.GameRegistry;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.Synchronizer;
import de.ralvoria.bedwars.util.BedwarsUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;

public class PlayerProperties implements de.ralvoria.bedwars.api.player.PlayerProperties {

	/**
	 * Callbacks waiting per player while a load is running; a key being present means a load has
	 * already been started.
	 */
	private static Map<UUID, Queue<Consumer<PlayerProperties>>> pendingLoads = new ConcurrentHashMap<>();

	private final UUID playerId;
	/**
	 * Keys are stored lowercased; values are kept as given.
	 */
	private final Map<String, String> properties;

	/**
	 * Cleared when a save is handed to storage, not when that save completes.
	 */
	private boolean dirty;

	public PlayerProperties(UUID playerId){
		this.dirty = false;
		this.playerId = playerId;
		this.properties = new HashMap<>();
	}

	@Override
	public Optional<String> get(String key){
		// The key is lowercased first, so "Coins" and "coins" find the same entry.
		return Optional.ofNullable(properties.get(key.toLowerCase()));
	}

	@Override
	public Collection<String> getStoredKeys(){
		return Collections.unmodifiableCollection(properties.keySet());
	}

	@Override
	public void set(String key, String value){
		// The key is checked as given, before lowercasing, so a key with an uppercase letter fails
		// the pattern and throws.
		final String error = validateEntry(key, value);

		if(error != null)
			throw new IllegalStateException(error);

		final String replaced = properties.put(key.toLowerCase(), value);

		// Only a new or changed value sets dirty; storing the same value again leaves it as it
		// was.
		if(replaced == null || !replaced.equals(value))
			this.dirty = true;
	}

	@Override
    public Optional<String> replace(String key, String value){
		final String error = validateEntry(key, value);

		if(error != null)
			throw new IllegalStateException(error);

		// Works like set, but also returns the previous value, or empty if there was none.
		final String oldValue = properties.put(key.toLowerCase(), value);

		if(oldValue == null || !oldValue.equals(value))
			this.dirty = true;

	    return Optional.ofNullable(oldValue);
    }

	@Override
    public Optional<String> remove(String key){
		final Optional<String> value = Optional.ofNullable(properties.remove(key.toLowerCase()));

		// Removing a missing key returns empty and leaves dirty as it was.
		if(value.isPresent())
			this.dirty = true;

		return value;
    }

	@Override
	public void save(@Nullable Runnable callback){
		if(!dirty)
			return;

		// The flag is cleared before storage is called, so a change made during the write sets it
		// again and is saved the next time.
		this.dirty = false;

		BedwarsUtil.storage.save(this, callback);
	}

	// static

	public static void saveIfDirty(UUID playerId){
		final Optional<PlayerProperties> optional = GameRegistry.playerProperties.get(playerId);

		if(optional.isPresent() && optional.get().dirty)
			optional.get().save();
	}

	public static void unloadAll(){
		// Saves each dirty entry one at a time, then empties the registry.
		for(PlayerProperties properties : GameRegistry.playerProperties.getValues()){
			if(properties.dirty)
				properties.save();
		}

		GameRegistry.playerProperties.clear();
	}

	public static void saveAll(){
		// The filter clears each dirty flag as it selects that entry. Storage gets only the dirty
		// ones in one batch, and nothing when none are dirty.
		final Set<PlayerProperties> set = GameRegistry.playerProperties.getValues().stream()
				.filter(properties -> {
					if(properties.dirty){
						properties.dirty = false;
						return true;
					}else
						return false;
				})
				.collect(Collectors.toSet());

		if(!set.isEmpty())
			BedwarsUtil.storage.saveProperties(set, null);
	}

    public static Optional<PlayerProperties> findFor(OfflinePlayer player){
	    return GameRegistry.playerProperties.find(player.getUniqueId());
    }

    public static Optional<PlayerProperties> find(UUID playerId){
	    return GameRegistry.playerProperties.find(playerId);
    }

	public static void load(OfflinePlayer player, Consumer<PlayerProperties> callback){
		loadAsync(player.getUniqueId(), Synchronizer.sync(callback));
	}

	public static void loadAsync(OfflinePlayer player, Consumer<PlayerProperties> callback){
		loadAsync(player.getUniqueId(), callback);
	}

	public static void load(UUID playerId, Consumer<PlayerProperties> callback){
		loadAsync(playerId, Synchronizer.sync(callback));
	}

	public static void loadAsync(UUID playerId, Consumer<PlayerProperties> callback){
		// already loaded?
		final Optional<PlayerProperties> playerProperties = GameRegistry.playerProperties.find(playerId);

		if(playerProperties.isPresent()){
			// Already loaded, so the callback runs at once on the calling thread.
			callback.accept(playerProperties.get());
			return;
		}

		// currently being loaded
		final AtomicBoolean loadFile = new AtomicBoolean(false);

		// compute is atomic per key, so only the caller that creates the queue starts the load;
		// the others just add their callback.
		pendingLoads.compute(playerId, (uuid, queue) -> {
			if(queue == null){
				queue = new ConcurrentLinkedQueue<>();
				loadFile.set(true);
			}

			queue.add(callback);
			return queue;
		});

		// do the work
		if(loadFile.get()){
			BedwarsUtil.storage.loadProperties(
					playerId,
					properties -> {
						// A null result means nothing was stored, so an empty instance is used. It
						// is registered before the queue is removed, so later calls find it.
						if(properties == null)
							properties = new PlayerProperties(playerId);

						// add
						GameRegistry.playerProperties.set(playerId, properties);

						// run callback
						final Queue<Consumer<PlayerProperties>> queue = pendingLoads.remove(playerId);

						if(queue != null){
							for(Consumer<PlayerProperties> cb : queue){
								// Each callback is guarded, so one that throws does not stop the
								// rest.
								try{
									cb.accept(properties);
								}catch(Throwable e){
									e.printStackTrace();
								}
							}
						}
					}
			);
		}
	}

	// static helper methods

	@Nullable
	public static String validateEntry(String key, String value){
		{
			// Measured in UTF-8 bytes. For example, 3000 characters of three bytes each make 9000
			// bytes and exceed 8192.
			final byte[] array = value.getBytes(StandardCharsets.UTF_8);

			if(array.length > 8192)
				return "Value is longer than allowed (" + array.length + "/" + 8192 + ")";
		}

		{
			// The length is checked before the pattern, so an over-long key reports its length,
			// not its characters.
			final byte[] array = key.getBytes();

			if(array.length > 50)
				return "Key is longer than allowed (" + array.length + "/" + 50 + ")";
		}

		// Allows only a–z, 0–9, '_' and ':'. The empty key also matches.
		if(!key.matches("^([a-z_0-9:_])*$"))
			return "Key contains illegal characters";

		// null means the entry is valid; otherwise the returned message is what set and replace
		// throw.
		return null;
	}

	// setters and getters

	@Override
	public UUID getPlayerUUID(){
		return playerId;
	}

	public void setDirty(boolean dirty){
		this.dirty = dirty;
	}
}
