package de.ralvoria.bedwars.api.world.hologram;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * The items a hologram wears and holds.
 */
public interface HologramEquipment {
	
	HologramSkin getSkin();
	
	/**
	 * Null when nothing is in the slot.
	 */
	@Nullable ItemStack getItem(Slot slot);
	
	void setItem(Slot slot, @Nullable ItemStack item);
	
	
	/**
	 * Each slot carries its name for three server generations; a new slot needs all three.
	 */
	enum Slot {
		/**
		 * The 1.8 numbers run from main hand 0 up to helmet 4.
		 */
		HELMET(4, "HEAD", "head"),
		CHESTPLATE(3, "CHEST", "chest"),
		LEGGINGS(2, "LEGS", "legs"),
		BOOTS(1, "FEET", "feet"),
		MAIN_HAND(0, "MAINHAND", "mainhand"),
		OFF_HAND(-1, "OFFHAND", "offhand"); // 1.8 has no off hand

		private final int internalIdV8;
		private final String internalIdV9, internalIdV17;

		Slot(int internalIdV8, String internalIdV9, String internalIdV17) {
			this.internalIdV8 = internalIdV8;
			this.internalIdV9 = internalIdV9;
			this.internalIdV17 = internalIdV17;
		}

		/**
		 * The equipment slot number of 1.8's equipment packet.
		 */
		public int getInternalIdV8() {
			return this.internalIdV8;
		}

		/**
		 * The constant name of the server's EnumItemSlot (1.9 - 1.16).
		 */
		public String getInternalIdV9() {
			return this.internalIdV9;
		}

		/**
		 * The name that EnumItemSlot.a(String) resolves (1.17 and later).
		 */
		public String getInternalIdV17() {
			return this.internalIdV17;
		}

		/**
		 * Whether the server's version knows this slot.
		 */
		public boolean isSupported() {
			// Only OFF_HAND can be unsupported; every other slot exists in all versions.
			return this != OFF_HAND || OFF_HAND_EXISTS;
		}

		// the off hand exists since 1.9, when Bukkit's EquipmentSlot got OFF_HAND
		private static final boolean OFF_HAND_EXISTS = offHandExists();

		/**
		 * Looks the constant up by name, because naming EquipmentSlot.OFF_HAND in code would fail
		 * to link on 1.8.
		 */
		private static boolean offHandExists() {
			for (EquipmentSlot slot : EquipmentSlot.values()) {
				if (slot.name().equals("OFF_HAND"))
					return true;
			}

			return false;
		}
	}
}
