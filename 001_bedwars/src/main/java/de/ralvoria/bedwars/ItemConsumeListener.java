/*
 * Sends food and potion consumption of tagged special items by arena players to the special item
 * handler, whose boolean result becomes the event's cancelled state; untagged items and players
 * outside arenas are left alone.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemConsumeListener implements Listener {

	@EventHandler
	public void onItemConsume(PlayerItemConsumeEvent event) {
		final Player player = event.getPlayer();
		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);
		final ItemStack itemInHand = event.getItem();

		if (arena == null)
			return;

		// special item
		{
			final ItemMeta meta = itemInHand.getItemMeta();

			// Block and face are null because consuming an item targets no block.
			if (ItemTags.fromMeta(meta) == ItemTags.SPECIAL_ITEM)
				event.setCancelled(SpecialItemUseHandler2.useSpecialItem(player, arena, null, null, meta, itemInHand, ServerVersion.getNms().allowItemConsume(event), event.isCancelled()));
		}
	}

}
