/*
 * Implements `WorldHandler` on the older slime plugin. It saves a live world into a single
 * `.slime` file and loads such a file back as a read-only world. Both directions go through
 * `LegacySlimeFileLoader`, and `getWorldFile` and `loadWorldSafely` treat a world as file-backed
 * only when its loader is that class. `Class.forName` probes pick between two code paths where the
 * plugin's class layout differs: once for wrapping properties and once for serializing. Loading
 * runs on the calling thread, and `loadWorld` reports its outcome through the done callback from
 * its `finally` block.
 */
package de.ralvoria.bedwars;

import com.grinderwolf.swm.api.loaders.SlimeLoader;
import com.grinderwolf.swm.api.world.SlimeWorld;
import com.grinderwolf.swm.api.world.properties.SlimePropertyMap;
import com.grinderwolf.swm.nms.CraftSlimeWorld;
import com.grinderwolf.swm.nms.world.AbstractSlimeNMSWorld;
import com.grinderwolf.swm.plugin.SWMPlugin;
import com.grinderwolf.swm.plugin.world.importer.WorldImporter;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

class LegacySlimeWorldHandler implements WorldHandler {

    private final SWMPlugin plugin;

    LegacySlimeWorldHandler(Plugin plugin){
        // The given plugin must be an `SWMPlugin`, else this cast throws `ClassCastException`.
        this.plugin = (SWMPlugin) plugin;
    }

    @Override
    public WorldDataHolder wrapProperties(Object properties) {
        try{
            // Only tests that the internal NBT compound class exists. If it does, properties go to
            // `SlimePropertyMapData`; if it is missing, `NbtPropertyWrapper` handles them instead.
            Class.forName("com.grinderwolf.swm.internal.nbt.CompoundTag");

            return new SlimePropertyMapData(properties);

        }catch(Exception ignored){} // internal nbt classes missing

        return new NbtPropertyWrapper(properties);
    }

    @Override
    public boolean isWorldLoaded(World world){
        return getSlimeWorld(world) != null;
    }

    @Override
    public void saveWorld(World world, final File destFile, WorldDataHolder propertyHolder) throws Exception {
        // The destination must end in `.slime`, or the loader constructor throws before anything
        // is serialized.
        final SlimeLoader slimeLoader = new LegacySlimeFileLoader(destFile);
        Object slimeWorld = getSlimeWorld(world);

        // A world the slime plugin does not track is read from its vanilla world folder instead.
        if(slimeWorld == null)
            slimeWorld = WorldImporter.readFromDirectory(world.getWorldFolder());

        // serialize
        byte[] data;

        try{
            // With `AbstractSlimeNMSWorld` present, `serialize` returns a future that `join` waits
            // on. A missing class or failed cast falls back to `CraftSlimeWorld`'s direct
            // `serialize`.
            Class.forName("com.grinderwolf.swm.nms.world.AbstractSlimeNMSWorld");
            data = ((AbstractSlimeNMSWorld) slimeWorld).serialize().join();

        }catch(Exception ignored){
            data = ((CraftSlimeWorld) slimeWorld).serialize();
        }

        // save
        slimeLoader.saveWorld(world.getName(), data, false);
        // The property map reaches the holder only after the write returned, so a failed save
        // leaves the holder untouched.
        propertyHolder.setValue(((SlimeWorld) slimeWorld).getPropertyMap());
    }

    @Override
    public void loadWorld(String worldId, final File sourceFile, WorldDataHolder propertyHolder,
                          Consumer<Optional<Exception>> doneFn) {
        Exception error = null;

        try{
            // A world already using this id is emptied and unloaded first, so the file can be
            // loaded under the same id.
            final World oldWorld = Bukkit.getWorld(worldId);
            if(oldWorld != null){
                final SlimeWorld oldSlimeWorld = getSlimeWorld(oldWorld);

                for(final Player player:oldWorld.getPlayers())
                    player.teleport(BukkitLookup.getMainWorld().getSpawnLocation());

                // Unloaded without saving, so changes made in the old world are dropped.
                Bukkit.unloadWorld(oldWorld, false);

                if(Bukkit.getWorlds().contains(oldWorld)) // failed to unload
                    throw new IllegalStateException("Failed to unload the world (Possibly it failed to tp the players out of it?)");

                // Releases the old slime world's lock through its own loader before the new load.
                if(oldSlimeWorld != null && oldSlimeWorld.isLocked())
                    oldSlimeWorld.getLoader().unlockWorld(oldWorld.getName());
            }

            // Uses the holder's property map when present, otherwise an empty one.
            final SlimeWorld realSlimeWorld = this.plugin.loadWorld(
                    new LegacySlimeFileLoader(sourceFile),
                    worldId,
                    true, // read-only
                    propertyHolder.isPresent() ? (SlimePropertyMap) propertyHolder.get() : new SlimePropertyMap());

            // `generateWorld` creates the Bukkit world, which `applyGameRules` needs in order to
            // find it by name.
            this.plugin.generateWorld(realSlimeWorld);
            applyGameRules(realSlimeWorld);

        }catch(Exception e){
            error = e;
        }finally{
            // Called once per load: empty on success, otherwise with the caught exception.
            doneFn.accept(Optional.ofNullable(error));
        }
    }

    @Override
    public void loadWorldSafely(String worldId, final File sourceFile, WorldDataHolder propertyHolder,
                                Consumer<Optional<Exception>> doneFn) {
        // skip loading if the world is already loaded from a slime file
        boolean checked = false;

        try{
            // A world with this id that is backed by `LegacySlimeFileLoader` counts as loaded and
            // is reported as success without reloading, whichever file it came from.
            final World oldWorld = Bukkit.getWorld(worldId);
            if(oldWorld != null){
                final SlimeWorld oldSlimeWorld = getSlimeWorld(oldWorld);

                if(oldSlimeWorld != null && oldSlimeWorld.getLoader() instanceof LegacySlimeFileLoader){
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
        // Returns `null` for worlds the slime plugin does not track and for worlds that came from
        // another loader.
        final SlimeWorld slimeWorld = getSlimeWorld(world);

        if(slimeWorld == null)
            return null;

        if(!(slimeWorld.getLoader() instanceof LegacySlimeFileLoader))
            return null;

        return ((LegacySlimeFileLoader) slimeWorld.getLoader()).getFile();
    }

    @Nullable
    private SlimeWorld getSlimeWorld(World world){
        return this.plugin.getNms().getSlimeWorld(world);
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
