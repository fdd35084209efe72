/*
 * Entity-side wrapper around a hologram handle. It exposes location, name, skin and controller
 * through HologramEntity, and keeps the hologram registered with the world storage and with the
 * global viewer tracker (BedwarsGlobals.hologramViewers). It also holds per-hologram state:
 * metadata, persistent storage, listeners and pending tasks. Location getters return clones, so
 * callers cannot move the hologram by changing the returned object. teleport and remove keep the
 * chunk tracking and the viewer registry in step with the handle. Per-player visibility sits on
 * top of the tracker: a predicate decides who may see the hologram, and withheldPlayers records
 * the viewers it hid.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.WorldStorage;
import de.ralvoria.bedwars.api.world.hologram.HologramController;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.api.world.hologram.HologramSkin;
import de.ralvoria.bedwars.api.world.hologram.HologramSkinType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.PersistentStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataStoreBase;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public class HologramHolder implements HologramEntity {

	private HologramHandle<?> handle;
	private HologramControllerBase controller;
	private WorldSpecialBlockStorage world;
	/**
	 * Starts at -1 and is only stored and returned by this class.
	 */
	private int minVisibilityRadius = -1;
	/**
	 * Kept separate from viewerState: getSeeingPlayers reads the bucket, while this list is only
	 * handed out through getSeeingPlayerList.
	 */
	private List<Player> seeingPlayers = new ArrayList<>(4);
	private boolean persistent = false;
	/**
	 * Set by remove; after that exists returns false, and teleport and remove do nothing.
	 */
	private boolean removed = false;
	private final List<HologramContext> listeners = new ArrayList<>(4);
	/**
	 * Being a ConcurrentLinkedQueue, it allows adding and polling from several threads without
	 * outside locking.
	 */
	private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
	/**
	 * Stays null until setViewerState is called; while it is null, both seeing-player getters
	 * report no one.
	 */
	private HologramViewers.ChunkBucket viewerState;
	/**
	 * Null shows the hologram to every viewer. withheldPlayers are the viewers it is kept from.
	 */
	private volatile Predicate<Player> perPlayerVisibility;
	/**
	 * A concurrent set, because it is changed inside handle.synchronize and is also handed out
	 * through getWithheldPlayers.
	 */
	private final Set<Player> withheldPlayers = ConcurrentHashMap.newKeySet();
	private final MetadataStoreBase<HologramEntity> metadataStore;
	private final PersistentStorageImpl persistentStorage;

	public HologramHolder(HologramHandle<?> handle, HologramControllerBase controller, WorldSpecialBlockStorage world){
		this.handle = handle;
		this.controller = controller;
		this.world = world;
		this.metadataStore = new MetadataStoreBase<HologramEntity>() {

			@Override
			protected String disambiguate(HologramEntity object, String key){
				return key;
			}
		};
		// The runnable makes the world's file storage save asynchronously with an empty completion
		// callback; this.world is read each time the runnable runs.
		this.persistentStorage = new PersistentStorageImpl(() -> this.world.getFileStorage().saveAsync(() -> {}));
	}

	@Override
	public HologramSkinType getSkinType(){
		return handle.getVariant().toSkinType();
	}

	@Override
	public Location getLocation(){
		return handle.getLocation().clone();
	}

	@Override
	public Location getSpawnLocation(){
		return handle.getOriginalLocation().clone();
	}

	@Override
	public Location getSavingLocation(){
		return handle.getSavingLocation().clone();
	}

	@Override
	public WorldStorage getWorld(){
		return world;
	}

	@Override
	public void teleport(Location loc, boolean savingLoc){
		// Teleports on a removed hologram are ignored without an error.
		if(!exists())
			return;

		// Worlds are compared by reference; moving the hologram to another world throws instead of
		// teleporting.
		if(loc.getWorld() != getWorld().asBukkit())
			throw new UnsupportedOperationException("Can't teleport holograms between worlds");

		// The location is read before handle.teleport so the old chunk can be compared with the
		// new one afterwards.
		final Location handleLoc = handle.getLocation();

		// skip if same locations
		if(handleLoc.equals(loc) && (!savingLoc || handle.getSavingLocation().equals(loc)))
			return;

		handle.teleport(loc, savingLoc);

		// update the chunk-based tracking if the chunk changed
		{
			// Shifting right by 4 divides by 16 and rounds down, which gives chunk coordinates for
			// negative values too: block -1 is in chunk -1 and block 31 in chunk 1.
			final int loc1ChunkX = handleLoc.getBlockX() >> 4;
			final int loc1ChunkZ = handleLoc.getBlockZ() >> 4;

			final int loc2ChunkX = loc.getBlockX() >> 4;
			final int loc2ChunkZ = loc.getBlockZ() >> 4;

			// Only a chunk change re-registers the handle with the viewer tracker and moves the
			// hologram between the world's chunk entries; a move within one chunk needs neither.
			if(loc1ChunkX != loc2ChunkX || loc1ChunkZ != loc2ChunkZ){
				BedwarsGlobals.hologramViewers.updateHologramChunk(handle);

				world.moveHologram(this, loc1ChunkX, loc1ChunkZ, loc2ChunkX, loc2ChunkZ);
			}
		}
	}

	@Override
	public String getDisplayName(){
		return handle.getCustomName();
	}

	@Override
	public boolean hasDisplayName(){
		return handle.getCustomName() != null;
	}

	@Override
	public void setDisplayName(String name){
		handle.setCustomName(name);
	}

	@Override
	public Player[] getSeeingPlayers(){
		// The viewers are copied into a fresh array, so the returned array does not follow later
		// changes.
		return viewerState != null ? viewerState.viewers.stream().toArray(Player[]::new) : new Player[0];
	}

	@Override
	public int getSeeingPlayersAmount(){
		return viewerState != null ? viewerState.viewers.size() : 0;
	}

	@Override
	public void setControllerType(HologramControllerType type){
		this.controller = HologramControllerFactory.createController(type);
		// The new controller is bound to this hologram straight after it is created.
		this.controller.setHologram(this);
	}

	@Override
	public void setPerPlayerVisibility(@Nullable Predicate<Player> visibility){
		// This is a reference comparison: passing the same predicate object again skips the
		// refresh, while an equal but distinct object still triggers it.
		if(this.perPlayerVisibility == visibility)
			return;

		this.perPlayerVisibility = visibility;
		updatePerPlayerVisibility();
	}

	/**
	 * Runs with the tracker's tasks, so it never overlaps the tracker showing or hiding the
	 * hologram.
	 */
	@Override
	public void updatePerPlayerVisibility(){
		// Each current viewer is either shown again or hidden. A withheld player who is now
		// allowed is shown once and removed from withheldPlayers; a player who is now refused is
		// hidden once and recorded. Repeated calls therefore do not resend show or hide.
		handle.synchronize(() -> {
			for(Player player : handle.getViewers()){
				if(isVisibleFor(player)){
					if(withheldPlayers.remove(player))
						handle.show(player);

				}else if(!withheldPlayers.contains(player)){
					handle.hide(player);
					withheldPlayers.add(player);
				}
			}
		});
	}

	public boolean isVisibleFor(Player player){
		// The field is read once into a local, so a concurrent setPerPlayerVisibility cannot swap
		// it between the null check and the test.
		final Predicate<Player> visibility = this.perPlayerVisibility;

		return visibility == null || visibility.test(player);
	}

	public Set<Player> getWithheldPlayers(){
		return withheldPlayers;
	}

	@Override
	public HologramControllerType getControllerType(){
		return controller.getType();
	}

	@Override
	public boolean exists(){
		return !removed;
	}

	@Override
	public void remove(){
		// Later calls return early, so the tracker and the world storage are unregistered only
		// once.
		if(!exists())
			return;

		// The order is fixed: unregister from the viewer tracker, drop from the world storage,
		// then set the removed flag.
		BedwarsGlobals.hologramViewers.unregisterHologram(handle);

		world.removeHologram(this);

		removed = true;
	}

	@Override
	public List<MetadataValue> getMetadata(String key){
		return metadataStore.getMetadata(this, key);
	}

	public boolean hasMetadata(String key){
		return metadataStore.hasMetadata(this, key);
	}

	public void removeMetadata(String key, Plugin plugin){
		metadataStore.removeMetadata(this, key, plugin);
	}

	public void setMetadata(String key, MetadataValue value){
		metadataStore.setMetadata(this, key, value);
	}

	public HologramHandle<?> getHandle(){
		return handle;
	}

	public HologramControllerBase getControllerImpl(){
		return controller;
	}

	public WorldSpecialBlockStorage getWorldImpl(){
		return world;
	}

	@Override
	public int getMinVisibilityRadius(){
		return minVisibilityRadius;
	}

	@Override
	public void setMinVisibilityRadius(int minVisibilityRadius){
		this.minVisibilityRadius = minVisibilityRadius;
	}

	public List<Player> getSeeingPlayerList(){
		return seeingPlayers;
	}

	@Override
	public boolean isPersistent(){
		return persistent;
	}

	@Override
	public void setPersistent(boolean persistent){
		this.persistent = persistent;
	}

	public boolean isRemoved(){
		return removed;
	}

	public void setRemoved(boolean removed){
		// Sets the flag directly, without unregistering from the tracker or the world storage the
		// way remove does.
		this.removed = removed;
	}

	public List<HologramContext> getListeners(){
		return listeners;
	}

	public Queue<Runnable> getPendingTasks(){
		return pendingTasks;
	}

	public HologramViewers.ChunkBucket getViewerState(){
		return viewerState;
	}

	public void setViewerState(HologramViewers.ChunkBucket state){
		this.viewerState = state;
	}

	public PersistentStorageImpl getPersistentStorageImpl(){
		return persistentStorage;
	}

	@Override
	public HologramController getController(){
		return getControllerImpl();
	}

	@Override
	public HologramSkin getSkin(){
		// The handle itself serves as the skin.
		return getHandle();
	}

	@Override
	public PersistentStorage getPersistentStorage(){
		return getPersistentStorageImpl();
	}
}
