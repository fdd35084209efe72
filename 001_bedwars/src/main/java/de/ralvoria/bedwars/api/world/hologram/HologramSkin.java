package de.ralvoria.bedwars.api.world.hologram;

import org.bukkit.entity.EntityType;

/**
 * How a hologram looks.
 */
public interface HologramSkin {
	
	HologramSkinType getType();
	
	/**
	 * The type of entity the clients get shown.
	 */
	EntityType getEntityType();
	
	/**
	 * The hologram that shows this skin.
	 */
	HologramEntity getHologram();
	
	/**
	 * The id of the entity that the clients get shown.
	 */
	int getEntityId();
	
	/**
	 * The server's own object of the entity.
	 */
	Object getNMSEntity();
}
