// Stand-in for CraftBukkit 1.20.2's internals (org.bukkit.craftbukkit.v1_20_R2; compile only): an entity.
package org.bukkit.craftbukkit.v1_20_R2.entity;

public abstract class CraftEntity implements org.bukkit.entity.Entity {
    public abstract net.minecraft.world.entity.Entity getHandle();
}
