package de.ralvoria.bedwars.api.world.hologram;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.inventory.ItemStack;

/**
 * The items a hologram wears and holds.
 */
public interface HologramEquipment {
	
	HologramSkin getSkin();
	
	@Nullable ItemStack getItem(Slot slot);
	
	void setItem(Slot slot, @Nullable ItemStack item);
	
	
	enum Slot {
		HELMET,
		CHESTPLATE,
		LEGGINGS,
		BOOTS,
		MAIN_HAND,
		OFF_HAND;
	}
}
