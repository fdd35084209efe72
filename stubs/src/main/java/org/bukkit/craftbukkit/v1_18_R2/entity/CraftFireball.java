// Stand-in for CraftBukkit 1.18.2's internals (org.bukkit.craftbukkit.v1_18_R2; compile only): a fireball.
package org.bukkit.craftbukkit.v1_18_R2.entity;

public abstract class CraftFireball extends CraftEntity implements org.bukkit.entity.Fireball {
    @Override
    public abstract net.minecraft.world.entity.projectile.EntityFireball getHandle();
}
