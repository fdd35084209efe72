package de.ralvoria.bedwars.api;

import java.io.File;
import java.util.List;

import org.bukkit.plugin.Plugin;

public interface AddonManagerAPI {

	void setAddonState(Plugin plugin, boolean state);

	Boolean getAddonState(Plugin plugin);

	List<Plugin> getEnabledAddons();

	List<Plugin> getDisabledAddons();

	int getAddonID(Plugin plugin);

	Plugin getAddonByName(String name);

	Plugin getAddonByID(int id);

	int research();

	void recheck();

	File[] getSearchDirectories();
}
