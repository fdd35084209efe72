// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): TileEntitySkull (the members the 1.17-1.21.5 adapters call; plain bodies, compile only).
package net.minecraft.world.level.block.entity;

public class TileEntitySkull extends TileEntity {
    public static <T> T d(Object... args) {
        return null;
    }
}
