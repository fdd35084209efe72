/*
 * Routes the use of an extra item to the action of that item's type. TypedExtraItem registers this
 * single shared instance, types without an action are ignored, and purchases trigger nothing.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.ExtraItemListener;
import de.ralvoria.bedwars.api.event.PlayerUseExtraItemEvent;
import de.ralvoria.bedwars.api.event.ShopBuyEvent;

public class ExtraItemDispatcher implements ExtraItemListener {

	public static final ExtraItemDispatcher INSTANCE = new ExtraItemDispatcher();
	
	@Override
	public void onShopBuy(ShopBuyEvent event){}

	@Override
	public void onUse(PlayerUseExtraItemEvent event){
		final TypedExtraItem item = (TypedExtraItem) event.getExtraItem();
		final ExtraItemAction action = item.getType().getAction();
		
		if(action == null)
			return;
		
		action.activate(event);
	}
}
