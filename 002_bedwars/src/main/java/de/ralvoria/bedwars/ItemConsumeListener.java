/*
 * Routes the eating or drinking of a marked special item by a player inside an arena to
 * SpecialItemHandler, whose result decides whether the consume is cancelled.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.game.arena.Arena;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemConsumeListener {
	
    public static void handleItemConsume(PlayerItemConsumeEvent event){
        Player player = event.getPlayer();
        Arena arena = BedwarsGlobals.getArenaOfPlayer(player);
        ItemStack item = event.getItem();
        
        if(arena == null)
            return;
        
        ItemMeta meta = item.getItemMeta();
        
        // Items without the special marker are consumed normally; the current cancelled flag is
        // passed in, and the returned value replaces it.
        if(ItemMarkerType.fromItemMeta(meta) == ItemMarkerType.SPECIAL_ITEM)
            event.setCancelled(SpecialItemHandler.handleUse(player, arena, null, null, meta, item, event.isCancelled()));
    }
}
