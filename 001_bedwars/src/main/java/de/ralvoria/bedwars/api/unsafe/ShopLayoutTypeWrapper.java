package de.ralvoria.bedwars.api.unsafe;

import de.ralvoria.bedwars.api.game.shop.layout.ShopLayout;

/**
 * What a {@link de.ralvoria.bedwars.api.game.shop.layout.ShopLayoutType} needs from the plug-in.
 */
public interface ShopLayoutTypeWrapper {
	
	/**
	 * The layout this type stands for, as the plug-in provides it.
	 */
	ShopLayout getLayout();
}
