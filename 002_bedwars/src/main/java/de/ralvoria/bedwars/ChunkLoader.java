/*
 * Loads a chunk and hands it to a callback, using World.getChunkAtAsync when the server has it and
 * a blocking getChunkAt otherwise. The static initializer looks the async method up once, only on
 * minor version 14 or later. isAsync and loadChunkAsync both read that shared reference. getConfig
 * returns the Paper configuration from minor version 12 on, and throws
 * UnsupportedOperationException below that.
 */
package de.ralvoria.bedwars;

import com.destroystokyo.paper.PaperConfig;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;

public class ChunkLoader { // uses Paper API

    /**
     * Stays null below minor version 14, or when the reflective lookup throws.
     */
    private static Method chunkAtAsyncMethod;


    static {
        try {
            if (ServerVersion.getCurrentHandler().getMinorVersion() >= 14)
                chunkAtAsyncMethod = World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class, Consumer.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ChunkLoader(final ServerVersion2 onlyBridgeAccess) {

    }

    public YamlConfiguration getConfig() {
        if (ServerVersion.getCurrentHandler().getMinorVersion() >= 12)
            return PaperConfig.config;
        else
            throw new UnsupportedOperationException();
    }

    /**
     * Whether the server has getChunkAtAsync, so that chunks load without blocking.
     */
    public boolean isAsync() {
        return chunkAtAsyncMethod != null;
    }

    public void loadChunk(World world, int x, int z, Consumer<Chunk> callback) {
        loadChunkAsync(world, x, z, true, callback);
    }

    public void loadChunkAsync(World world, int x, int z, boolean gen, Consumer<Chunk> callback) {
        // fall back to loading the chunk synchronously
        if (chunkAtAsyncMethod == null) {
            callback.accept(world.getChunkAt(x, z));
            // In this branch the callback has already run on the calling thread before the method
            // returns.
            return;
        }

        try {
            chunkAtAsyncMethod.invoke(world, x, z, gen, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
