/*
 * Handles an inventory close in one of two ways. If the player has an open plugin GUI that does
 * not ignore close events, its metadata entry is dropped and the GUI's onClose and close listeners
 * run. Otherwise a chest location stored under OPEN_CHEST is taken out and its closing is
 * simulated at that block.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.gui.GUI;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;

public class InventoryCloseListener implements Listener {

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        final Player p = (Player) e.getPlayer();

        // GUI Support
        final GUI gui = (GUI) ServiceRegistry.playerMetadata.get(p, PlayerAction.MetadataKey.OPEN_GUI);

        if (gui != null &&
                !gui.ignoresCancelEvent()) {
            // The entry is cleared before the callbacks run, so any GUI a callback opens in turn
            // is not removed here afterwards.
            ServiceRegistry.playerMetadata.remove(p, PlayerAction.MetadataKey.OPEN_GUI);

            try {
                // A failure in onClose is printed and does not stop the close listeners below.
                gui.onClose(p);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            for (final Consumer<Player> consumer : gui.getCloseListeners()) {
                try {
                    consumer.accept(p);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            return;
        }

        // Game Support
        {
            // remove both reads and clears the stored location, so each stored chest is closed at
            // most once.
            final Location chestLoc = (Location) ServiceRegistry.playerMetadata.remove(p, PlayerAction.MetadataKey.OPEN_CHEST);

            if (chestLoc != null) {
                ServerVersion.getNms().simulateChestClosing(
                        chestLoc.getWorld(),
                        chestLoc.getBlockX(),
                        chestLoc.getBlockY(),
                        chestLoc.getBlockZ()
                );
            }
        }
    }
}
