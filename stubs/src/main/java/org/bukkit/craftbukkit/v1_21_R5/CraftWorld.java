// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): a world as CraftBukkit 1.21.6-1.21.8 presents it.
package org.bukkit.craftbukkit.v1_21_R5;

import net.minecraft.server.level.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.WorldCreator;

import standin.server.StandInWorld;

public class CraftWorld extends StandInWorld {

    private WorldServer handle;

    public CraftWorld(String name) {
        super(name);
    }

    public CraftWorld(WorldCreator creator) {
        super(creator);
    }

    /** The Minecraft world behind this one. */
    public WorldServer getHandle() {
        // Made on first call here; CraftBukkit worlds get theirs when built.
        if (handle == null) {
            handle = new WorldServer(Bukkit.getServer() instanceof CraftServer ? ((CraftServer) Bukkit.getServer()).getServer() : net.minecraft.server.MinecraftServer.getServer(), this);
        }

        return handle;
    }
}
