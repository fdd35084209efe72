// Stand-in for CraftBukkit 1.21.5's internals (org.bukkit.craftbukkit.v1_21_R4; compile only): the server.
package org.bukkit.craftbukkit.v1_21_R4;

public abstract class CraftServer implements org.bukkit.Server {
    public abstract net.minecraft.server.dedicated.DedicatedServer getServer();

    public abstract net.minecraft.server.players.PlayerList getHandle();

    public abstract org.bukkit.command.SimpleCommandMap getCommandMap();
}
