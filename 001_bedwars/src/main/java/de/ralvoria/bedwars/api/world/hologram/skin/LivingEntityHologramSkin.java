package de.ralvoria.bedwars.api.world.hologram.skin;

import de.ralvoria.bedwars.api.world.hologram.HologramSkin;

import org.bukkit.entity.EntityType;

/**
 * The skin of {@link de.ralvoria.bedwars.api.world.hologram.HologramSkinType#LIVING}: any living
 * entity.
 */
public interface LivingEntityHologramSkin extends HologramSkin {
	
	/**
	 * Changes which living entity the clients get shown.
	 */
	void setEntityType(EntityType type);
}
