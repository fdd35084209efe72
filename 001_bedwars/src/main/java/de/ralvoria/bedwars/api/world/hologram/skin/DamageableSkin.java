package de.ralvoria.bedwars.api.world.hologram.skin;

import de.ralvoria.bedwars.api.world.hologram.HologramSkin;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.VarSound;

/**
 * A skin that has health and can be hit.
 */
public interface DamageableSkin extends HologramSkin {
	
	/**
	 * The current health; attack lowers it by the damage.
	 */
	float getHealth();
	
	/**
	 * @return false when the skin can't take the given health
	 */
	boolean setHealth(float health);
	
	/**
	 * Plays the hit, and takes the damage off the health.
	 */
	void attack(float damage);
	
	/**
	 * Played when the skin is hit; null for none.
	 */
	@Nullable VarSound getDamageSound();
	
	/**
	 * Played when the skin's health reaches 0; null for none.
	 */
	@Nullable VarSound getDeathSound();
}
