// Stand-in for CraftBukkit 1.17's internals (org.bukkit.craftbukkit.v1_17_R1; compile only): an entity.
package org.bukkit.craftbukkit.v1_17_R1.entity;

public abstract class CraftEntity implements org.bukkit.entity.Entity {
    public abstract net.minecraft.world.entity.Entity getHandle();
}
