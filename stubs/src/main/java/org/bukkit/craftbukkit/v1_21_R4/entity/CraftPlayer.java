// Stand-in for CraftBukkit 1.21.5's internals (org.bukkit.craftbukkit.v1_21_R4; compile only): a player.
package org.bukkit.craftbukkit.v1_21_R4.entity;

public abstract class CraftPlayer extends CraftEntity implements org.bukkit.entity.Player {
    @Override
    public abstract net.minecraft.server.level.EntityPlayer getHandle();

    public abstract com.mojang.authlib.GameProfile getProfile();
}
