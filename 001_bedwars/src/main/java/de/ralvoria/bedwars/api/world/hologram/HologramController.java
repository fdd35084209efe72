package de.ralvoria.bedwars.api.world.hologram;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;

/**
 * What a hologram does; one of the {@link HologramControllerType}s.
 */
public interface HologramController {
	
	/**
	 * The hologram this controller was made for. After the hologram's controller is replaced,
	 * isActive reports false.
	 */
	HologramEntity getHologram();
	
	/**
	 * Whether this still is the controller of its hologram.
	 */
	boolean isActive();
	
	/**
	 * Applies the configured look to the hologram again.
	 */
	void applyProperties();
	
	/**
	 * Writes the controller's settings into the object.
	 */
	void serialize(JsonObject data);
	
	/**
	 * Reads the controller's settings from the object.
	 */
	void deserialize(JsonObject data);
}
