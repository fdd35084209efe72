/*
 * Decides what a right-click on an entity does for a player in an arena. Spectators are always
 * blocked, and lobby clicks are blocked. During a running game, a villager click is cancelled, may
 * open the shop and may run a configured command. Only a click that is still uncancelled goes on
 * to fire a special item held in hand.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.game.shop.ShopOpenCause;
import de.ralvoria.bedwars.config.ConfigValue;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class InteractEntityListener {

    public static void handleInteractEntity(PlayerInteractEntityEvent event){
        Entity entity = event.getRightClicked();
        Player player = event.getPlayer();
        
        if(entity == null || player == null)
            return;
        
        if(SpectatorManager.spectators.containsKey(player)){
            event.setCancelled(true);
            return;
        }
        
        Arena2 arena = BedwarsGlobals.getArenaOfPlayer(player);
        
        if(arena == null)
            return;
        
        // In the plain lobby the click is always cancelled; other lobby states, such as the end
        // lobby, are cancelled only when endlobby_tptolobby is set.
        if(arena.getStatus().isLobby()){
        	if(arena.getStatus() == ArenaStatus.LOBBY || ConfigValue.endlobby_tptolobby)
        		event.setCancelled(true);
        }else if(arena.getStatus() == ArenaStatus.RUNNING){
	        // does player interact with villager? (shop)
	        if(entity.getType() == EntityType.VILLAGER){
	        	event.setCancelled(true);
	        	
	        	// Entities carrying the mbw_isMinishop metadata open the shop with the MINI_SHOP
	        	// cause instead of VILLAGER.
	        	if(ConfigValue.villager_interact_openshop)
		        	// open shop
		            ShopOpener.openShop(player, arena, entity.hasMetadata("mbw_isMinishop") ? ShopOpenCause.MINI_SHOP : ShopOpenCause.VILLAGER);
		        
		        // Placeholders are filled before dispatch, e.g. {player} becomes the player's
		        // name. With runcommand_asop the console sender runs the command; otherwise the
		        // player runs it under their own permissions.
		        if(!ConfigValue.villager_interact_runcommand.isEmpty()){
		        	String cmd = ConfigValue.villager_interact_runcommand
		        			.replace("{player}", player.getName())
		        			.replace("{playeruuid}", player.getUniqueId().toString())
		        			.replace("{entityid}", entity.getEntityId()+"");
		        	
		        	if(ConfigValue.villager_interact_runcommand_asop)
		        		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
		        	else
		        		Bukkit.dispatchCommand(player, cmd);
		        }
	        }
	        
	        // Any cancelled click stops here, and that includes every villager click, so special
	        // items are only used on other entities.
	        if(event.isCancelled())
            	return;
	        
	        ItemStack item = player.getItemInHand();
	        ItemType itemType = ItemType.fromMaterialOrDefault(item.getType(), ItemKind.ITEM, ItemType.AIR);
	        ItemMeta meta = item.getItemMeta();
	        // special items
	        ItemTags type = ItemTags.fromMeta(meta);
	        
			// Consumable special items are skipped here and handled on consume by
			// ItemConsumeListener; the handler's boolean result becomes the new cancelled state.
			if(type != null && type == ItemTags.SPECIAL_ITEM && !(itemType != null && itemType.isConsumable()))
				event.setCancelled(SpecialItemHandler.handleUse(player, arena, null, null, meta, item, event.isCancelled()));
        }
    }
}
