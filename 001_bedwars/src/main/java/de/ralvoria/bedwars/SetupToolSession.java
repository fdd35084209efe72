/*
 * Holds one player's setup state for one arena. start puts the player into setup mode, clears
 * hotbar slots 0 to 8, lets each tool place its items, marks the arena as in setup, and sets
 * creative mode, flight, full health and full food. Tools fill a nine-entry array through
 * setHotbarItem, with array index equal to hotbar slot. The manager forwards events: interactions
 * and hologram clicks go to the item in the held slot, and inventory clicks go to every item. stop
 * resets each item's component, leaves setup mode and unmarks the arena.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerInteractHologramEntityEvent;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

@Getter
@RequiredArgsConstructor
class SetupToolSession {

    private final SetupToolManager manager;
    private final Player player;
    private final Arena2 arena;
    /**
     * No getter is generated for this flag; isActive exposes it.
     */
    @Getter(AccessLevel.NONE)
    private boolean running;
    private HotbarItem[] hotbar;

    boolean isActive() {
        return this.running;
    }

    void start() {
        if (isActive())
            throw new IllegalStateException("Session is already active");

        if (!this.player.isOnline())
            throw new IllegalStateException("Player is not online");

        // The flag must be set before createHotbar, because setHotbarItem throws while the session
        // is not running.
        this.running = true;

        ServiceRegistry.playerStateStore.setSetupMode(this.player, true);

        for (int i = 0; i < 9; i++)
            this.player.getInventory().setItem(i, null);

        createHotbar();

        this.arena.setInSetup(true);

        // game mode
        this.player.setGameMode(GameMode.CREATIVE);
        this.player.setAllowFlight(true);

        // max health
        this.player.setHealth(this.player.getMaxHealth());

        // food
        this.player.setFoodLevel(20);
    }

    private void createHotbar() {
        // Slots that no tool fills stay null, and every dispatcher skips them.
        this.hotbar = new HotbarItem[9];

        new FreeBuildTool(this).createItem();
        new LeaveTool(this).createItem();

        new TeamSelectTool(this).createItem();

        new SpawnerTool(this).createItem();
    }

    /**
     * Returns at once if the session is not running, so a second stop does nothing.
     */
    void stop() {
        if (!isActive())
            return;

        ServiceRegistry.playerStateStore.setSetupMode(this.player, false, false, true);

        // Each placed item's component is reset while the hotbar array still exists.
        for (HotbarItem item : this.hotbar) {
            if (item != null)
                item.component.onReset();
        }

        this.player.closeInventory();

        this.running = false;
        this.hotbar = null;

        this.arena.setInSetup(false);
    }

    /**
     * index is a hotbar slot, 0 to 8, and is used both for the array entry and for the player's
     * inventory slot.
     */
    void setHotbarItem(int index, HotbarItem.Builder builder) {
        if (!isActive())
            throw new IllegalStateException("Session is not active");

        final HotbarItem item = builder.build();
        this.hotbar[index] = builder.build();

        // The item's name is rendered for this player and shown in white.
        ItemUtils.setDisplayName(item.item, ChatColor.WHITE + item.name.done(this.player));
        this.player.getInventory().setItem(index, item.item);
    }

    void onPlayerInteract(PlayerInteractEvent event) {
        final PlayerInventory inv = event.getPlayer().getInventory();
        // Only the item in the currently held slot receives the interaction.
        final HotbarItem item = this.hotbar[inv.getHeldItemSlot()];

        if (item == null || item.useListener == null)
            return;

        // Physical actions such as stepping on plates are ignored, and the NMS version handler may
        // veto others before the listener runs.
        if (event.getAction() == Action.PHYSICAL)
            return;
        if (!ServerVersion.getNms().allowInteraction(event))
            return;

        item.useListener.accept(event);
    }

    void onHologramInteract(PlayerInteractHologramEntityEvent event) {
        final PlayerInventory inv = event.getPlayer().getInventory();
        final HotbarItem item = this.hotbar[inv.getHeldItemSlot()];

        if (item == null || item.holoListener == null)
            return;

        item.holoListener.accept(event);
    }

    void onInventoryClick(InventoryClickEvent event) {
        // Unlike interactions, inventory clicks reach every item that has an inventory listener,
        // not only the held one.
        for (HotbarItem item : this.hotbar) {
            if (item == null || item.invListener == null)
                continue;

            item.invListener.accept(event);
        }
    }

    /**
     * Built with set-prefixed builder methods. The three listeners are optional, and a null
     * listener means that item ignores that kind of event.
     */
    @Builder(builderClassName = "Builder", setterPrefix = "set")
    static class HotbarItem {

        final SetupToolHandler component;
        final ItemStack item;
        final MessageBuilder name;

        @Nullable
        final Consumer<PlayerInteractEvent> useListener;

        @Nullable
        final Consumer<PlayerInteractHologramEntityEvent> holoListener;

        @Nullable
        final Consumer<InventoryClickEvent> invListener;
    }
}
