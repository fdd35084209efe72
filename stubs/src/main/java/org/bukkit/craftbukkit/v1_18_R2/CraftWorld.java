// Stand-in for CraftBukkit 1.18.2's internals (org.bukkit.craftbukkit.v1_18_R2; compile only): a world.
package org.bukkit.craftbukkit.v1_18_R2;

public abstract class CraftWorld implements org.bukkit.World {
    public abstract net.minecraft.server.level.WorldServer getHandle();
}
