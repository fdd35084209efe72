// Stand-in for CraftBukkit 1.19.4's internals (org.bukkit.craftbukkit.v1_19_R3; compile only): a world.
package org.bukkit.craftbukkit.v1_19_R3;

public abstract class CraftWorld implements org.bukkit.World {
    public abstract net.minecraft.server.level.WorldServer getHandle();
}
