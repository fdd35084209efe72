/*
 * Saves and loads worlds in the Slime format through the Slime world plugin. createHolder picks
 * the property-map codec matching the plugin's NBT classes, saveWorld writes a world's slime bytes
 * into a target directory and hands its property map back through that codec, and loadWorld reads
 * such a directory back in. Loading is one ExecutionChain: unload any world of that name, load the
 * slime data with the codec's properties, generate it, and under async generation poll each tick
 * until the plugin's generator pool and pending sync tasks stay idle for two ticks in a row. The
 * callback gets an empty Optional on success; errors reach it through the chain's error handler.
 */
package de.ralvoria.bedwars;

import com.grinderwolf.swm.api.loaders.SlimeLoader;
import com.grinderwolf.swm.api.world.SlimeWorld;
import com.grinderwolf.swm.api.world.properties.SlimePropertyMap;
import com.grinderwolf.swm.nms.CraftSlimeWorld;
import com.grinderwolf.swm.nms.world.AbstractSlimeNMSWorld;
import com.grinderwolf.swm.plugin.SWMPlugin;
import com.grinderwolf.swm.plugin.config.ConfigManager;
import com.grinderwolf.swm.plugin.config.WorldData;
import com.grinderwolf.swm.plugin.world.importer.WorldImporter;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.ExecutionChain;

import java.io.File;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public class SlimeWorldAdapter extends WorldAdapter {

    private final SWMPlugin swmPlugin;

    /**
     * The given plugin is cast to SWMPlugin, so any other plugin throws ClassCastException here.
     */
    public SlimeWorldAdapter(Plugin plugin) {
        this.swmPlugin = (SWMPlugin) plugin;
    }

    @Override
    public PropertyMapCodec createHolder(Object value) {
        try {
            // Loading the internal nbt CompoundTag class decides the codec: if it loads, the
            // reflective codec is used, and a ClassNotFoundException selects the shaded one.
            Class.forName("com.grinderwolf.swm.internal.nbt.CompoundTag");

            return new ReflectivePropertyMapCodec(value);
        } catch (Exception e) {
            return new ShadedPropertyMapCodec(value);
        }
    }

    @Override
    public boolean isLoaded(World world) {
        return getSlimeWorld(world) != null;
    }

    @Override
    public void saveWorld(World world, File targetDir, PropertyMapCodec codec) {
        final String worldName = world.getName();
        final Object foundSlimeWorld = this.getSlimeWorld(world);

        SlimePropertyMap slimePropertyMap = null;
        SlimeWorld slimeWorld;

        if (foundSlimeWorld == null) {
            // backup in case world with the name was not loaded yet
            slimeWorld = WorldImporter.readFromDirectory(world.getWorldFolder());
        } else {
            slimeWorld = (SlimeWorld) foundSlimeWorld;

            // find world properties
            WorldData worldData = ConfigManager.getWorldConfig().getWorlds().get(worldName);

            // A config entry's properties take precedence over the map stored in the world; a
            // world read from its folder always uses the stored map.
            if (worldData != null)
                slimePropertyMap = worldData.toPropertyMap();
        }

        if (slimePropertyMap == null)
            slimePropertyMap = slimeWorld.getPropertyMap();

        final SlimeLoader loader = new FileSlimeLoader(targetDir);

        // copy map
        byte[] serialized;

        try {
            // If AbstractSlimeNMSWorld exists, its serialize returns a future that join blocks on;
            // otherwise, or if that cast fails, the CraftSlimeWorld serialize returns bytes
            // directly.
            Class.forName("com.grinderwolf.swm.nms.world.AbstractSlimeNMSWorld");

            serialized = ((AbstractSlimeNMSWorld) slimeWorld).serialize().join();
        } catch (Exception e) {
            serialized = ((CraftSlimeWorld) slimeWorld).serialize();
        }

        // The codec is only set after saveWorld returns, so an exception while saving leaves it
        // unchanged.
        loader.saveWorld(worldName, serialized, false);

        // set property map
        codec.setValue(slimePropertyMap);
    }

    @Override
    public void loadWorld(String worldName, File sourceDir, PropertyMapCodec codec, Consumer<Optional<Exception>> callback) {
        // Carries the loaded SlimeWorld from the load step to the generation and final steps.
        final AtomicReference<SlimeWorld> slimeWorldRef = new AtomicReference<>();

        ExecutionChain.init(MBedwars.instance)
                .error(e -> callback.accept(Optional.of(e)))
                .thenThrowing(() -> {
                    final World world = Bukkit.getWorld(worldName);

                    // With no loaded world of that name there is nothing to unload, and the chain
                    // goes on to loading.
                    if (world == null)
                        return;

                    // unload
                    final SlimeWorld slimeWorld = this.getSlimeWorld(world);

                    // Players are moved to the main world's spawn first, since Bukkit does not
                    // unload a world that still has players in it.
                    for (Player player : world.getPlayers())
                        player.teleport(BukkitLookup.getMainWorld().getSpawnLocation());

                    Bukkit.unloadWorld(world, false);

                    // The result of unloadWorld is ignored; this check instead stops the chain
                    // when the world is still there.
                    if (BukkitLookup.isWorldLoaded(world))
                        throw new IllegalStateException("Failed to unload the world (Possibly it failed to tp the players out of it?)");

                    // unlock
                    if (slimeWorld != null && slimeWorld.isLocked())
                        slimeWorld.getLoader().unlockWorld(world.getName());
                }).async()
                .thenThrowing(() -> {
                    // An absent codec value loads the world with a new, empty SlimePropertyMap.
                    slimeWorldRef.set(swmPlugin.loadWorld(
                            new FileSlimeLoader(sourceDir),
                            worldName,
                            true,
                            codec.isPresent() ? (SlimePropertyMap) codec.get() : new SlimePropertyMap()));

                }).sync()
                .thenLoose((r, c) -> {
                    try {
                        // we need to ensure SWM has properly loaded the world, because it might contain errors during the process
                        // sometimes SWM requires to async generate, but this method begins to generate the world instantly without waiting
                        // so we need to do some pre-checks before loading the world and finish up the loading process

                        // return directly, if there is no need to wait
                        if (!this.isAsyncGenerate()) {
                            swmPlugin.generateWorld(slimeWorldRef.get());
                            r.run();
                            return;
                        }

                        // wait

                        final ExecutorService service = this.getGeneratorService();

                        // The pool is read from a private field by name, so these checks turn an
                        // unexpected plugin layout into an error for the callback.
                        if (service == null)
                            throw new IllegalStateException("Apparently makes use of async generation, but the service is null - are you using a SWM fork?");

                        if (!(service instanceof ThreadPoolExecutor))
                            throw new IllegalStateException("Gen service does not inherit ThreadPoolExecutor - are you using a SWM fork?");

                        final ThreadPoolExecutor poolExecutor = (ThreadPoolExecutor) service;
                        // Generation counts as settled only when no generator thread is active and
                        // the scheduler holds no pending sync task owned by the Slime plugin.
                        final BooleanSupplier stopGenerating = () -> {
                            if (poolExecutor.getActiveCount() != 0)
                                return false;

                            if (Bukkit.getScheduler().getPendingTasks()
                                    .stream()
                                    .anyMatch(task -> task.getOwner() == swmPlugin && task.isSync()))
                                return false;

                            return true;
                        };
                        // Generates the world, then queues on the generator pool a task that
                        // schedules r one tick later, unless the plugin state no longer allows
                        // tasks, in which case the chain is not continued.
                        final Runnable afterGeneration = () -> {
                            swmPlugin.generateWorld(slimeWorldRef.get());

                            poolExecutor.execute(() -> {
                                if (!MBedwars.getState().isTaskable())
                                    return;

                                Bukkit.getScheduler().runTaskLater(MBedwars.instance, r, 1L);
                            });
                        };

                        new BukkitRunnable() {

                            // Counts consecutive settled ticks; a busy tick resets it.
                            byte stableTicks = 0;

                            @Override
                            public void run() {
                                try {
                                    if (!stopGenerating.getAsBoolean()) {
                                        this.stableTicks = 0;
                                        return;
                                    }

                                    // Example: settled, settled gives 1 then 2, so generation runs
                                    // on the second tick; settled, busy, settled gives 1, 0, 1 and
                                    // keeps waiting.
                                    if ((++this.stableTicks) < 2) // it needs to stay stable
                                        return;

                                    afterGeneration.run();
                                    this.cancel();
                                } catch (Exception e) {
                                    // Errors go to the chain's error consumer, and the timer is
                                    // cancelled so it stops polling.
                                    c.accept(e);
                                    this.cancel();
                                }
                            }
                        }.runTaskTimer(MBedwars.instance, 0L, 1L);
                    } catch (Exception e) {
                        c.accept(e);
                    }
                }).then(() -> {
                    // Runs only once r has been called, after the world has been generated.
                    this.enableMobGriefing(slimeWorldRef.get().getName());
                    callback.accept(Optional.empty());
                }).run();
    }

    @Override
    public void loadWorldIfAbsent(String worldName, File sourceDir, PropertyMapCodec codec, Consumer<Optional<Exception>> callback) {
        boolean callbackCalled = false;

        try {
            final World world = Bukkit.getWorld(worldName);

            // A world counts as already loaded only if Slime knows it and it came from a
            // FileSlimeLoader; a Slime world from another loader, or a plain Bukkit world, goes
            // through loadWorld again.
            if (world != null && this.isSlimeWorld(world)) {
                // already loaded by us, nothing to do
                callbackCalled = true;
                callback.accept(Optional.empty());
                return;
            }
        } catch (Exception e) {
            if (!callbackCalled)
                callback.accept(Optional.of(e));
        }

        this.loadWorld(worldName, sourceDir, codec, callback);
    }

    @Override
    public boolean isSlimeWorld(World world) {
        final SlimeWorld slimeWorld = this.getSlimeWorld(world);

        if (slimeWorld == null)
            return false;

        return (slimeWorld.getLoader() instanceof FileSlimeLoader);
    }

    private boolean isAsyncGenerate() {
        return ConfigManager.getMainConfig().isAsyncWorldGenerate();
    }

    private ExecutorService getGeneratorService() {
        return (ExecutorService) ReflectionUtil.getFieldValue(SWMPlugin.class, "worldGeneratorService", this.swmPlugin);
    }

    @Nullable
    private SlimeWorld getSlimeWorld(World world) {
        return this.swmPlugin.getNms().getSlimeWorld(world);
    }
}
