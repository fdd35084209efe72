// Stand-in for CraftBukkit 1.21.5's internals (org.bukkit.craftbukkit.v1_21_R4; compile only): an entity.
package org.bukkit.craftbukkit.v1_21_R4.entity;

public abstract class CraftEntity implements org.bukkit.entity.Entity {
    public abstract net.minecraft.world.entity.Entity getHandle();
}
