package de.ralvoria.bedwars.api.arena;

import de.ralvoria.bedwars.libraries.com.cryptomorin.xseries.XMaterial;

import org.bukkit.inventory.ItemStack;

/**
 * Each weather setting carries the material of its icon.
 */
public enum ArenaWeatherType {
	DEFAULT(XMaterial.CLOCK),
	CLEAR(XMaterial.SUNFLOWER),
	RAIN(XMaterial.WATER_BUCKET);

	private final XMaterial icon;

	ArenaWeatherType(XMaterial icon){
		this.icon = icon;
	}

	/**
	 * Returns a new stack each call, so callers may change it.
	 */
	public ItemStack getIcon(){
		return this.icon.parseItem();
	}
}
