/*
 * Holds two pickup handlers. onPlayerPickupItem blocks spectators and lobby players. During a
 * running game it gives unnamed blocks the meta that their first matching shop product would give,
 * and it strips a lore made of one numeric line. shareDroppedItem, when smart sharing is on, takes
 * over drops that lie within one block of two or more non-spectator players, shuffles them and
 * hands the stack out until it is used up.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.DropType;
import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.game.arena.ArenaStatus;
import de.ralvoria.bedwars.game.shop.ShopProduct;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.versions.Version;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PlayerPickupListener{
	
	public static void onPlayerPickupItem(PlayerPickupItemEvent e){
		Player p = e.getPlayer();
		ItemStack is = e.getItem().getItemStack();
		
		// spectators
		if(ArenaPlayers.spectators.containsKey(p)){
			e.setCancelled(true);
			return;
		}
		
		Arena a = BedwarsUtil.getPlayerArena(p);
		ItemMeta meta = is.getItemMeta();
		boolean setItemMeta = false;
		
		if(a != null){
			// lobby
			if(a.getStatus().isLobby())
				e.setCancelled(true);
		
			// running 
			else if(a.getStatus() == ArenaStatus.Running){
				// check for block
				if(is.getType().isBlock() && !meta.hasDisplayName()){
					Optional<Collection<ShopProduct>> otp = GameRegistry.shop.getProducts(is.getType());
					
					if(otp.isPresent()){
						ShopProduct sp = otp.get().iterator().next();
						
						meta = sp.getGiveItem(is.clone(), 1, p, a.getPlayerTeam(p), a)
								.getItemMeta();
						
						setItemMeta = true;
					}
				}
			}
		}
		
		// remove numeric lore
		if(meta.hasLore() && meta.getLore().size() == 1 && BedwarsUtil.isInteger(meta.getLore().get(0))){
			meta.setLore(null);
			setItemMeta = true;
		}

		if(setItemMeta)
			is.setItemMeta(meta);
	}
	
	public static void shareDroppedItem(PlayerPickupItemEvent e){
		if(!ConfigValue.smart_item_sharing_enabled)
			return;
		
		Item item = e.getItem();
		Player p = e.getPlayer();
		Arena a = BedwarsUtil.getPlayerArena(p);
		
		if(a == null || a.getStatus() != ArenaStatus.Running)
			return;
		
		// Only stacks that DropType recognises are shared.
		if(DropType.ofItem(item.getItemStack()) == null)
			return;
		
		// The box reaches one block in each direction and can contain players from other arenas,
		// who are skipped in the loop below.
		List<Entity> entities = item.getNearbyEntities(1, 1, 1).stream()
			.filter(ent -> (ent.getType() == EntityType.PLAYER && !ArenaPlayers.spectators.containsKey(ent)))
			.collect(Collectors.toList());
		
		// item drop for only one player?
		if(entities.size() < 2)
			return;
		
		Collections.shuffle(entities);
		
		// take item
		e.setCancelled(true);
	
		// give item to first player that can accept it
		for(Entity en:entities){
			Player player = (Player) en;
			Arena arena = BedwarsUtil.getPlayerArena(player);
			
			if(arena == null || arena != a)
				continue;
			
			// The leftover is read from index 0 as a single stack; a stack of 16 with 6 left over
			// gives amountGiven = 10.
			Map<Integer, ItemStack> left = player.getInventory().addItem(item.getItemStack());
			int amountGiven = item.getItemStack().getAmount()
					- (left.size() >= 1 ? left.get(0).getAmount() : 0);
			
			if(amountGiven >= 1){
				Version.getCurrent().collectItem(player, item, amountGiven);
				
				// When nothing is left over, the entity is removed and sharing stops; otherwise
				// the item shrinks to the leftover for the next player.
				if(left.size() == 0){
					item.remove();
					break;
				}
			}
			
			item.setItemStack(left.get(0));
		}
	}
}
