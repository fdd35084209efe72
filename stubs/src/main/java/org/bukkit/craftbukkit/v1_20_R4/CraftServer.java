// Stand-in for CraftBukkit 1.20.5-1.20.6's internals (org.bukkit.craftbukkit.v1_20_R4; compile only): the server.
package org.bukkit.craftbukkit.v1_20_R4;

public abstract class CraftServer implements org.bukkit.Server {
    public abstract net.minecraft.server.dedicated.DedicatedServer getServer();

    public abstract net.minecraft.server.players.PlayerList getHandle();

    public abstract org.bukkit.command.SimpleCommandMap getCommandMap();
}
