/*
 * Controls item and arrow pickups for players in arenas, and shares spawner drops among players
 * standing together. The HIGH-priority handler blocks spectators and lobby pickups, turns plain
 * stacks into their shop item form, and fires PlayerPickupDropEvent for spawner drops, which may
 * cancel the pickup. The MONITOR handler then, when smart sharing is on, cancels an allowed
 * spawner-drop pickup and hands the stack out among nearby players in the same arena. On older
 * server versions, arrows go through a one-tick delayed path that gives the stack manually.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.event.player.PlayerPickupDropEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPickupArrowEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PlayerPickupListener implements Listener {

    @EventHandler(priority = EventPriority.HIGH)
    public void onItemPickup(PlayerPickupItemEvent e) {
        final Player p = e.getPlayer();
        final Item item = e.getItem();
        ItemStack it = item.getItemStack();
        // The spawner is assigned only inside the running-arena branch, so whenever it is
        // non-null, a is non-null too.
        Spawner2 spawner = null;

        // is in spectator mode?
        if (SpectatorManager.isSpectating(p)) {
            e.setCancelled(true);
            return;
        }

        // is the player in an arena?
        final Arena2 a = ServiceRegistry.arenaManager.getArenaOfPlayer(p);

        if (a != null) {

            // cancel pickup if arena is lobby
            if (a.getStatus().isLobby()) {
                e.setCancelled(true);
            } else if (a.getStatus() == ArenaStatus.RUNNING) {

                // apply custom-item if it is a shop item
                spawner = Spawner2.findByDropItem(it);

                // A shop item is looked for only on non-drop stacks without a display name: first
                // from the meta, then as the first ItemProductImpl registered for the material.
                if (spawner == null) {
                    ItemProductImpl customItem = null;
                    final ItemMeta meta = it.getItemMeta();

                    if (!meta.hasDisplayName()) {
                        customItem = ItemProductImpl.fromMeta(meta);

                        if (customItem == null) {
                            final Optional<Collection<AbstractShopProduct>> prods = Registries.itemsByMaterial.find(it.getType());

                            if (prods.isPresent()) {
                                for (AbstractShopProduct prod : prods.get()) {
                                    if (!(prod instanceof ItemProductImpl))
                                        continue;

                                    customItem = (ItemProductImpl) prod;
                                    break;
                                }
                            }
                        }

                        if (customItem != null) {
                            // Arrows can replace the stack from version 12 on, other items from 16
                            // on. On version 14, for example, an arrow's stack is replaced
                            // directly while any other item keeps its original stack. Below
                            // version 12, arrows take the delayed path.
                            final boolean isArrow = it.getType() == Material.ARROW;

                            // The local stack now holds the transformed copy, and the drop-marker
                            // check below reads it.
                            it = customItem.applyTo(it, p, a.getTeamRegistry().getPlayerTeam(p));

                            // newer versions allow replacing the stack directly,
                            // otherwise arrows need to be handled separately
                            if (ServerVersion.getCurrentHandler().getVersionNumber() >= (isArrow ? 12 : 16))
                                item.setItemStack(it);
                            else if (isArrow)
                                handleArrowPickup(e);
                        }
                    }
                }
            }
        }

        if (!e.isCancelled()) {
            final ItemMeta meta = it.getItemMeta();
            // A non-null value marks a spawner-produced stack and holds the value that is restored
            // if the pickup is cancelled.
            final Integer dropSpawnerStack = DropSpawner.getDropMagic(meta);
            final boolean isDropSpawnerItem = dropSpawnerStack != null;

            if (isDropSpawnerItem) {
                // remove magic before calling event
                DropSpawner.clearDropMagic(meta);
                // The meta must be written back, because the meta object is a separate copy from
                // the stack.
                it.setItemMeta(meta);

                // If the marker is present but no spawner matched, the marker stays cleared and no
                // event fires.
                if (spawner != null) {
                    final PlayerPickupDropEvent pe = new PlayerPickupDropEvent(
                            p, a.getApiArena(), spawner,
                            item, true);

                    Bukkit.getPluginManager().callEvent(pe);

                    if (pe.isCancelled()) {
                        // add magic for its original state
                        e.setCancelled(true);

                        DropSpawner.setDropMagic(meta, dropSpawnerStack);
                        it.setItemMeta(meta);
                    }
                }

            } else {
                if (spawner != null) {
                    final PlayerPickupDropEvent pe = new PlayerPickupDropEvent(
                            p, a.getApiArena(), spawner,
                            item, false);

                    Bukkit.getPluginManager().callEvent(pe);

                    // The event's cancel state is copied onto the pickup.
                    e.setCancelled(pe.isCancelled());
                }
            }
        }
    }

    /**
     * MONITOR priority together with ignoreCancelled means this handler sees only pickups that no
     * earlier handler cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemPickupShare(PlayerPickupItemEvent e) {
        if (!Config2.smart_item_sharing_enabled)
            return;

        final Item item = e.getItem();
        final Arena2 a = ServiceRegistry.arenaManager.getArenaOfPlayer(e.getPlayer());

        if (a == null || a.getStatus() != ArenaStatus.RUNNING)
            return;

        // is a drop item?
        if (Spawner2.findByDropItem(item.getItemStack()) == null)
            return;

        // are there at least two players nearby?
        final List<Entity> users = item.getNearbyEntities(1, 1, 1)
                .stream()
                .filter(en -> en.getType() == EntityType.PLAYER)
                .collect(Collectors.toList());

        // The count includes every player within one block of the item, in any arena, because
        // arena membership is checked only inside the loop.
        if (users.size() < 2)
            return;

        // Shuffling randomises who gets first pick. Each player takes as much as fits, not an even
        // share.
        Collections.shuffle(users);
        e.setCancelled(true);

        for (Entity ue : users) {
            final Player u = (Player) ue;
            final Arena2 ua = ServiceRegistry.arenaManager.getArenaOfPlayer(u);

            if (ua == null || ua != a)
                continue;

            // addItem reports leftovers keyed by argument index, so index 0 is the single stack.
            // For example, with 5 items and room for 3, left is {0: 2} and picked is 3; the item
            // shrinks to 2, and the next player tries for those 2.
            final Map<Integer, ItemStack> left = u.getInventory().addItem(item.getItemStack());
            final int picked = item.getItemStack().getAmount() - (!left.isEmpty() ? left.get(0).getAmount() : 0);

            if (picked >= 1) { // item picked
                ServerVersion.getNms().playPickupAnimation(u, item, picked);

                if (left.isEmpty()) { // all picked
                    // Everything was taken, so the entity is removed and the method ends.
                    item.remove();
                    return;
                }
            }

            // This also runs when nothing fit, writing back the unchanged remainder.
            item.setItemStack(left.get(0));
        }
    }

    private static void handleArrowPickup(PlayerPickupItemEvent e) {
        final Arrow arrow;

        // On version 8 the arrow is read through the NMS adapter. Otherwise only a
        // PlayerPickupArrowEvent carries the arrow, and any other event is left alone.
        if (ServerVersion.getCurrentHandler().getVersionNumber() == 8) {
            arrow = ((NmsVersionAdapter) ServerVersion.getNms()).getArrowFromPickup(e);
        } else {
            if (!(e instanceof PlayerPickupArrowEvent))
                return;

            arrow = ((PlayerPickupArrowEvent) e).getArrow();
        }

        if (arrow == null)
            return;

        // arrow should not be usable by any player
        ServerVersion.getNms().setArrowPickup(arrow, false);

        // update next tick
        Bukkit.getScheduler().runTask(MBedwars.instance, () -> {
            // Pickup is re-enabled first, so the arrow becomes usable again even if the event was
            // cancelled in the meantime.
            ServerVersion.getNms().setArrowPickup(arrow, true);

            if (e.isCancelled())
                return;

            final ItemStack is = e.getItem().getItemStack();

            // If the returned count equals the stack's amount, the arrow stays where it is and no
            // sound or animation plays.
            if (BukkitLookup.giveItems(e.getPlayer(), is, false) == is.getAmount())
                return;

            // play audio and visual effects of the pickup
            arrow.getWorld().playSound(
                    arrow.getLocation(), BukkitLookup.getSound("random.pop"),
                    0.2f, ThreadLocalRandom.current().nextFloat() * 2.8f);

            ServerVersion.getNms().playPickupAnimation(e.getPlayer(), arrow, 1);
            // The arrow is removed only after the pickup animation has been sent.
            arrow.remove();
        });
    }

}
