/*
 * Keeps add-on plugins, meaning those that list this plugin as a hard dependency, in two ordered
 * lists: enabled and disabled. Their combined order gives each add-on its numeric ID. research
 * loads new add-on jars from the search directories and enables them. recheck runs research,
 * rebuilds the enabled list from every loaded plugin, then disables the plugins named in
 * BedwarsUtil.amFile. setAddonState moves a plugin between the lists, enables or disables it
 * through Bukkit, and calls save, which serializes the disabled names to that file as a
 * List<String>.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.AddonManagerAPI;
import de.ralvoria.bedwars.util.BedwarsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class AddonManager implements AddonManagerAPI {
	
	/**
	 * Directories that research scans in order; the no-argument constructor uses the plugins
	 * folder, then the add-ons folder.
	 */
	private final File[] searchDirectories;
	
	/**
	 * Positions in these lists define add-on IDs: enabled entries come first, then disabled ones
	 * offset by the enabled count.
	 */
	private final List<Plugin> enabledAddons = new ArrayList<Plugin>(3);
	private final List<Plugin> disabledAddons = new ArrayList<Plugin>(2);
	
	public AddonManager() {
		this(BedwarsUtil.pluginsFolder, BedwarsUtil.addOnsFolder);
	}
	
	public AddonManager(final File... searchDirectories) {
		this.searchDirectories = searchDirectories;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void setAddonState(final Plugin plugin, final boolean state) {
		// A plugin in neither list has a null state and is ignored, and a request for the state it
		// already has returns early, so nothing is toggled or saved.
		if (getAddonState(plugin) == null || getAddonState(plugin) == state)
			return;
		
		// Each toggle moves the plugin between the lists, changes it through the Bukkit plugin
		// manager, and rewrites the disabled-name file.
		if (state) {
			this.disabledAddons.remove(plugin);
			this.enabledAddons.add(plugin);
			
			Bukkit.getPluginManager().enablePlugin(plugin);
			save();
		} else {
			this.disabledAddons.add(plugin);
			this.enabledAddons.remove(plugin);
			
			Bukkit.getPluginManager().disablePlugin(plugin);
			save();
		}
	}
	
	@Override
	public Boolean getAddonState(final Plugin plugin) {
		if (plugin == null)
			return null;
		
		if (this.enabledAddons.contains(plugin))
			return true;
		
		if (this.disabledAddons.contains(plugin))
			return false;
		
		return null;
	}
	
	@Override
	public List<Plugin> getEnabledAddons() {
		return new ArrayList<Plugin>(this.enabledAddons);
	}
	
	@Override
	public List<Plugin> getDisabledAddons() {
		return new ArrayList<Plugin>(this.disabledAddons);
	}
	
	@Override
	public int getAddonID(final Plugin plugin) {
		final int enabledIndex = this.enabledAddons.indexOf(plugin);
		
		if (enabledIndex != -1)
			return enabledIndex;
		
		final int disabledIndex = this.disabledAddons.indexOf(plugin);
		
		if (disabledIndex != -1)
			return this.enabledAddons.size() + disabledIndex;
		
		return -1;
	}
	
	@Override
	public Plugin getAddonByName(final String name) {
		// A name that BedwarsUtil.isInteger accepts is parsed and resolved as an ID rather than
		// matched; other names match case-insensitively, searching enabled add-ons first.
		if (BedwarsUtil.isInteger(name))
			return getAddonByID(Integer.parseInt(name));
		
		for (final Plugin plugin : this.enabledAddons) {
			if (plugin.getName().equalsIgnoreCase(name))
				return plugin;
		}
		
		for (final Plugin plugin : this.disabledAddons) {
			if (plugin.getName().equalsIgnoreCase(name))
				return plugin;
		}
		
		return null;
	}
	
	@Override
	public Plugin getAddonByID(final int id) {
		// Same result as indexing the enabled list, then the disabled list shifted by the enabled
		// size; out-of-range IDs, negative ones included, give null.
		for (int i = 0; i < this.enabledAddons.size(); i++) {
			if (i == id)
				return this.enabledAddons.get(i);
		}
		
		for (int i = 0; i < this.disabledAddons.size(); i++) {
			if (i + this.enabledAddons.size() == id)
				return this.disabledAddons.get(i);
		}
		
		return null;
	}
	
	@Override
	public int research() {
		int count = 0;
		
		for (final File directory : this.searchDirectories)
			count += scanDirectory(directory);
		
		return count;
	}
	
	/*
	 * Loads every jar in the directory whose plugin.yml depends on this plugin
	 * and returns how many were loaded.
	 */
	@SuppressWarnings("deprecation")
	public int scanDirectory(final File directory) {
		int count = 0;
		
		for (final File jar : directory.listFiles()) {
			try {
				if (!jar.isFile() || !jar.getName().endsWith(".jar"))
					continue;
				
				final ZipFile zip = new ZipFile(jar);
				final Enumeration<? extends ZipEntry> zipEntries = zip.entries();
				
				while (zipEntries.hasMoreElements()) {
					final ZipEntry zipEntry = zipEntries.nextElement();
					
					if (zipEntry.getName().equals("plugin.yml")) {
						final PluginDescriptionFile info = new PluginDescriptionFile(zip.getInputStream(zipEntry));
						
						// Skips descriptors without a name and plugins the server already has
						// loaded.
						if (info.getName() == null || Bukkit.getPluginManager().getPlugin(info.getName()) != null)
							continue;
						
						// Only jars that list this plugin as a hard dependency are loaded; count
						// grows once for each matching entry.
						for (final String dependency : info.getDepend()) {
							if (dependency == null || !dependency.equals(MBedwars.instance.getName()))
								continue;
							
							final Plugin existingPlugin = getAddonByName(info.getName());
							
							if (existingPlugin != null) {
								final Boolean state = getAddonState(existingPlugin);
								
								if (state != null && !state) // the plugin is already in the disabled state
									continue;
							}
							
							// The new plugin is first placed in the disabled list, so
							// setAddonState sees state false, moves it to enabled, enables it and
							// saves; a null load makes setAddonState return at once.
							final Plugin loadedPlugin = Bukkit.getPluginManager().loadPlugin(jar);
							
							if (loadedPlugin != null)
								this.disabledAddons.add(loadedPlugin);
							
							setAddonState(loadedPlugin, true);
							count++;
						}
					}
				}
				zip.close();
			} catch (final Exception exception) {
				// Exceptions are caught per jar so one unreadable jar does not stop the scan; an
				// empty zip is skipped without a stack trace.
				final String message = exception.getMessage() != null ? exception.getMessage() : "";
				
				if (!message.equals("zip file is empty"))
					exception.printStackTrace();
			}
		}
		
		return count;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void recheck() {
		// New add-ons are loaded first; both lists are then rebuilt from every plugin the server
		// has loaded, replacing what research put in them.
		research();
		
		this.enabledAddons.clear();
		this.disabledAddons.clear();
		
		for (final Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
			if (plugin.getDescription().getDepend() == null)
				continue;
			
			for (final String depend : plugin.getDescription().getDepend()) {
				if (depend != null && depend.equals(MBedwars.instance.getName()))
					this.enabledAddons.add(plugin);
			}
		}
		
		if (BedwarsUtil.amFile.exists()) {
			try {
				final FileInputStream fis = new FileInputStream(BedwarsUtil.amFile);
				final ObjectInputStream ois = new ObjectInputStream(fis);
	
				@SuppressWarnings("unchecked")
				final List<String> disabledAddons = (List<String>) ois.readObject();
				ois.close();
	
				for (final String name : disabledAddons) {
					final Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
					
					if (plugin == null)
						continue;
	
					setAddonState(plugin, false);
				}
			} catch (final IOException | ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void save() {
		try {
			// Only plugin names are stored, and recheck matches them back to loaded plugins with
			// PluginManager.getPlugin.
			final List<String> disabledAddons = new ArrayList<String>();
			
			for (final Plugin plugin : this.disabledAddons)
				disabledAddons.add(plugin.getName());
			
			final FileOutputStream fos = new FileOutputStream(BedwarsUtil.amFile);
			final ObjectOutputStream oos = new ObjectOutputStream(fos);
			
			oos.writeObject(disabledAddons);
			oos.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public File[] getSearchDirectories() {
		return this.searchDirectories;
	}
}
