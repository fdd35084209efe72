package de.ralvoria.bedwars.api.arena;

import de.ralvoria.bedwars.libraries.com.cryptomorin.xseries.XMaterial;

import org.bukkit.inventory.ItemStack;

/**
 * Each time setting carries the material of its icon.
 */
public enum ArenaTimeType {
	DEFAULT(XMaterial.CLOCK),
	DAY(XMaterial.SUNFLOWER),
	SUNSET(XMaterial.TORCH),
	NIGHT(XMaterial.COAL);

	private final XMaterial icon;

	ArenaTimeType(XMaterial icon){
		this.icon = icon;
	}

	/**
	 * Returns a new stack each call, so callers may change it.
	 */
	public ItemStack getIcon(){
		return this.icon.parseItem();
	}
}
