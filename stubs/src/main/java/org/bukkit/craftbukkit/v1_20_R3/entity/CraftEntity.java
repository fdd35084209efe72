// Stand-in for CraftBukkit 1.20.3-1.20.4's internals (org.bukkit.craftbukkit.v1_20_R3; compile only): an entity.
package org.bukkit.craftbukkit.v1_20_R3.entity;

public abstract class CraftEntity implements org.bukkit.entity.Entity {
    public abstract net.minecraft.world.entity.Entity getHandle();
}
