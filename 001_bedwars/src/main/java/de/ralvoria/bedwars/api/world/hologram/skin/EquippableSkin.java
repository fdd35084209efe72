package de.ralvoria.bedwars.api.world.hologram.skin;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.api.world.hologram.HologramSkin;

/**
 * A skin that wears and holds items.
 */
public interface EquippableSkin extends HologramSkin {
	
	/**
	 * Items per slot; check Slot.isSupported before using OFF_HAND.
	 */
	HologramEquipment getEquipment();
}
