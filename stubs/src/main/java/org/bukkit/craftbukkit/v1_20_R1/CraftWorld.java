// Stand-in for CraftBukkit 1.20-1.20.1's internals (org.bukkit.craftbukkit.v1_20_R1; compile only): a world.
package org.bukkit.craftbukkit.v1_20_R1;

public abstract class CraftWorld implements org.bukkit.World {
    public abstract net.minecraft.server.level.WorldServer getHandle();
}
