// Stand-in for CraftBukkit 1.19-1.19.2's internals (org.bukkit.craftbukkit.v1_19_R1; compile only): the server.
package org.bukkit.craftbukkit.v1_19_R1;

public abstract class CraftServer implements org.bukkit.Server {
    public abstract net.minecraft.server.dedicated.DedicatedServer getServer();

    public abstract net.minecraft.server.players.PlayerList getHandle();

    public abstract org.bukkit.command.SimpleCommandMap getCommandMap();
}
