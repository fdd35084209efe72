package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Puts the magnetic shoes on. While they are worn, hits don't knock the player back (see the
 * damage handling).
 */
public class MagneticShoesItem extends ItemUseSession {

	public MagneticShoesItem(PlayerUseSpecialItemEvent event){
		super(event);
	}

	@Override
	public void useItem(PlayerUseSpecialItemEvent event){
		final Player player = event.getPlayer();
		final PlayerInventory inv = player.getInventory();
		final ItemStack worn = inv.getBoots();

		// with boots on already, the item is handled like any other boots
		if(worn != null && worn.getType() != Material.AIR){
			// Lets the normal right-click go through and ends the session without taking the item.
			event.setNaturalInteractionCancelled(false);
			stop();
			return;
		}

		// The clone leaves the held stack for takeItem to reduce. Only one pair is worn.
		final ItemStack shoes = event.getItem().clone();

		shoes.setAmount(1);
		inv.setBoots(shoes);

		takeItem();
		// There is no timer and nothing to undo, so the session ends at once.
		stop();
	}

	@Override
	public void handleStop(){
		// nothing
	}
}
