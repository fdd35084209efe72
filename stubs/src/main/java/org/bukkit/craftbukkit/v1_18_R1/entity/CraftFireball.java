// Stand-in for CraftBukkit 1.18's internals (org.bukkit.craftbukkit.v1_18_R1; compile only): a fireball.
package org.bukkit.craftbukkit.v1_18_R1.entity;

public abstract class CraftFireball extends CraftEntity implements org.bukkit.entity.Fireball {
    @Override
    public abstract net.minecraft.world.entity.projectile.EntityFireball getHandle();
}
