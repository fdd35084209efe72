// Stand-in for CraftBukkit 1.21.4's internals (org.bukkit.craftbukkit.v1_21_R3; compile only): a world.
package org.bukkit.craftbukkit.v1_21_R3;

public abstract class CraftWorld implements org.bukkit.World {
    public abstract net.minecraft.server.level.WorldServer getHandle();
}
