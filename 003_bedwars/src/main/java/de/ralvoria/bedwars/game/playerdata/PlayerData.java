package de.ralvoria.bedwars.game.playerdata;

import de.ralvoria.bedwars.GameRegistry;
import de.ralvoria.bedwars.api.player.PlayerStats;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.Either;
import de.ralvoria.bedwars.util.Synchronizer;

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
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;

/**
 * Holds one player's numeric stats under validated keys. An instance built with globalStats=false
 * owns a second instance built with true; that inner one has no inner instance of its own.
 */
public class PlayerData implements PlayerStats {

	// Static
	private static Map<UUID, Queue<Consumer<PlayerData>>> pendingLoads = new ConcurrentHashMap<>();

	// Member
	private final UUID uuid;
	private final PlayerData globalStats;
	private final Map<String, Number> values = new HashMap<>();
	/**
	 * save and saveAll clear unsaved; modified is cleared only through setModified.
	 */
	private boolean unsaved = false, modified = false;

	public PlayerData(UUID uuid, boolean globalStats){
		this.uuid = uuid;
		// The inner instance is given true so it doesn't create another instance without end.
		this.globalStats = !globalStats
				? new PlayerData(uuid, true)
				: null;
	}

	@Override
	public boolean isGameStats(){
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
	public Number set(String key, Number value){
		validateKey(key);

		final Number n = this.values.put(key, value);
		// Values are compared with equals, so replacing Integer 1 with Double 1.0 counts as a
		// change.
		final boolean hasChanged = n == null || !n.equals(value);

		if(hasChanged){
			this.unsaved = true;
			this.modified = true;
		}

		return n != null
				? n
				: 0d;
	}

	@Override
	public Number add(String key, Number value){
		validateKey(key);

		// Adding zero leaves the map and both flags untouched.
		if(value.doubleValue() == 0d)
			return this.values.getOrDefault(key, 0d);

		// The compute lambda can't assign locals, so the old value leaves through this holder. The
		// stored result is always a Double: old Integer 3 plus 2 stores 5.0 and returns 3.0.
		final AtomicReference<Number> result = new AtomicReference<>();
		final Number n = this.values.compute(key, (k, old) -> {
			result.set(old != null ? old.doubleValue() : 0d);
			return result.get().doubleValue() + value.doubleValue();
		});

		if(!result.get().equals(n)){
			this.unsaved = true;
			this.modified = true;
		}

		return result.get();
	}

	@Override
	public Set<Map.Entry<String, Number>> entrySet(){
		return Collections.unmodifiableSet(this.values.entrySet());
	}

	@Override
	public void save(@Nullable Runnable callback){
		// The flag is cleared before the hand-off, so repeated calls during a pending write do
		// nothing.
		if(!this.unsaved) return;
		this.unsaved = false;

		BedwarsUtil.storage.save(this, callback);
	}

	// Static
	public static void saveIfUnsaved(UUID uuid){
		// The entry leaves the registry whether or not it needs saving.
		final Optional<PlayerData> playerData = GameRegistry.playerData.remove(uuid);

		if(playerData.isPresent() && playerData.get().unsaved)
			playerData.get().save();
	}

	public static void unloadAll(){
		for(PlayerData data:GameRegistry.playerData.getValues())
			if(data.unsaved)
				data.save();

		GameRegistry.playerData.clear();
	}

	public static void saveAll(){
		// The filter clears each flag as it selects, so exactly the unsaved data goes into one
		// batched write.
		Set<PlayerData> needSaving = GameRegistry.playerData.getValues().stream()
				.filter(data -> {
					if(data.unsaved){
						data.unsaved = false;
						return true;
					}else
						return false;
				})
				.collect(Collectors.toSet());

		if(!needSaving.isEmpty())
			BedwarsUtil.storage.saveAll(needSaving, null);
	}

	public static Optional<PlayerData> getIfLoadedByPlayer(OfflinePlayer player){
		return GameRegistry.playerData.get(player.getUniqueId());
	}

	public static Optional<PlayerData> getIfLoaded(UUID uuid){
		return GameRegistry.playerData.get(uuid);
	}

	public static void loadSyncedByPlayer(OfflinePlayer player, Consumer<PlayerData> callback){
		loadByUUID(player.getUniqueId(), Synchronizer.sync(callback));
	}

	public static void loadByPlayer(OfflinePlayer player, Consumer<PlayerData> callback){
		loadByUUID(player.getUniqueId(), callback);
	}

	public static void loadSyncedByUUID(UUID uuid, Consumer<PlayerData> callback){
		loadByUUID(uuid, Synchronizer.sync(callback));
	}

	public static void loadByUUID(UUID uuid, Consumer<PlayerData> callback){
		final Optional<PlayerData> playerData = GameRegistry.playerData.get(uuid);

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
			BedwarsUtil.storage.load(Either.ofLeft(uuid), pd -> {
				// A player with nothing stored gets empty data, never null.
				if(pd == null)
					pd = new PlayerData(uuid, false);

				// Registered before the queue is drained, so requests arriving meanwhile take the
				// loaded path instead of starting a second load.
				GameRegistry.playerData.set(uuid, pd);

				final Queue<Consumer<PlayerData>> queue = pendingLoads.remove(uuid);

				if(queue != null)
					for(Consumer<PlayerData> cb:queue){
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

	public static void loadSyncedByName(String name, Consumer<Optional<PlayerData>> callback){
		loadByName(name, Synchronizer.sync(callback));
	}

	public static void loadByName(String name, Consumer<Optional<PlayerData>> callback){
		// Loads by name bypass pendingLoads.
		BedwarsUtil.storage.load(Either.ofRight(name), pd -> {
			if(pd == null){
				callback.accept(Optional.empty());
				return;
			}

			final Optional<PlayerData> localDataOptional = GameRegistry.playerData.get(pd.getPlayerUUID());

			// An instance already in the registry wins over the freshly loaded one, so its
			// in-memory values are kept.
			if(localDataOptional.isPresent()){
				callback.accept(localDataOptional);
				return;
			}

			GameRegistry.playerData.set(pd.getPlayerUUID(), pd);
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

	public PlayerData getGlobalStats(){
		return this.globalStats;
	}

	public void setUnsaved(boolean b){
		this.unsaved = b;
	}

	public boolean isModified(){
		return this.modified;
	}

	public void setModified(boolean b){
		this.modified = b;
	}

	@Override
	public PlayerStats getGameStats(){
		return getGlobalStats();
	}
}
