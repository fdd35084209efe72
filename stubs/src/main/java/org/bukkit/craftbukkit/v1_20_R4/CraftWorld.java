// Stand-in for CraftBukkit 1.20.5-1.20.6's internals (org.bukkit.craftbukkit.v1_20_R4; compile only): a world.
package org.bukkit.craftbukkit.v1_20_R4;

public abstract class CraftWorld implements org.bukkit.World {
    public abstract net.minecraft.server.level.WorldServer getHandle();
}
