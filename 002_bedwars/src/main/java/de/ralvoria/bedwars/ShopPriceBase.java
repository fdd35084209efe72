/*
 * Base class for shop prices. It keeps the owning shop item and an optional custom amount, and
 * copying is a shallow Object clone.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.Permissions;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.price.ShopPrice;

import org.bukkit.entity.Player;

public abstract class ShopPriceBase implements ShopPrice, Cloneable {

	public ShopItem2 item;
	public Integer customAmount = null;

	public ShopPriceBase(ShopItem2 item){
		this.item = item;
	}

	@Override
	public ShopItem getItem(){
		return this.item;
	}

	@Override
	public int getAmount(Player player){
		// The custom amount applies only to players with the custom-price permission: with a
		// custom amount of 3 and a general amount of 5, they pay 3 and others pay 5.
		return this.customAmount != null && Permissions.CUSTOM_PRICE_IN_SHOP.has(player)
				? this.customAmount
				: this.getGeneralAmount();
	}

	public ShopPriceBase copy(){
		try{
			return (ShopPriceBase) super.clone();
		}catch(CloneNotSupportedException e){
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException{
		return this.copy();
	}
}
