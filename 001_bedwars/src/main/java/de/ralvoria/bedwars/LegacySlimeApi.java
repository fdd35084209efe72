/*
 * Implements SlimeApi on top of the older SlimePlugin interface. Loading, importing and looking up
 * worlds are forwarded to the plugin instance. Property maps come from the slime plugin's own
 * world config, and toPropertyMap is found and called through reflection. Unlike the modern
 * variant, this one unlocks worlds itself.
 */
package de.ralvoria.bedwars;

import com.grinderwolf.swm.plugin.config.ConfigManager;
import com.grinderwolf.swm.plugin.config.WorldData;
import com.infernalsuite.aswm.api.SlimePlugin;
import com.infernalsuite.aswm.api.loaders.SlimeLoader;
import com.infernalsuite.aswm.api.world.SlimeWorld;
import com.infernalsuite.aswm.api.world.properties.SlimePropertyMap;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;

import org.bukkit.plugin.Plugin;

public class LegacySlimeApi implements SlimeApi {
    private final SlimePlugin plugin;

    public LegacySlimeApi(Plugin plugin) {
        // Throws ClassCastException if the given plugin is not a SlimePlugin.
        this.plugin = (SlimePlugin) plugin;
    }

    @Override
    @Nullable
    public SlimeWorld getLoadedWorld(final String worldName) {
        return this.plugin.getWorld(worldName);
    }

    @Override
    public SlimeWorld readWorld(final SlimeLoader loader, final String worldName, final boolean readOnly,
                                final SlimePropertyMap propertyMap) {
        return this.plugin.loadWorld(loader, worldName, readOnly, propertyMap);
    }

    @Override
    public SlimeWorld readVanillaWorld(final File file, final String worldName, @Nullable final SlimeLoader loader) {
        return this.plugin.importVanillaWorld(file, worldName, loader);
    }

    @Override
    @Nullable
    public SlimePropertyMap getPropertyMap(final String worldName) {
        // Reads the plugin's own world config.
        final WorldData worldData = ConfigManager.getWorldConfig().getWorlds().get(worldName);
        // A world name with no config entry yields null, and callers then fall back to the world's
        // own map.
        if (worldData == null)
            return null;

        try {
            // toPropertyMap is looked up by name at runtime, so a missing method or a failed call
            // surfaces here as a RuntimeException that wraps the cause.
            return (SlimePropertyMap) WorldData.class.getMethod("toPropertyMap").invoke(worldData);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public SlimeWorld reloadWorld(final SlimeWorld slimeWorld) {
        // Loads an already read SlimeWorld into the server through the plugin.
        return this.plugin.loadWorld(slimeWorld);
    }

    @Override
    public void unlockIfLocked(SlimeLoader loader, String worldName) {
        // The unlock only runs when the loader reports a lock, so a loader that never locks is
        // left alone.
        if (loader.isWorldLocked(worldName))
            loader.unlockWorld(worldName);
    }
}
