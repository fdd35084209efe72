/*
 * Implements SlimeApi for the newer library layout, in which world operations go through the
 * AdvancedSlimePaperAPI singleton rather than the plugin object. Property maps come from the
 * plugin's world config, and toPropertyMap is called directly. Lock handling is left to the
 * library, so unlockIfLocked does nothing here.
 */
package de.ralvoria.bedwars;

import com.infernalsuite.aswm.api.AdvancedSlimePaperAPI;
import com.infernalsuite.aswm.api.loaders.SlimeLoader;
import com.infernalsuite.aswm.api.world.SlimeWorld;
import com.infernalsuite.aswm.api.world.properties.SlimePropertyMap;
import com.infernalsuite.aswm.plugin.SWPlugin;
import com.infernalsuite.aswm.plugin.config.ConfigManager;
import com.infernalsuite.aswm.plugin.config.WorldData;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;

import org.bukkit.plugin.Plugin;

public class ModernSlimeApi implements SlimeApi {
    private final SWPlugin plugin;
    private final AdvancedSlimePaperAPI api;

    public ModernSlimeApi(Plugin plugin) {
        // Throws ClassCastException if the given plugin is not an SWPlugin, even though the stored
        // reference is not used by the methods shown.
        this.plugin = (SWPlugin) plugin;
        // The API singleton is fetched once, at construction, and is reused by every call.
        this.api = AdvancedSlimePaperAPI.instance();
    }

    @Override
    @Nullable
    public SlimeWorld getLoadedWorld(final String worldName) {
        return this.api.getLoadedWorld(worldName);
    }

    @Override
    public SlimeWorld readWorld(final SlimeLoader loader, final String worldName, final boolean readOnly,
                                final SlimePropertyMap propertyMap) {
        return this.api.readWorld(loader, worldName, readOnly, propertyMap);
    }

    @Override
    public SlimeWorld readVanillaWorld(final File file, final String worldName,
                                       @Nullable final SlimeLoader loader) {
        return this.api.readVanillaWorld(file, worldName, loader);
    }

    @Nullable
    @Override
    public SlimePropertyMap getPropertyMap(final String worldName) {
        final WorldData worldData = ConfigManager.getWorldConfig().getWorlds().get(worldName);
        // Returns null for a world that has no entry in the world config.
        if (worldData == null)
            return null;

        return worldData.toPropertyMap();
    }

    @Override
    public SlimeWorld reloadWorld(final SlimeWorld slimeWorld) {
        // Loads the previously read world into the server through the API and returns what the API
        // hands back.
        return this.api.loadWorld(slimeWorld, true);
    }

    @Override
    public void unlockIfLocked(SlimeLoader loader, String worldName) {
        // locks are managed internally in the api
    }
}
