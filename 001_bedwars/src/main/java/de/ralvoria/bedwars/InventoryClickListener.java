/*
 * Handles inventory clicks in two passes: first against a plugin GUI stored in the player's
 * metadata, then against the player's arena and spectator state. In a GUI with movable items, a
 * click on the result slot of a villager GUI becomes a PlayerTradeVillagerGUIEvent followed by the
 * GUI's own trade listeners, and either can refuse the trade. Other GUIs cancel the click and
 * forward it to the clicked GUIItem's listener or, for an anvil GUI, to its write listeners one
 * tick later. Clicks that no GUI branch returns from continue into the arena and spectator checks.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.event.player.PlayerTradeVillagerGUIEvent;
import de.ralvoria.bedwars.tools.gui.ClickableGUI;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.VillagerOffer;
import de.ralvoria.bedwars.tools.gui.WriteListener;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;
import de.ralvoria.bedwars.tools.gui.type.VillagerGUI;

import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickListener implements Listener {

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // The cast assumes the clicker is a Player.
        final Player p = (Player) e.getWhoClicked();

        // GUI Support
        GUI gui = (GUI) ServiceRegistry.playerMetadata.get(p, PlayerAction.MetadataKey.OPEN_GUI);

        if (gui != null) {
            // A shift-click in the player's own inventory would push items into the GUI, so it is
            // blocked when GUI items must stay put.
            if (e.getClickedInventory() != null &&
                    e.getClickedInventory().getType() == InventoryType.PLAYER &&
                    e.isShiftClick() &&
                    !gui.areItemsMoveable()) {
                e.setCancelled(true);
                return;
            }

            if (e.getClickedInventory() != null &&
                    e.getClickedInventory().getType() != InventoryType.PLAYER) {

                // Movable GUIs leave the click uncancelled. Apart from the villager trade
                // handling, every click here returns before the arena and spectator checks.
                if (gui.areItemsMoveable()) {
                    if (gui instanceof VillagerGUI && e.getSlot() == 2) {
                        final Inventory inv = e.getClickedInventory();
                        // Slots 0 and 1 of a merchant inventory are the inputs and slot 2 the
                        // result. An empty result means no trade is ready, so the click goes
                        // through untouched.
                        final ItemStack resultStack = inv.getItem(2);

                        // check if its an actual trade
                        if (resultStack == null || resultStack.getType() == Material.AIR)
                            return;

                        final ItemStack firstStack;
                        final ItemStack secondStack;
                        {
                            final ItemStack stack1 = inv.getItem(0);
                            final ItemStack stack2 = inv.getItem(1);

                            // Whichever input slot is filled first becomes firstStack. If only
                            // slot 1 holds an item, it becomes firstStack and secondStack is null;
                            // both may also be null.
                            if (stack1 != null) {
                                firstStack = stack1;
                                secondStack = stack2;
                            } else {
                                firstStack = stack2;
                                secondStack = stack1;
                            }
                        }

                        // get offer id
                        final IntArrayTag2 offerIdTag = (IntArrayTag2) ServerVersion.getNms().getMetaData(resultStack.getItemMeta(), "offer-id");
                        // Without the tag the result cannot be matched to an offer, so the click
                        // is refused.
                        if (offerIdTag == null) {
                            e.setCancelled(true);
                            return;
                        }
                        // The tag's long array supplies the two halves of the offer UUID: index 0
                        // becomes the most significant bits and index 1 the least.
                        final long[] uuidAsLong = offerIdTag.getLongArray();
                        final UUID offerId = new UUID(uuidAsLong[0], uuidAsLong[1]);

                        final VillagerGUI vGUI = (VillagerGUI) gui;
                        final VillagerOffer offer = vGUI.getOffer(offerId);
                        // An offer id this GUI does not know is refused the same way.
                        if (offer == null) {
                            e.setCancelled(true);
                            return;
                        }

                        // call event
                        final PlayerTradeVillagerGUIEvent tradeEvent = new PlayerTradeVillagerGUIEvent(p, vGUI, inv, offer, resultStack, firstStack, secondStack, e.isShiftClick(), e.isLeftClick());

                        // Other plugins see the trade first. Cancelling the event refuses it
                        // before any of the GUI's trade listeners run.
                        Bukkit.getPluginManager().callEvent(tradeEvent);

                        if (tradeEvent.isCancelled()) {
                            e.setCancelled(true);
                            return;
                        }

                        // Every trade listener receives the same event and may cancel it. An
                        // exception in one is printed and the remaining listeners still run.
                        for (final Consumer<PlayerTradeVillagerGUIEvent> consumer : vGUI.getTradeListeners()) {
                            try {
                                consumer.accept(tradeEvent);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }

                        // Checked again because a trade listener may have cancelled the event
                        // after it was fired.
                        if (tradeEvent.isCancelled()) {
                            e.setCancelled(true);
                            return;
                        }
                    }

                    return;
                }

                // In a GUI whose items must not move, the click never moves anything itself; its
                // only effect is the listener calls below.
                e.setCancelled(true);

                if (gui instanceof ClickableGUI) {
                    ClickableGUI cG = (ClickableGUI) gui;
                    int slot = e.getSlot();

                    // Slots are indexed row by row over width times height. For example, a 9 by 3
                    // GUI accepts slots 0 to 26, and a negative slot fails the check.
                    if(slot >= 0 && slot < (cG.getWidth() * cG.getHeight())) {
                        GUIItem guiItem = cG.getItem(e.getSlot());

                        if(guiItem != null){
                            // Hotbar buttons arrive as 0 to 8 and are passed on as 1 to 9.
                            if(e.getClick() == ClickType.NUMBER_KEY){
                                guiItem.getListener().onNumClick(p, e.getHotbarButton() + 1);
                            }else{
                                guiItem.getListener().onClick(p, e.isLeftClick(), e.isShiftClick());
                            }
                        }
                    }
                } else if (gui instanceof AnvilGUI &&
                        e.getSlot() == 2) {

                    final AnvilGUI anvilGUI = (AnvilGUI) gui;

                    // With no write listeners there is nobody to receive the text, so the click
                    // ends as a plain cancel.
                    if(anvilGUI.getListeners().isEmpty())return;

                    final ItemStack stack = e.getInventory().getItem(2);

                    // check if its an actual rename
                    if (stack == null)
                        return;

                    // The result item's display name is taken as the typed text. An empty name
                    // returns early, leaving the item in the slot.
                    final String text = ItemUtils.getDisplayName(stack);

                    // check if a text is given
                    if (text.isEmpty())
                        return;

                    // remove item
                    e.getClickedInventory().setItem(2, null);

                    // call listeners
                    Bukkit.getScheduler().runTaskLater(
                            MBedwars.instance,
                            () -> {
                                // This runs one tick after the click, outside this event. If by
                                // then the player's top inventory is no longer this anvil, nothing
                                // happens. Otherwise the anvil is closed first, then each write
                                // listener gets the text; a failing listener is printed and the
                                // rest still run.
                                if (!p.getOpenInventory().getTopInventory().equals(e.getClickedInventory()))
                                    return;

                                // call close
                                p.closeInventory();

                                for (final WriteListener listener : anvilGUI.getListeners()) {
                                    try {
                                        listener.onWrite(p, text);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            },
                            1L
                    );
                }
            }
        }

        // Game Support
        Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(p);

        if (arena != null) {
            // Players in a lobby cannot rearrange any inventory.
            if (arena.getStatus().isLobby()) {
                e.setCancelled(true);
                return;
            } else if (arena.getStatus() == ArenaStatus.RUNNING) {
                // During the game, armour slots in the player's own inventory are locked when
                // Config2.armor_interactable is off.
                if (!Config2.armor_interactable &&
                        e.getClickedInventory() != null &&
                        e.getClickedInventory().getType() == InventoryType.PLAYER &&
                        e.getSlotType() == InventoryType.SlotType.ARMOR) {
                    e.setCancelled(true);
                    return;
                }
            }
        }

        // Spectators are checked last and blocked, including clicks the arena checks let through.
        if (SpectatorManager.isSpectating(p)) {
            e.setCancelled(true);
            return;
        }
    }
}
