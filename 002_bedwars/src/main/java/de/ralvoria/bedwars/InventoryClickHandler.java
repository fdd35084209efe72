/*
 * Guards inventory clicks in two stages: first the custom GUI layer, then arena and spectator
 * rules. In a GUI whose items can move, a click on a VillagerGUI's result slot is matched to a
 * VillagerOffer through the result item's offer-id tag and fired as a PlayerTradeVillagerGUIEvent,
 * first to Bukkit listeners, then to the GUI's trade listeners. In a locked GUI qualifying clicks
 * are cancelled and routed to the clicked GUIItem, or for an AnvilGUI's result slot to its write
 * listeners one tick later. Clicks that return inside the GUI branch skip the arena checks.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.event.player.PlayerTradeVillagerGUIEvent;
import de.ralvoria.bedwars.config.ConfigValue;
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
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickHandler {
    
    public static void onInventoryClick(InventoryClickEvent e){
        final Player p = (Player) e.getWhoClicked();
        
        // ------------------ //
        //   gui api support  //
        // ------------------ //
        
        final GUI gui = Hooks.guis.getOpen(p).orElse(null);
        
        // Shift-clicking in the player's own inventory would move items into the GUI, so it is
        // refused when the GUI's items are locked.
        if(gui != null){
            if(e.getClickedInventory() != null &&
                    e.getClickedInventory().getType() == InventoryType.PLAYER &&
                    e.isShiftClick() &&
                    !gui.areItemsMoveable()){
                
                e.setCancelled(true);
                return;
                
            } else if((e.getClickedInventory() != null && e.getClickedInventory().getType() != InventoryType.PLAYER) ||
                    e.getClick() == ClickType.DOUBLE_CLICK){
            
                // Reached for clicks in the top inventory or for any double-click, since a
                // double-click can gather matching items from both inventories.
                if(gui.areItemsMoveable()){
                    // Slot 2 is the trade result; any other click in a movable GUI goes through
                    // unchanged.
                    if(gui instanceof VillagerGUI && e.getSlot() == 2){
                        final Inventory inv = e.getClickedInventory();
                        final ItemStack out = inv.getItem(2);

                        if(out == null || out.getType() == Material.AIR)
                            return;

                        // get input items
                        final ItemStack a = inv.getItem(0);
                        final ItemStack b = inv.getItem(1);

                        final ItemStack in1, in2;

                        // The first non-null input becomes in1, so a lone item in slot 1 is
                        // reported as in1 with in2 null.
                        if(a != null){
                            in1 = a;
                            in2 = b;

                        } else {
                            in1 = b;
                            in2 = a;
                        }

                        // get offer
                        final IntArrayTag2 uuidValue = (IntArrayTag2) VersionAdapter.getServerInfo().getCustomTag(out.getItemMeta(), "offer-id");

                        if(uuidValue == null){
                            e.setCancelled(true); // `out` has no offer-id
                            return;
                        }

                        // The tag's first two longs are the offer UUID's most and least
                        // significant bits.
                        final long[] uuidValues = uuidValue.getLongArray();
                        final UUID uuid = new UUID(uuidValues[0], uuidValues[1]);
                        final VillagerGUI vgui = (VillagerGUI) gui;
                        final VillagerOffer offer = vgui.getOffer(uuid);

                        if(offer == null){
                            e.setCancelled(true); // offer not found
                            return;
                        }

                        final PlayerTradeVillagerGUIEvent event = new PlayerTradeVillagerGUIEvent(p, vgui, inv, offer, out, in1, in2, e.isShiftClick(), e.isLeftClick());

                        // Bukkit listeners see the trade first; if one cancels it, the GUI's own
                        // trade listeners are never called.
                        Bukkit.getPluginManager().callEvent(event);

                        if(event.isCancelled()){
                            e.setCancelled(true);
                            return;
                        }

                        // Each trade listener runs even if an earlier one throws, and any may
                        // cancel the event, which is checked again after the loop.
                        for(Consumer<PlayerTradeVillagerGUIEvent> listener:vgui.getTradeListeners()){
                            try{
                                listener.accept(event);
                            } catch(Throwable e2){
                                e2.printStackTrace();
                            }
                        }

                        if(event.isCancelled()){
                            e.setCancelled(true);
                            return;
                        }
                    }

                    // With no cancellation the click is left to the server, which performs the
                    // normal trade or move.
                    return;

                } else {
                    // Locked GUIs cancel every click that reaches here, double-clicks in the
                    // player inventory included, before any item listener runs.
                    e.setCancelled(true);

                    if(gui instanceof ClickableGUI){
                        final ClickableGUI cgui = (ClickableGUI) gui;

                        // The slot must lie inside the width × height grid, e.g. 0 to 26 for a 9
                        // by 3 GUI; a slot with no GUIItem does nothing.
                        if(e.getClickedInventory() != null && e.getClickedInventory().getType() != InventoryType.PLAYER &&
                                e.getSlot() >= 0 && e.getSlot() < cgui.getWidth() * cgui.getHeight()){
                            final GUIItem item = cgui.getItem(e.getSlot());

                            if(item != null)
                                item.getListener().onClick(p, e.isLeftClick(), e.isShiftClick());
                        }

                    } else if(gui instanceof AnvilGUI){
                        final AnvilGUI agui = (AnvilGUI) gui;

                        // Only the anvil's result slot counts, and only when something listens for
                        // the written text.
                        if(e.getClickedInventory() != null && e.getClickedInventory().getType() != InventoryType.PLAYER &&
                                e.getSlot() == 2 && !agui.getListeners().isEmpty()){
                            final ItemStack item = e.getInventory().getItem(2);

                            if(item != null){
                                final String text = ItemUtils.getDisplayName(item);

                                // With an empty name the click stays cancelled and nothing else
                                // happens.
                                if(text.length() >= 1){
                                    // remove the result item before notifying the listeners
                                    e.getClickedInventory().setItem(2, null);

                                    // Closing and notifying wait one tick, outside the click
                                    // event; if the player's top inventory is by then a different
                                    // one, the listeners are skipped.
                                    Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {
                                        // check if inventory is still open
                                        if(!p.getOpenInventory().getTopInventory().equals(e.getClickedInventory()))
                                            return;

                                        p.closeInventory();

                                        for(WriteListener listener:agui.getListeners()){
                                            try{
                                                listener.onWrite(p, text);
                                            } catch(Throwable e2){
                                                e2.printStackTrace();
                                            }
                                        }
                                    }, 1L);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // BedWars
        
        final Arena2 arena = BedwarsGlobals.getArenaOfPlayer(p);
        
        // Lobby states lock the whole inventory; in a running arena, armor slots are locked unless
        // ConfigValue.armor_interactable is set.
        if(arena != null){
            if(arena.getStatus().isLobby()){
                e.setCancelled(true);

            } else if(arena.getStatus() == ArenaStatus.RUNNING
                    && !ConfigValue.armor_interactable
                    && e.getClickedInventory() != null
                    && e.getClickedInventory().getType() == InventoryType.PLAYER
                    && e.getSlotType() == InventoryType.SlotType.ARMOR){

                e.setCancelled(true);
            }
        }
        
        // Spectators are cancelled last, overriding any earlier outcome in this method.
        if(SpectatorManager.spectators.containsKey(p))
            e.setCancelled(true);
    }
}
