// Stand-in for CraftBukkit 1.18's internals (org.bukkit.craftbukkit.v1_18_R1; compile only): a player.
package org.bukkit.craftbukkit.v1_18_R1.entity;

public abstract class CraftPlayer extends CraftEntity implements org.bukkit.entity.Player {
    @Override
    public abstract net.minecraft.server.level.EntityPlayer getHandle();

    public abstract com.mojang.authlib.GameProfile getProfile();
}
