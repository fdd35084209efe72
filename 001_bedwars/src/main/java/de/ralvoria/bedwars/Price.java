/*
 * Base of shop prices, holding the owning shop item and an optional amount override, and working
 * out what a given player pays. Copies are shallow Object.clone copies that subclasses build on.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.Permissions;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.price.ShopPrice;

import org.bukkit.entity.Player;

public abstract class Price implements ShopPrice, Cloneable {

    public ShopItem2 shopItem;
    public Integer amountOverride = null;

    public Price(ShopItem2 shopItem){
        this.shopItem = shopItem;
    }

    @Override
    public ShopItem getItem(){
        return this.shopItem;
    }

    @Override
    public int getAmount(Player player){
        // The override counts only for players with the custom-price permission; all others pay
        // getGeneralAmount.
        if(this.amountOverride != null && Permissions.CUSTOM_PRICE_IN_SHOP.has(player))
            return this.amountOverride;
        else
            return getGeneralAmount();
    }

    public Price copyPrice(){
        try{
            return ((Price) super.clone());
        }catch(CloneNotSupportedException e){
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public Object clone(){
        return copyPrice();
    }
}
