// Stand-in server (no Minecraft server can be had here): a dropped item lying in a world.
package standin.server.world;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;

public class StandInItem extends StandInEntity implements Item {

    private ItemStack stack;
    private int pickupDelay = 10;
    private boolean unlimitedLifetime;
    private UUID owner;

    public StandInItem(Location location, ItemStack stack) {
        super(EntityType.DROPPED_ITEM, location);
        this.stack = stack;
    }

    /** As on a server, the stack of the entity itself: a change to it changes the item lying there. */
    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }

    @Override
    public int getPickupDelay() {
        return pickupDelay;
    }

    @Override
    public void setPickupDelay(int delay) {
        pickupDelay = delay;
    }

    @Override
    public void setUnlimitedLifetime(boolean unlimited) {
        unlimitedLifetime = unlimited;
    }

    @Override
    public boolean isUnlimitedLifetime() {
        return unlimitedLifetime;
    }

    @Override
    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    @Override
    public UUID getOwner() {
        return owner;
    }

    @Override
    public double getHeight() {
        return 0.25;
    }

    @Override
    public double getWidth() {
        return 0.25;
    }

    /** A player near the item picks it up: PlayerPickupItemEvent; not cancelled, what fits goes into his inventory. */
    public void pickUp(Player player) {
        if (!isValid() || Bukkit.getPluginManager() == null)
            return;
        // The remaining count passed is always 0, and the pickup delay is never checked. On a
        // server, an item whose delay is above zero is not picked up.
        final PlayerPickupItemEvent event = new PlayerPickupItemEvent(player, this, 0);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || !isValid())
            return;
        final Map<Integer, ItemStack> left = player.getInventory().addItem(stack.clone());
        if (left.isEmpty())
            remove();
        else
            stack = left.get(0);
    }
}
