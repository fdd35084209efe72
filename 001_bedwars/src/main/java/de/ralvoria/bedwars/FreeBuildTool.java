/*
 * Puts a named red glass pane in hotbar slot 0 of a setup session and handles its use and clicks
 * on the hotbar. Interacting takes away the cancellation from every event except a right-click on
 * a block while holding that pane. Inventory clicks can put a cursor item into slot 0 or restore
 * the pane there.
 */
package de.ralvoria.bedwars;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class FreeBuildTool extends SetupToolHandler {

	FreeBuildTool(final SetupToolSession owner) {
		super(owner);
	}

	@Override
	void createItem() {
		giveFreeBuildItem();
	}

	void giveFreeBuildItem() {
		final Player p = session.getPlayer();

		setSlot(0, new SetupToolSession.HotbarItem.Builder()
				.setItem(ItemFactory.create(MaterialMapping.RED_STAINED_GLASS_PANE))
				.setName(MessageBuilder.ofString(""+ChatColor.GRAY+ChatColor.ITALIC+"< "+ MessageBuilder.ofConfig(Message.SetupTool_FreeBuild).done(p)+" >"))
				.setUseListener(this::onInteract)
				.setInvListener(this::onInventoryClick));
	}

	/**
	 * Any red pane with some display name counts; the name itself is not compared.
	 */
	boolean isFreeBuildItem(final ItemStack item){
		if (item != null && item.getType() == MaterialMapping.RED_STAINED_GLASS_PANE.getMaterial()) {
			return item.getItemMeta().hasDisplayName();
		}

		return false;
	}

	private void onInteract(final PlayerInteractEvent e) {
		// Example: left-clicking air with the pane takes away the cancellation, but right-clicking
		// a block with it leaves the event unchanged.
		if (e.getAction() != Action.RIGHT_CLICK_BLOCK || !isFreeBuildItem(e.getItem()))
			e.setCancelled(false);
	}

	private void onInventoryClick(final InventoryClickEvent e) {
		if (e.getSlotType() != InventoryType.SlotType.QUICKBAR)
			return;

		final Player p = (Player) e.getWhoClicked();
		final PlayerInventory inv = p.getInventory();
		final int slot = e.getSlot();
		final boolean slotIsEmpty = inv.getItem(slot) == null || inv.getItem(slot).getType() == Material.AIR;
		final boolean currentItemIsEmpty = e.getCurrentItem() == null || e.getCurrentItem().getType() == Material.AIR;
		final boolean cursorIsEmpty = e.getCursor() == null || e.getCursor().getType() == Material.AIR;

		// Dropping a cursor item on an empty hotbar slot puts it in slot 0 instead, in place of
		// the pane, and selects that slot.
		if (slotIsEmpty && currentItemIsEmpty && !cursorIsEmpty) {
			p.getInventory().setItem(0, e.getCursor());
			p.getInventory().setHeldItemSlot(0);
			return;
		}

		// On slot 0, an empty cursor gives the pane back; with an item on the cursor the click
		// goes through.
		if (slot == 0) {
			if (cursorIsEmpty)
				giveFreeBuildItem();
			else
				e.setCancelled(false);
		}
	}

}
