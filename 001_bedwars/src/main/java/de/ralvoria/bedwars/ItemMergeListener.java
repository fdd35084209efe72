package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.game.spawner.DropType;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Items inside arenas only merge with items of the same kind: a spawner's drop does not merge with
 * an ordinary item that happens to look the same (or the other way round), so that the drops keep
 * what marks them as the spawner's.
 */
public class ItemMergeListener implements Listener {

	@EventHandler(ignoreCancelled = true)
	public void onItemMerge(ItemMergeEvent event){
		// Outside every arena, items merge as the server decides.
		if(GameAPI.get().getArenaByLocation(event.getEntity().getLocation()).isEmpty())
			return;

		final ItemStack merging = event.getEntity().getItemStack();
		final ItemStack target = event.getTarget().getItemStack();
		// The two drop types are compared by reference, so only the same result for both stacks
		// lets them merge; any difference cancels it.
		final DropType mergingType = GameAPI.get().getDropTypeByDrop(merging);
		final DropType targetType = GameAPI.get().getDropTypeByDrop(target);

		if(mergingType != targetType)
			event.setCancelled(true);
	}
}
