/*
 * Tops the adapter chain with one abstract method that builds an untyped display object from an id
 * and hologram slot items.
 */
package de.ralvoria.bedwars.versions;

import java.util.Map;

import de.ralvoria.bedwars.holographic.Hologram;

import org.bukkit.inventory.ItemStack;

public abstract class NmsAdapter extends AbstractVersionChunks {

	public abstract Object createDisplay(int weaponUUID, Map<Hologram.HologramSlot, ItemStack> itemSlots);
}
