// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): ContainerAnvil (the members the 1.17-1.21.5 adapters call; plain bodies, compile only).
package net.minecraft.world.inventory;

public class ContainerAnvil {
    public static org.bukkit.inventory.InventoryView getBukkitView(Object... args) {
        return null;
    }

    public static <T> T setTitle(Object... args) {
        return null;
    }

    public ContainerAnvil(Object... args) {
    }

    public boolean canUse(net.minecraft.world.entity.player.EntityHuman entityhuman) {
        return false;
    }
    public void b(net.minecraft.world.entity.player.EntityHuman entityhuman) {
    }
    public boolean c(net.minecraft.world.entity.player.EntityHuman entityhuman) {
        return false;
    }
    public void d(net.minecraft.world.entity.player.EntityHuman entityhuman) {
    }
    public boolean a(net.minecraft.world.entity.player.EntityHuman entityhuman) {
        return false;
    }
}
