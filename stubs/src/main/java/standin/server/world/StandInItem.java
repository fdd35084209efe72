// Stand-in server (no Minecraft server can be had here): a dropped item lying in a world.
package standin.server.world;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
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

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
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
}
