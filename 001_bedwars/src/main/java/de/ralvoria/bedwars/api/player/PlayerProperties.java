package de.ralvoria.bedwars.api.player;

import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * Text values that are kept for a player under namespaced keys (e.g. the chosen shop layout).
 */
public interface PlayerProperties {
	
	UUID getPlayerUUID();
	
	/**
	 * Empty when nothing is stored under the key.
	 */
	Optional<String> get(String key);
	
	Collection<String> getStoredKeys();
	
	void set(String key, String value, AttributeChangeCause cause);
	
	/**
	 * A GENERIC change: it fires an event and marks the properties as to be saved. Pass
	 * INITIALIZATION to do neither.
	 */
	default void set(String key, String value){
		set(key, value, AttributeChangeCause.GENERIC);
	}
	
	/**
	 * @return the previous value
	 */
	Optional<String> replace(String key, String value, AttributeChangeCause cause);
	
	default Optional<String> replace(String key, String value){
		return replace(key, value, AttributeChangeCause.GENERIC);
	}
	
	/**
	 * @return the removed value
	 */
	Optional<String> remove(String key, AttributeChangeCause cause);
	
	/**
	 * Also a GENERIC change, with an event and a pending save.
	 */
	default Optional<String> remove(String key){
		return remove(key, AttributeChangeCause.GENERIC);
	}
	
	/**
	 * The items of the quick-buy page of the Hypixel V2 shop layout; an entry is null where no item
	 * has been set.
	 */
	ShopItem[] getShopHypixelV2QuickBuyItems();
	
	void setShopHypixelV2QuickBuyItems(ShopItem[] items);
	
	void save(@Nullable Runnable callback);
	
	default void save(){
		save(null);
	}
}
