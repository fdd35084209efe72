/*
 * Holds the runtime state of a spawned hologram: skin, controller, owning world storage,
 * visibility flags and metadata. It implements the hologram API mostly by delegating to the skin.
 * A teleport that changes chunk updates both the visibility tracker and the storage's chunk index.
 * Removal unregisters the hologram from the tracker and storage, marks it removed, then despawns
 * the controller. Location getters return clones so callers cannot change the skin's own
 * locations.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.WorldStorage;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.api.world.hologram.HologramSkinType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.function.Predicate;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataStoreBase;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * Lombok creates getters for every field except those marked NONE.
 */
@Getter
public class HologramImpl implements HologramEntity {

	@Getter(AccessLevel.NONE)
	private AbstractHologramSkin<?> entity;
	private HologramControllerBase controller;
	@Getter(AccessLevel.NONE)
	private WorldUtil world;

	@Setter
	private int minVisibilityRadius = -1;

	@Setter
	private boolean persistent = false;

	// visibility & removal
	@Setter
	private boolean removed = false;
	/**
	 * Volatile, so a change made on one thread is seen by readers on other threads.
	 */
	private volatile Predicate<Player> perPlayerVisibility;
	/**
	 * Set whenever the predicate changes or an update is requested. The package-level setter lets
	 * classes in this package clear it.
	 */
	@Setter(AccessLevel.PACKAGE)
	private volatile boolean visibilityDirty = false;
	@Setter
	private HologramWorld viewer;
	/**
	 * Null until the tracker assigns state. Readers treat null as having no viewers.
	 */
	@Setter(AccessLevel.PACKAGE)
	private EntityVisibilityTracker.ChunkEntities viewerState;

	@Getter(AccessLevel.NONE)
	private final MetadataStoreBase<HologramEntity> metadataStore;
	private final PersistentStorageImpl persistentStorage;

	public HologramImpl(AbstractHologramSkin<?> entity, HologramControllerBase controller, WorldUtil world) {
		this.entity = entity;
		this.controller = controller;
		this.world = world;

		// Returning the key unchanged is enough because each hologram owns its own store, so keys
		// cannot clash between holograms.
		this.metadataStore = new MetadataStoreBase<HologramEntity>() {
			@Override
			protected String disambiguate(final HologramEntity entity, final String key) {
				return key;
			}
		};
		// The callback given to persistent storage starts an async save of the world storage, with
		// an empty completion callback.
		this.persistentStorage = new PersistentStorageImpl(() -> this.world.getStorage().saveAsync(() -> {
		}));
	}

	@Override
	public HologramSkinType getSkinType() {
		// Each call goes through getKind() just to read the type.
		return this.entity.getKind().toHologramSkinType();
	}

	@Override
	public Location getLocation() {
		return this.entity.getLocation().clone();
	}

	@Override
	public Location getSpawnLocation() {
		return this.entity.getSpawnLocation().clone();
	}

	@Override
	public Location getSavingLocation() {
		return this.entity.getSavingLocation().clone();
	}

	@Override
	public WorldStorage getWorld() {
		return this.world;
	}

	@Override
	public void teleport(final Location loc, final boolean setSpawnLoc) {
		// Teleporting a removed hologram does nothing and raises no error.
		if (!this.exists())
			return;

		if (loc.getWorld() != this.getWorld().asBukkit())
			throw new UnsupportedOperationException("Can't teleport holograms between worlds");

		final Location oldLoc = this.entity.getLocation();

		// Skips the move if the hologram is already at loc and either the spawn location is not
		// being set or the saving location already equals loc.
		if (oldLoc.equals(loc) && (!setSpawnLoc || this.entity.getSavingLocation().equals(loc)))
			return;

		this.entity.teleport(loc, setSpawnLoc);

		// if the chunk changed
		final int oldX = oldLoc.getBlockX() >> 4, oldZ = oldLoc.getBlockZ() >> 4;
		final int newX = loc.getBlockX() >> 4, newZ = loc.getBlockZ() >> 4;

		// A move within one chunk updates neither the tracker nor the storage's chunk index.
		if (oldX != newX || oldZ != newZ) {
			ServiceRegistry.visibilityTracker.updateEntityChunk(this.entity);
			this.world.moveHologram(this, oldX, oldZ, newX, newZ);
		}
	}

	@Override
	public String getDisplayName() {
		return this.entity.getCustomName();
	}

	@Override
	public boolean hasDisplayName() {
		return this.entity.getCustomName() != null;
	}

	@Override
	public void setDisplayName(String name) {
		this.entity.setCustomName(name);
	}

	@Override
	public Player[] getSeeingPlayers() {

		// Returns a new array as a snapshot, so later viewer changes do not affect it.
		return this.viewerState != null ? this.viewerState.viewers.toArray(new Player[0]) : new Player[0];
	}

	@Override
	public int getSeeingPlayersAmount() {
		return this.viewerState != null ? this.viewerState.viewers.size() : 0;
	}

	@Override
	public void setControllerType(HologramControllerType type) {
		// The old controller is despawned before the new one attaches to this hologram.
		if (this.controller != null)
			this.controller.despawn();

		this.controller = HologramFactory.createController(type);
		this.controller.setHologram(this);
	}

	@Override
	public HologramControllerType getControllerType() {
		return this.controller.getType();
	}

	@Override
	public boolean exists() {
		return !this.removed;
	}

	@Override
	public void setPerPlayerVisibility(@Nullable Predicate<Player> visibility) {
		// Compares by reference. The same predicate instance returns early, but an equal distinct
		// one still marks the flag dirty.
		if (this.perPlayerVisibility == visibility)
			return;

		this.perPlayerVisibility = visibility;
		this.visibilityDirty = true;
	}

	@Override
	public void updatePerPlayerVisibility() {
		// visibility predicate has not changed, but to
		// update the visibility this dirty flag is set
		visibilityDirty = true;
	}

	@Override
	public void remove() {
		if (!this.exists())
			return;

		// After these steps exists() returns false, so calling remove again does nothing.
		ServiceRegistry.visibilityTracker.removeEntity(this.entity);
		this.world.removeHologram(this);
		this.removed = true;
		this.controller.despawn();
	}

	// for metadata store
	public List<MetadataValue> getMetadata(final String key) {

		// Metadata is looked up with this hologram as the owner.
		return this.metadataStore.getMetadata(this, key);
	}

	public boolean hasMetadata(final String key) {
		return this.metadataStore.hasMetadata(this, key);
	}

	public void removeMetadata(final String key, final Plugin plugin) {
		this.metadataStore.removeMetadata(this, key, plugin);
	}

	public void setMetadata(final String key, final MetadataValue value) {
		this.metadataStore.setMetadata(this, key, value);
	}

	@Override
	public AbstractHologramSkin<?> getSkin() {
		return this.entity;
	}

	/**
	 * Returns the concrete WorldUtil, unlike getWorld, which returns the interface type.
	 */
	public WorldUtil getWorldStorage() {
		return this.world;
	}
}
