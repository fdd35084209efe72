// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the server.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.WorldServer;
import net.minecraft.server.players.PlayerList;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_21_R5.CraftWorld;

public abstract class MinecraftServer {

    private static MinecraftServer server;

    private final PlayerList playerList = new PlayerList(this);

    protected MinecraftServer() {
        server = this;
    }

    /** The running server. */
    public static MinecraftServer getServer() {
        if (server == null && Bukkit.getServer() instanceof org.bukkit.craftbukkit.v1_21_R5.CraftServer)
            return ((org.bukkit.craftbukkit.v1_21_R5.CraftServer) Bukkit.getServer()).getServer();

        return server;
    }

    /** All worlds. */
    public Iterable<WorldServer> L() {
        final List<WorldServer> worlds = new ArrayList<>();

        for (org.bukkit.World world : Bukkit.getWorlds()) {
            if (world instanceof CraftWorld)
                worlds.add(((CraftWorld) world).getHandle());
        }

        return worlds;
    }

    /** The players. */
    public PlayerList ag() {
        return playerList;
    }

    /**
     * setMotd here is static and does nothing, while the server's real setMotd is an instance
     * method that stores the message of the day.
     */
    public static <T> T setMotd(Object... args) {
        return null;
    }
    public static Iterable<net.minecraft.server.level.WorldServer> K(Object... args) {
        return null;
    }
    public static <T> T d(Object... args) {
        return null;
    }
    public static <T> T e(Object... args) {
        return null;
    }

    public static net.minecraft.server.players.PlayerList ah(Object... args) {
        return null;
    }
    public static net.minecraft.server.players.PlayerList ac(Object... args) {
        return null;
    }
    public static net.minecraft.server.players.PlayerList ab(Object... args) {
        return null;
    }
    public static net.minecraft.server.players.PlayerList ae(Object... args) {
        return null;
    }
}
