/*
 * Controls item pickups for arena players and spectators. handlePickup blocks spectators and lobby
 * players. In a running game it identifies spawner drops or customises shop items from their meta
 * or material, then fires a PlayerPickupDropEvent for spawner drops that can veto the pickup.
 * shareItemWithNearbyPlayers runs when smart item sharing is on: it cancels a spawner-drop pickup
 * and hands the stack out, in random order, to players of the same arena standing within one
 * block.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.event.player.PlayerPickupDropEvent;
import de.ralvoria.bedwars.config.ConfigValue;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PickupListener {

    public static void handlePickup(PlayerPickupItemEvent event){
        final Player player = event.getPlayer();
        final Item entity = event.getItem();
        ItemStack dropped = entity.getItemStack();
        
        // Spectators never pick up items, whether or not they belong to an arena.
        if(SpectatorManager.spectators.containsKey(player)){
        	event.setCancelled(true);
            return;
        }
        
        Arena2 arena = BedwarsGlobals.getArenaOfPlayer(player);
        ItemSpawnerType spawnerOfItem = null;
        
        if(arena != null){
            if(arena.getStatus().isLobby()){
                event.setCancelled(true);
            }else if(arena.getStatus() == ArenaStatus.RUNNING){
                // natural item?
                ItemSpawnerType spawner = ItemSpawnerType.getByDroppingMaterial(dropped);
                
                if(spawner != null)
                    spawnerOfItem = spawner;
                else{ // custom? -> custom items
                    ItemShopProductImpl item = null;
                    ItemMeta itemMeta = dropped.getItemMeta();
                    
                    // Only items without a display name are treated as shop products. The product
                    // is read from the meta first, and otherwise taken as the first
                    // ItemShopProductImpl registered for the item's material.
                    if(!itemMeta.hasDisplayName()){
                        item = ItemShopProductImpl.fromItemMeta(itemMeta);
                        
                        // look for other
                        if(item == null){
                        	Optional<? extends Collection<? extends AbstractShopProduct>> products = Registries.productsByMaterial.get(dropped.getType());
                        	
                        	if(products.isPresent()){
                        		for(AbstractShopProduct product:products.get()){
                        			if(product instanceof ItemShopProductImpl){
                        				item = (ItemShopProductImpl) product;
                        				// got it!
                        				break;
                        			}
                        		}
                        	}
                        }
                        
                        if(item != null){
                            // The stack is customised for the player's team and replaces the
                            // entity's stack, so the player picks up the stack with its new lore
                            // and meta.
                            dropped = item.customize(dropped, player, arena.getPlayerTeam(player));
                            // update for lore
                            event.getItem().setItemStack(dropped);
                        }
                    }
                }
            }
        }
                
        ItemMeta meta = dropped.getItemMeta();
        List<String> lore = meta.getLore();
        // skipLater is true only for lore of exactly one line that parses as an int, e.g. ["3"];
        // ["3","x"] or ["abc"] leave it false. The flag goes into the pickup event, and if the
        // pickup stands, the lore is cleared below.
        boolean skipLater = (lore != null && lore.size() == 1 && NumberUtil.isInt(lore.get(0)));
        boolean isCancelled = false;
        
        // trigger event
        if(spawnerOfItem != null && !event.isCancelled()){
            // Only spawner drops fire the event, and spawnerOfItem is set only in a running arena,
            // so arena is never null here; an already cancelled pickup fires nothing.
            PlayerPickupDropEvent evt = new PlayerPickupDropEvent(player, arena.getApi(), spawnerOfItem, event.getItem(), skipLater);
            
            Bukkit.getPluginManager().callEvent(evt);
            isCancelled = evt.isCancelled();
        }
        
        if(isCancelled)
            event.setCancelled(true);
        else if(skipLater){ // remove nbt customizetag
            meta.setLore(null);
            dropped.setItemMeta(meta);
        }
    }
    
    // share picked up spawner drops among nearby players of the same arena
    public static void shareItemWithNearbyPlayers(PlayerPickupItemEvent event){
    	if(!ConfigValue.smart_item_sharing_enabled)
    		return;
    	
    	final Item item = event.getItem();
    	
        Arena2 arena = BedwarsGlobals.getArenaOfPlayer(event.getPlayer());
        
        if(arena == null)
            return;
        
        if(arena.getStatus() != ArenaStatus.RUNNING)
            return;
        
        ItemSpawnerType spawnerOfItem = ItemSpawnerType.getByDroppingMaterial(item.getItemStack());
        
        if(spawnerOfItem == null)
            return;
        
        // getNearbyEntities finds entities within one block of the item on each axis; with fewer
        // than two players there is nothing to share and the normal pickup proceeds.
        List<Entity> entities = item.getNearbyEntities(1, 1, 1).stream()
        	.filter(e -> e.getType() == EntityType.PLAYER)
        	.collect(Collectors.toList());
        
        if(entities.size() < 2)
        	return;
        
        // Shuffling gives a fresh serving order each time. The normal pickup is cancelled because
        // the stack is handed out by hand below.
        Collections.shuffle(entities);
        event.setCancelled(true);
        
        for(Entity e:entities){
	        Player other = (Player) e;
	        Arena2 otherArena = BedwarsGlobals.getArenaOfPlayer(other);
	        
	        // Nearby players who are not in this same arena are skipped and get nothing.
	        if(otherArena == null || otherArena != arena)
	        	continue;
	        
	        // addItem returns the part that did not fit, keyed by argument index, so key 0 is the
	        // leftover of the single stack passed. E.g. for a stack of 16 where 10 fit, over is
	        // {0: 6} and picked is 10.
	        Map<Integer, ItemStack> over = other.getInventory().addItem(item.getItemStack());
	        int picked = item.getItemStack().getAmount() -
	        		((over.size() >= 1) ? over.get(0).getAmount() : 0);
	        
	        if(picked >= 1){
	        	VersionAdapter.getServerInfo().playPickupAnimation(other, item, picked);
	        	
	        	// When everything fitted, the item entity is removed and sharing ends.
	        	if(over.size() == 0){
	        		item.remove();
	        		break;
	        	}
	        }
	        
	        // The leftover becomes the item's stack, so the next player in the loop is offered
	        // only what remains.
	        item.setItemStack(over.get(0));
        }
    }
}
