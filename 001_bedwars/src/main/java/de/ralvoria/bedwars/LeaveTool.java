/*
 * Puts a chest in hotbar slot 8 of a setup session. A right-click with it, on a block or in the
 * air, asks the session's manager to deactivate the session's player. Left clicks do nothing.
 */
package de.ralvoria.bedwars;

import org.bukkit.Material;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

class LeaveTool extends SetupToolHandler {

	LeaveTool(final SetupToolSession owner) {
		super(owner);
	}

	@Override
	void createItem() {
		setSlot(8, new SetupToolSession.HotbarItem.Builder()
				.setItem(new ItemStack(Material.CHEST))
				.setName(MessageBuilder.ofConfig(Message.Lobby_Item_Leave))
				.setUseListener(e -> {
					if (e.getAction() == Action.RIGHT_CLICK_BLOCK || e.getAction() == Action.RIGHT_CLICK_AIR)
						this.session.getManager().deactivate(this.session.getPlayer());
				}));
	}

}
