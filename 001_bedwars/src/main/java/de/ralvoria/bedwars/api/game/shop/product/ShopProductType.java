package de.ralvoria.bedwars.api.game.shop.product;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Locale;

public enum ShopProductType {
	ITEM,
	SPAWNER_ITEM,
	SPECIAL_ITEM,
	COMMAND;

	/**
	 * How the type is named in the shop config, e.g. spawner-item.
	 */
	public String getId(){
		// Locale.ENGLISH keeps ids stable. For example, SPECIAL_ITEM gives special-item.
		return name().toLowerCase(Locale.ENGLISH).replace('_', '-');
	}

	/**
	 * Case-insensitive; underscores count as hyphens. Null when no type has that id.
	 */
	@Nullable
	public static ShopProductType getById(String id){
		// Trims first, so " special_item " also matches. A null id throws here.
		final String normalized = id.trim().replace('_', '-');

		for(ShopProductType type : values()){
			if(type.getId().equalsIgnoreCase(normalized))
				return type;
		}

		return null;
	}
}
