// Stand-in for CraftBukkit 1.19.4's internals (org.bukkit.craftbukkit.v1_19_R3; compile only): the server.
package org.bukkit.craftbukkit.v1_19_R3;

public abstract class CraftServer implements org.bukkit.Server {
    public abstract net.minecraft.server.dedicated.DedicatedServer getServer();

    public abstract net.minecraft.server.players.PlayerList getHandle();

    public abstract org.bukkit.command.SimpleCommandMap getCommandMap();
}
