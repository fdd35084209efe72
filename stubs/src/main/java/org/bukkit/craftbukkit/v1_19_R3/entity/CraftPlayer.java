// Stand-in for CraftBukkit 1.19.4's internals (org.bukkit.craftbukkit.v1_19_R3; compile only): a player.
package org.bukkit.craftbukkit.v1_19_R3.entity;

public abstract class CraftPlayer extends CraftEntity implements org.bukkit.entity.Player {
    @Override
    public abstract net.minecraft.server.level.EntityPlayer getHandle();

    public abstract com.mojang.authlib.GameProfile getProfile();
}
