// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a world of the server.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.World;

/**
 * Imitates a world that only remembers its server and Bukkit world; getChunkProvider, getChunkAt,
 * addEntity and the other static methods return null, unlike the server's, which work on real
 * chunks and entities.
 */
public class WorldServer extends World {

    private final MinecraftServer server;

    public WorldServer(MinecraftServer server, org.bukkit.World world) {
        super(world);
        this.server = server;
    }

    /** The server. */
    public MinecraftServer q() {
        return server;
    }

    public static <T> T addEntity(Object... args) {
        return null;
    }
    public static net.minecraft.server.level.ChunkProviderServer getChunkProvider(Object... args) {
        return null;
    }
    public static net.minecraft.world.level.chunk.Chunk getChunkAt(Object... args) {
        return null;
    }
    public static <T> T getEntity(Object... args) {
        return null;
    }
    public static net.minecraft.server.MinecraftServer o(Object... args) {
        return null;
    }
    public static <T> T af(Object... args) {
        return null;
    }
    public static net.minecraft.server.MinecraftServer p(Object... args) {
        return null;
    }
    public static net.minecraft.server.level.ChunkProviderServer k(Object... args) {
        return null;
    }
    public static net.minecraft.server.MinecraftServer n(Object... args) {
        return null;
    }
    public static <T> T ab(Object... args) {
        return null;
    }
    public static <T> T ai(Object... args) {
        return null;
    }
    public static <T> T ac(Object... args) {
        return null;
    }
    public static net.minecraft.server.level.ChunkProviderServer l(Object... args) {
        return null;
    }
    public static <T> T ah(Object... args) {
        return null;
    }
    public static <T> T ae(Object... args) {
        return null;
    }
}
