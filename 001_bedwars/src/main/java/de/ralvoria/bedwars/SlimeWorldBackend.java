/*
 * World backend built on SlimeApi. saveWorld serializes a Bukkit world into a single .slime file
 * and records its property map in the codec. loadWorld runs an ExecutionChain: it unloads any
 * loaded world of that name on the main thread, reads the file asynchronously, loads the result
 * back on the main thread, then turns on mobGriefing and reports success. The read and load steps
 * share the world through an AtomicReference.
 */
package de.ralvoria.bedwars;

import com.infernalsuite.aswm.api.loaders.SlimeLoader;
import com.infernalsuite.aswm.api.world.SlimeWorld;
import com.infernalsuite.aswm.api.world.properties.SlimePropertyMap;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.ExecutionChain;

import java.io.File;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class SlimeWorldBackend extends WorldAdapter {
    private final SlimeApi api;

    public SlimeWorldBackend(Plugin plugin, byte version) {
        // Only 2 (legacy) and 3 (modern) are accepted; any other value throws
        // IllegalArgumentException.
        switch (version) {
            case 2:
                this.api = new LegacySlimeApi(plugin);
                break;
            case 3:
                this.api = new ModernSlimeApi(plugin);
                break;
            default:
                throw new IllegalArgumentException("Unsupported version: " + version);
        }
    }

    @Override
    public PropertyMapCodec createHolder(final Object value) {
        return new PropertyMapHolder(value);
    }

    @Override
    public boolean isLoaded(final World world) {
        return findLoadedWorld(world) != null;
    }

    @Override
    @SneakyThrows
    public void saveWorld(final World world, final File file, final PropertyMapCodec codec) {
        final String worldName = world.getName();
        final SlimeLoader loader = new SingleFileSlimeLoader(file);
        SlimeWorld slimeWorld = findLoadedWorld(world);
        SlimePropertyMap propertyMap = null;

        // A world not loaded as a slime world is imported from its vanilla folder through the file
        // loader; otherwise its map is taken from the plugin's config.
        if (slimeWorld == null)
            slimeWorld = this.api.readVanillaWorld(world.getWorldFolder(), worldName, loader);
        else
            propertyMap = this.api.getPropertyMap(worldName);

        // fallback
        if (propertyMap == null)
            propertyMap = slimeWorld.getPropertyMap();

        // serialize the world
        final Class<?> slimeSerializerClass =
            Class.forName("com.infernalsuite.aswm.serialization.slime.SlimeSerializer");
        final byte[] serializedWorld =
                (byte[]) slimeSerializerClass
                        .getMethod("serialize", SlimeWorld.class)
                        .invoke(null, slimeWorld);

        // save the world
        loader.saveWorld(world.getName(), serializedWorld);

        // set the property map
        codec.setValue(propertyMap);
    }

    @Override
    public void loadWorld(final String worldName, final File file, final PropertyMapCodec codec,
                          final Consumer<Optional<Exception>> cb) {
        // Carries the world from the asynchronous read step to the main-thread load step.
        final AtomicReference<SlimeWorld> slimeWorldHolder = new AtomicReference<>();

        // Any exception thrown in a step is passed to cb through this error handler.
        ExecutionChain.init(MBedwars.instance).error(e -> cb.accept(Optional.of(e)))
            // unload the world if it is loaded
            .thenThrowing(() -> {
                final World world = Bukkit.getWorld(worldName);
                if (world == null)
                    return;

                // Looked up before unloading, while the slime world is still registered under this
                // name.
                final SlimeWorld slimeWorld = this.api.getLoadedWorld(worldName);

                for (Player player : world.getPlayers())
                    player.teleport(BukkitLookup.getMainWorld().getSpawnLocation());

                Bukkit.unloadWorld(world, false);

                // If the world is still loaded afterwards, the chain fails here rather than
                // reading over a live world.
                if (BukkitLookup.isWorldLoaded(world))
                    throw new IllegalStateException("Failed to unload the world (Possibly it failed to tp the players out of it?)");

                // release a lock that may still be held on the world by its loader
                if (slimeWorld != null)
                    this.api.unlockIfLocked(slimeWorld.getLoader(), worldName);
            })
            // read the world
            .async()
                .thenThrowing(() ->
                        slimeWorldHolder.set(
                                this.api.readWorld(
                                        new SingleFileSlimeLoader(file),
                                        worldName,
                                        true,
                                        codec.isPresent() ? (SlimePropertyMap) codec.get() : new SlimePropertyMap())))
                .sync()
                .thenThrowing(() ->
                        this.api.reloadWorld(slimeWorldHolder.get())
                )
                .then(() -> {
                    enableMobGriefing(slimeWorldHolder.get().getName());
                    // An empty Optional tells the caller the load succeeded.
                    cb.accept(Optional.<Exception>empty());
                })
                .run();
    }

    @Override
    public void loadWorldIfAbsent(final String worldName, final File file, final PropertyMapCodec holder,
                                  final Consumer<Optional<Exception>> cb) {
        boolean worldExists = false;

        try {
            final World world = Bukkit.getWorld(worldName);
            // Only a loaded world that counts as a slime world is accepted; the callback gets
            // success and nothing is reloaded.
            if (world != null && isSlimeWorld(world)) {
                worldExists = true;
                cb.accept(Optional.<Exception>empty());
            }

            // world exists, we are done here
            if (worldExists)
                return;
        } catch ( Exception e ) {
            // If the check throws before the world was found, the exception goes to cb and
            // loadWorld still runs.
            if (!worldExists)
                cb.accept(Optional.of(e));
        }

        loadWorld(worldName, file, holder, cb);
    }

    @Override
    public boolean isSlimeWorld(final World world) {
        final SlimeWorld slimeWorld = findLoadedWorld(world);

        if (slimeWorld == null)
            return false;

        // Counts only worlds read through SingleFileSlimeLoader, as loadWorld does.
        return slimeWorld.getLoader() instanceof SingleFileSlimeLoader;
    }

    @Nullable
    private SlimeWorld findLoadedWorld(final World world) {
        return this.api.getLoadedWorld(world.getName());
    }
}
