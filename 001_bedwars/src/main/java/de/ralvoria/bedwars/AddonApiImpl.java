/*
 * Read-only view onto the shared addon registry: every lookup goes through Registries.addons, and
 * the addons folder comes from DataFiles.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.AddonAPI;
import de.ralvoria.bedwars.api.BedwarsAddon;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import org.bukkit.plugin.Plugin;

public class AddonApiImpl implements AddonAPI {

    @Override
    public Collection<BedwarsAddon> getAll() {
        return Collections.unmodifiableCollection(Registries.addons.getValues());
    }

    @Override
    public BedwarsAddon[] getByPlugin(Plugin plugin) {
        // Scans every registered addon and keeps those whose plugin equals the given one,
        // returning a new array that is empty when the plugin has none.
        return Registries.addons.getValues().stream()
                .filter(it -> it.getPlugin().equals(plugin))
                .toArray(BedwarsAddon[]::new);
    }

    @Override
    public @Nullable BedwarsAddon getByName(String name) {
        return Registries.addons.find(name).orElse(null);
    }

    @Override
    public File getFolder() {
        return DataFiles.addonsFolder;
    }
}
