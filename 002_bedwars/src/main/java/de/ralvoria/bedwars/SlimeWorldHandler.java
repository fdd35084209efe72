/*
 * Implements `WorldHandler` on the newer slime plugin API. Saving imports a world the plugin does
 * not track from its vanilla folder, serializes it reflectively and writes it into one `.slime`
 * file. Loading runs in three stages. First, any world with the same id is unloaded on the calling
 * thread. Next, the file is read in an asynchronous scheduler task. Finally, the world is
 * registered through `MainThread.runSync`. Failures at any stage go to the done callback, so
 * `loadWorld` returns before loading has finished.
 */
package de.ralvoria.bedwars;

import com.infernalsuite.aswm.api.SlimePlugin;
import com.infernalsuite.aswm.api.loaders.SlimeLoader;
import com.infernalsuite.aswm.api.world.SlimeWorld;
import com.infernalsuite.aswm.api.world.properties.SlimePropertyMap;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

class SlimeWorldHandler implements WorldHandler {

    private final SlimePlugin plugin;

    SlimeWorldHandler(Plugin plugin){
        // The given plugin must be a `SlimePlugin`, else this cast throws `ClassCastException`.
        this.plugin = (SlimePlugin) plugin;
    }

    @Override
    public WorldDataHolder wrapProperties(Object properties) {
        return new SlimePropertyWrapper(properties);
    }

    @Override
    public boolean isWorldLoaded(World world){
        return getSlimeWorld(world) != null;
    }

    @Override
    public void saveWorld(World world, final File destFile, WorldDataHolder propertyHolder) throws Exception {
        // The destination must end in `.slime`, or the loader constructor throws before any import
        // or write.
        final SlimeLoader slimeLoader = new SlimeFileLoader(destFile);
        SlimeWorld slimeWorld = getSlimeWorld(world);

        // A world not loaded through slime is first imported from its own vanilla world folder.
        if (slimeWorld == null) {
            slimeWorld = this.plugin.importVanillaWorld(world.getWorldFolder(),
                    world.getName(), slimeLoader);
        }

        // Looks up `SlimeSerializer` by name and calls its static `serialize`, hence the `null`
        // receiver. A missing class or method throws here before the file is written.
        byte[] data = (byte[]) Class.forName("com.infernalsuite.aswm.serialization.slime.SlimeSerializer")
                .getMethod("serialize", SlimeWorld.class).invoke(null, slimeWorld);

        slimeLoader.saveWorld(world.getName(), data);
        // The property map reaches the holder only after the write returned.
        propertyHolder.setValue(slimeWorld.getPropertyMap());
    }

    @Override
    public void loadWorld(String worldId, final File sourceFile, WorldDataHolder propertyHolder,
                          Consumer<Optional<Exception>> doneFn) {

        // Runs the callable on the current thread and hands any exception it throws to `doneFn`.
        Consumer<Callable> callAsync = call -> {
            try {
                call.call();

            } catch (Exception e) {
                doneFn.accept(Optional.of(e));
            }
        };

        callAsync.accept((Callable) () -> {
            final World oldWorld = Bukkit.getWorld(worldId);
            if(oldWorld != null){
                // The old slime world is looked up before unloading, so its loader can still be
                // unlocked afterwards.
                final SlimeWorld oldSlimeWorld = this.plugin.getWorld(worldId);

                for(final Player player:oldWorld.getPlayers())
                    player.teleport(BukkitLookup.getMainWorld().getSpawnLocation());

                // Unloaded without saving, so changes made in the old world are dropped.
                Bukkit.unloadWorld(oldWorld, false);

                // Whether unloading worked is judged by whether the world is still listed.
                if(Bukkit.getWorlds().contains(oldWorld)) // failed to unload
                    throw new IllegalStateException("Failed to unload the world (Possibly it failed to tp the players out of it?)");

                if(oldSlimeWorld != null && oldSlimeWorld.getLoader().isWorldLocked(oldWorld.getName()))
                    oldSlimeWorld.getLoader().unlockWorld(oldSlimeWorld.getName());
            }

            // Reading the file happens off the main thread. The outer callable returns right after
            // scheduling, so success or failure arrives later.
            Bukkit.getScheduler().runTaskAsynchronously(MBedwars.instance, () -> callAsync.accept((Callable) () -> {
                // An exception thrown here reaches `doneFn` from the asynchronous task's thread.
                final SlimeWorld realSlimeWorld = this.plugin.loadWorld(
                        new SlimeFileLoader(sourceFile),
                        worldId,
                        true, // read-only
                        propertyHolder.isPresent() ? (SlimePropertyMap) propertyHolder.get() : new SlimePropertyMap());

                // Registering the world and setting its game rules are handed back to the main
                // thread.
                MainThread.runSync(() -> {
                    Exception error = null;

                    try{
                        this.plugin.loadWorld(realSlimeWorld);
                        applyGameRules(realSlimeWorld);

                    }catch(Exception e){
                        error = e;
                    }finally{
                        // Called once for this stage: empty on success, otherwise with the caught
                        // exception.
                        doneFn.accept(Optional.ofNullable(error));
                    }
                });

                return null;
            }));

            return null;
        });
    }

    @Override
    public void loadWorldSafely(String worldId, final File sourceFile, WorldDataHolder propertyHolder,
                                Consumer<Optional<Exception>> doneFn) {

        // skip loading if the world is already loaded from a slime file
        boolean checked = false;

        try{
            // A world with this id that is backed by `SlimeFileLoader` counts as loaded and is
            // reported as success without reloading, whichever file it came from.
            final World oldWorld = Bukkit.getWorld(worldId);
            
            if (oldWorld != null) {
                final SlimeWorld oldSlimeWorld = getSlimeWorld(oldWorld);

                if (oldSlimeWorld != null && oldSlimeWorld.getLoader() instanceof SlimeFileLoader) {
                    checked = true;
                    doneFn.accept(Optional.empty());
                    return;
                }
            }

        }catch(Exception e){
            if(!checked){
                doneFn.accept(Optional.of(e));
            }
        }

        // Any other case runs a full load, which replaces an existing world of that id.
        loadWorld(worldId, sourceFile, propertyHolder, doneFn);
    }

    @Override
    @Nullable
    public File getWorldFile(World world){
        // Returns `null` for worlds the slime plugin does not know and for worlds that came from
        // another loader.
        final SlimeWorld slimeWorld = getSlimeWorld(world);

        if(slimeWorld == null)
            return null;

        if(!(slimeWorld.getLoader() instanceof SlimeFileLoader))
            return null;

        return ((SlimeFileLoader) slimeWorld.getLoader()).getFile();
    }

    @Nullable
    private SlimeWorld getSlimeWorld(World world){
        // Looks the world up in the slime plugin by its Bukkit name.
        return this.plugin.getWorld(world.getName());
    }

    private void applyGameRules(SlimeWorld slimeWorld){
        // Does nothing when Bukkit has no world under the slime world's name.
        final World bukkit = Bukkit.getWorld(slimeWorld.getName());

        if(bukkit == null)
            return;

        // mob griefing
        bukkit.setGameRuleValue("mobGriefing", "true");
    }
}
