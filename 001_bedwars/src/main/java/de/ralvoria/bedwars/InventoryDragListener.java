/*
 * Blocks drags in a plugin GUI whose items must not move. For a chest GUI only drags touching its
 * own rows are cancelled, so drags that stay in the player's inventory below still work. Any other
 * GUI with fixed items cancels every drag.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;

public class InventoryDragListener implements Listener {

    @EventHandler(ignoreCancelled = true)
    public void onInventoryDrag(final InventoryDragEvent e) {
        final Player p = (Player) e.getWhoClicked();

        // The top inventory here is the player's own, so no GUI is involved.
        if (e.getInventory().getType() == InventoryType.PLAYER) {
            return;
        }

        // GUI Support
        {
            final GUI gui = (GUI) ServiceRegistry.playerMetadata.get(p, PlayerAction.MetadataKey.OPEN_GUI);
            if (gui == null) return;

            if (!gui.areItemsMoveable()) {
                if (e.getInventory().getType() == InventoryType.CHEST && gui instanceof ChestGUI) {
                    final ChestGUI chestGUI = (ChestGUI) gui;

                    // Raw slots number the chest first. A 3-row chest GUI with a width of 9 owns
                    // raw slots 0 to 26; a drag touching any of these is cancelled, while one
                    // covering only 27 and up stays in the player's inventory.
                    if (e.getRawSlots().stream().anyMatch(slot -> slot < chestGUI.getHeight() * ChestGUI.WIDTH)) {
                        e.setCancelled(true);
                    }
                } else {
                    e.setCancelled(true);
                }
            }
        }
    }

}
