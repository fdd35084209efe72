package de.ralvoria.bedwars.api;

import de.ralvoria.bedwars.api.event.PlayerUseExtraItemEvent;
import de.ralvoria.bedwars.api.event.ShopBuyEvent;

public interface ExtraItemListener {

	void onShopBuy(ShopBuyEvent event);

	void onUse(PlayerUseExtraItemEvent event);
}
