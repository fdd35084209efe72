/*
 * Looks up add-ons: all of them, those of one plug-in as an array, one by name or null, and a
 * folder.
 */
package de.ralvoria.bedwars.api;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Collection;

import org.bukkit.plugin.Plugin;

public interface AddonAPI {

	Collection<BedwarsAddon> getAll();

	BedwarsAddon[] getByPlugin(Plugin plugin);

	@Nullable BedwarsAddon getByName(String name);

	File getFolder();
}
