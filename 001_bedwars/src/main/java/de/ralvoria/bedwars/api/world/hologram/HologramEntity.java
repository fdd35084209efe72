package de.ralvoria.bedwars.api.world.hologram;

import de.ralvoria.bedwars.api.world.WorldStorage;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.PersistentStorage;

import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.metadata.Metadatable;

/**
 * An entity that only exists for the players who see it, shown with a {@link HologramSkin} and run
 * by a {@link HologramController}.
 */
public interface HologramEntity extends Metadatable {
	
	WorldStorage getWorld();
	
	HologramSkinType getSkinType();
	
	HologramSkin getSkin();
	
	HologramControllerType getControllerType();
	
	/**
	 * Replaces the controller with a new one of the given type.
	 */
	void setControllerType(HologramControllerType type);
	
	/**
	 * After setControllerType this is a new object; a kept reference to the old one reports
	 * isActive false.
	 */
	HologramController getController();
	
	/**
	 * The current position; after teleport(location, false) it differs from the saving location.
	 */
	Location getLocation();
	
	/**
	 * Where the hologram was spawned.
	 */
	Location getSpawnLocation();
	
	/**
	 * Where the hologram is when it's saved.
	 */
	Location getSavingLocation();
	
	/**
	 * @param savingLocation whether it's also saved at the new location
	 */
	void teleport(Location location, boolean savingLocation);
	
	/**
	 * Also moves the saving location, so the hologram comes back here after a restart.
	 */
	default void teleport(Location location){
		teleport(location, true);
	}
	
	/**
	 * Null when there is none; hasDisplayName tells the same.
	 */
	@Nullable String getDisplayName();
	
	boolean hasDisplayName();
	
	void setDisplayName(@Nullable String name);
	
	/**
	 * A snapshot as an array; getSeeingPlayersAmount gives the count without building it.
	 */
	Player[] getSeeingPlayers();
	
	int getSeeingPlayersAmount();
	
	/**
	 * Limits to whom the hologram is shown; null shows it to everyone near.
	 */
	void setPerPlayerVisibility(@Nullable Predicate<Player> visibility);
	
	/**
	 * Checks the visibility of all players near again.
	 */
	void updatePerPlayerVisibility();
	
	int getMinVisibilityRadius();
	
	void setMinVisibilityRadius(int radius);
	
	/**
	 * Whether the hologram is saved and spawned again after a restart.
	 */
	boolean isPersistent();
	
	void setPersistent(boolean persistent);
	
	/**
	 * Data that is saved together with the hologram.
	 */
	PersistentStorage getPersistentStorage();
	
	boolean exists();
	
	/**
	 * Afterwards exists returns false.
	 */
	void remove();
}
