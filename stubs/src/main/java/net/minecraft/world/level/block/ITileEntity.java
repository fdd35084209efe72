// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a block that holds a block entity.
package net.minecraft.world.level.block;

public interface ITileEntity {
}
