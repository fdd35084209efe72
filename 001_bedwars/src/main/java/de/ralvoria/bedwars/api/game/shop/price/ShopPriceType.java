package de.ralvoria.bedwars.api.game.shop.price;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Locale;

public enum ShopPriceType {
	ITEM,
	SPAWNER_ITEM;

	/**
	 * How the type is named in the shop config, e.g. spawner-item.
	 */
	public String getId(){
		// Locale.ENGLISH keeps ids stable under any server locale. SPAWNER_ITEM gives
		// spawner-item.
		return name().toLowerCase(Locale.ENGLISH).replace('_', '-');
	}

	/**
	 * Case-insensitive; underscores count as hyphens. Null when no type has that id.
	 */
	@Nullable
	public static ShopPriceType getById(String id){
		// Trims first, so " spawner_item " also matches. A null id throws here.
		final String normalized = id.trim().replace('_', '-');

		for(ShopPriceType type : values()){
			if(type.getId().equalsIgnoreCase(normalized))
				return type;
		}

		return null;
	}
}
