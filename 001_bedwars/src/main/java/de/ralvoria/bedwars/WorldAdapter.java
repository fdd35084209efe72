/*
 * Base class for world backends: it creates holders, saves and loads worlds, and each callback
 * gets an empty Optional on success or the exception on failure. It also provides a helper that
 * turns mobGriefing on.
 */
package de.ralvoria.bedwars;

import java.io.File;
import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;

public abstract class WorldAdapter {

    public abstract PropertyMapCodec createHolder(Object value);

    public abstract boolean isLoaded(World world);

    public abstract void saveWorld(World world, File file, PropertyMapCodec codec);

    public abstract void loadWorld(String worldName, File file, PropertyMapCodec codec, Consumer<Optional<Exception>> cb);

    public abstract void loadWorldIfAbsent(String worldName, File file, PropertyMapCodec codec, Consumer<Optional<Exception>> cb);

    public abstract boolean isSlimeWorld(World world);

    protected void enableMobGriefing(final String worldName) {
        World world = Bukkit.getWorld(worldName);
        // Does nothing when no world of that name is loaded.
        if (world == null)
            return;

        world.setGameRuleValue("mobGriefing", "true");
    }
}
