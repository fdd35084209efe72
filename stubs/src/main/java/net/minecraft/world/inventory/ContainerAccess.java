// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): ContainerAccess (the members the 1.17-1.21.5 adapters call; plain bodies, compile only).
package net.minecraft.world.inventory;

public class ContainerAccess {
    public <T> java.util.Optional<T> a(java.util.function.BiFunction<net.minecraft.world.level.World, net.minecraft.core.BlockPosition, T> arg0) {
        // Null, not the server's Optional.
        return null;
    }
    public net.minecraft.world.level.World getWorld() {
        return null;
    }
    public net.minecraft.core.BlockPosition getPosition() {
        return null;
    }
}
