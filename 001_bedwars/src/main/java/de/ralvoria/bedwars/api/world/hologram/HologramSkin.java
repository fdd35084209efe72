package de.ralvoria.bedwars.api.world.hologram;

/**
 * How a hologram looks.
 */
public interface HologramSkin {
	
	HologramSkinType getType();
	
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
