/*
 * Read-only view of the addon registry. getAll wraps the registry's addons in an unmodifiable
 * collection. getByPlugin filters them by owning plugin, compared with equals, into a new array.
 * getByName returns null when no addon has that name, and getFolder returns the shared addons
 * folder.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.AddonAPI;
import de.ralvoria.bedwars.api.BedwarsAddon;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import org.bukkit.plugin.Plugin;

public class AddonAPIImpl implements AddonAPI {

	@Override
	public Collection<BedwarsAddon> getAll() {
		return Collections.unmodifiableCollection(Registries.addons.getAll());
	}

	@Override
	public BedwarsAddon[] getByPlugin(Plugin plugin) {
		return Registries.addons.getAll().stream()
			.filter(addon -> addon.getPlugin().equals(plugin))
			.toArray(BedwarsAddon[]::new);
	}

	@Nullable
	@Override
	public BedwarsAddon getByName(String name) {
		return (BedwarsAddon) Registries.addons.getByName(name).orElse(null);
	}

	@Override
	public File getFolder() {
		return BedwarsGlobals.addOnsFolder;
	}
}
