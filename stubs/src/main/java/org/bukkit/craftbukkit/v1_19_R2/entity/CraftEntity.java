// Stand-in for CraftBukkit 1.19.3's internals (org.bukkit.craftbukkit.v1_19_R2; compile only): an entity.
package org.bukkit.craftbukkit.v1_19_R2.entity;

public abstract class CraftEntity implements org.bukkit.entity.Entity {
    public abstract net.minecraft.world.entity.Entity getHandle();
}
