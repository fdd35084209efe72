/*
 * Skin with equipment, exposing its EquipmentHandler as the public HologramEquipment.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.api.world.hologram.skin.EquippableSkin;

public interface SoundProvider extends EquippableSkin {

	EquipmentHandler getEquipmentImpl();

	@Override
	default HologramEquipment getEquipment() {
		return getEquipmentImpl();
	}
}
