// Stand-in for CraftBukkit 1.21-1.21.1's internals (org.bukkit.craftbukkit.v1_21_R1; compile only): a world.
package org.bukkit.craftbukkit.v1_21_R1;

public abstract class CraftWorld implements org.bukkit.World {
    public abstract net.minecraft.server.level.WorldServer getHandle();
}
