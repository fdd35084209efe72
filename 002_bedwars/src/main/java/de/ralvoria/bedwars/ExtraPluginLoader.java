/*
 * Loads extra Bukkit plugins from a given folder on the server thread, outside the server's own
 * plugin scan. Both public entry points reject other threads and return early on a missing or
 * empty folder. They then ask findPluginsSorted for instances already ordered by depend and
 * loadbefore, and call onLoad on each one; loadPluginsNow also enables each plugin.
 * findPluginsSorted first reads only plugin descriptions to build the dependency maps, then loads
 * files pass by pass so that a plugin is created only after what it needs. A failure for one
 * plugin is logged and the others go on.
 */
package de.ralvoria.bedwars;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.help.HelpMap;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.UnknownDependencyException;
import org.bukkit.plugin.java.JavaPluginLoader;

public class ExtraPluginLoader {

	/**
	 * Runs findPluginsSorted and onLoad inside a callback given to VersionAdapter.replaceHelpMap.
	 * The original help map is restored in the callback's finally block, and the map returned by
	 * replaceHelpMap is restored afterwards. Plugins are only loaded here, never enabled.
	 */
	public static void loadPluginsAsync(File pluginDir) {
		if (!Bukkit.isPrimaryThread()) {
			// This method _must_ be called from the main thread
			throw new SecurityException("Not primary thread");
		}

		// A folder that is missing, is a plain file or has no entries ends the call before the
		// help map is touched.
		if (!pluginDir.exists() || !pluginDir.isDirectory() || pluginDir.list().length == 0) {
			return;
		}

		HelpMap helpMap = Bukkit.getHelpMap();
		HelpMap replacedHelpMap = VersionAdapter.get().replaceHelpMap(helpMap, () -> {
			try {
				Plugin[] plugins = findPluginsSorted(pluginDir);

				for (Plugin plugin : plugins) {
					try {
						String message = String.format("Loading %s", plugin.getDescription().getFullName());
						plugin.getLogger().info(message);
						plugin.onLoad();
					} catch (Throwable e) {
						// Throwable is caught per plugin, so an Error or exception from one onLoad
						// does not stop the remaining plugins.
						Logger.getLogger(ExtraPluginLoader.class.getName()).log(
							Level.SEVERE,
							e.getMessage() + " initializing " + plugin.getDescription().getFullName() + " (Is it up to date?)",
							e
						);
					}
				}
			} catch (Exception e) {
				// Reached when findPluginsSorted throws, for example when the plugin manager field
				// cannot be read by reflection; nothing is loaded then.
				e.printStackTrace();
			} finally {
				VersionAdapter.get().restoreHelpMap(helpMap);
			}
		});
		VersionAdapter.get().restoreHelpMap(replacedHelpMap);
	}

	/**
	 * Same flow as loadPluginsAsync but without the help map callback. Each plugin is also enabled
	 * right after its onLoad unless it is already enabled, so it is live before the next plugin in
	 * the sorted order is loaded.
	 */
	public static void loadPluginsNow(File pluginDir) {
		if (!Bukkit.isPrimaryThread()) {
			// This method _must_ be called from the main thread
			throw new SecurityException("Not primary thread");
		}

		if (!pluginDir.exists() || !pluginDir.isDirectory() || pluginDir.list().length == 0) {
			return;
		}

		try {
			Plugin[] plugins = findPluginsSorted(pluginDir);

			for (Plugin plugin : plugins) {
				try {
					String message = String.format("Loading %s", plugin.getDescription().getFullName());
					plugin.getLogger().info(message);
					plugin.onLoad();

					if (!plugin.isEnabled())
						Bukkit.getPluginManager().enablePlugin(plugin);
				} catch (Throwable e) {
					Logger.getLogger(Bukkit.getServer().getClass().getName()).log(
						Level.SEVERE,
						e.getMessage() + " initializing " + plugin.getDescription().getFullName() + " (Is it up to date?)",
						e
					);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns plugin instances in load order. In the first stage each non-directory file is
	 * matched to a loader, its name is checked and recorded in files, its depend list goes into
	 * dependencies, and each loadbefore entry adds this plugin to dependencies_to under the named
	 * target. The while loop below then drains files. Example: A depends on B, and C lists
	 * loadbefore A. Pass one loads B and C while A waits on both. Pass two finds B loaded and C
	 * gone from files, so A loads last.
	 */
	private static Plugin[] findPluginsSorted(File pluginDir) throws Exception {
		// Reads SimplePluginManager's private fileAssociations field, which maps file name
		// patterns to loaders. If the field cannot be read, the exception leaves this method and
		// the caller prints it.
		Map<Pattern, PluginLoader> fileAssociations = (Map<Pattern, PluginLoader>) ReflectionUtil.getAccessibleField(SimplePluginManager.class, "fileAssociations").get(Bukkit.getPluginManager());
		Set<Pattern> patterns = fileAssociations.keySet();

		Map<String, File> files = new HashMap<>();
		// Names of all plugins that are already loaded
		Set<String> loadedPlugins = Arrays.stream(Bukkit.getPluginManager().getPlugins()).map(Plugin::getName).collect(
			Collectors.toCollection(HashSet<String>::new)
		);
		// Hard dependencies per plugin name, copied into a LinkedList so entries can be removed as
		// they are met without changing the description.
		Map<String, Collection<String>> dependencies = new HashMap<>();
		// Plugins that declared "loadbefore" for the key, i.e. that must be loaded before it
		Map<String, Collection<String>> dependencies_to = new HashMap<>();

		for (File f: pluginDir.listFiles()) {
			if (f.isDirectory())
				continue;

			try {
				PluginLoader loader = null;
				// There is no break, so when several patterns match a name the last one iterated
				// wins; find() matches anywhere in the name.
				for (Pattern pattern: patterns)
					if (pattern.matcher(f.getName()).find())
						loader = fileAssociations.get(pattern);

				if (loader == null) {
					// Files that no registered pattern claims are still read with a new
					// JavaPluginLoader when VersionAdapter reports Java plugin support and a minor
					// version of 19 or higher. Otherwise they are skipped without a log entry.
					if (VersionAdapter.get().supportsJavaPlugins() && VersionAdapter.get().getMinorVersion() >= 19)
						loader = new JavaPluginLoader(Bukkit.getServer());
					else
						continue;
				}

				PluginDescriptionFile description = loader.getPluginDescription(f);
				String name = description.getName();

				if (name.equalsIgnoreCase("bukkit") || name.equalsIgnoreCase("minecraft") || name.equalsIgnoreCase("mojang")) {
					Logger.getLogger(ExtraPluginLoader.class.getName()).log(
						Level.SEVERE,
						"Could not load '" + f.getPath() + "' in folder '" + pluginDir.getPath() + "': Restricted Name"
					);
					continue;
				} else {
					// The first file seen with a given name keeps it, following listFiles order; a
					// later file with the same name is logged and ignored.
					File oldFile = files.putIfAbsent(description.getName(), f);

					if (oldFile != null) {
						Logger.getLogger(ExtraPluginLoader.class.getName()).severe(String.format(
							"Ambiguous plugin name `%s' for files `%s' and `%s' in `%s'",
							description.getName(),
							f.getPath(),
							oldFile.getPath(),
							pluginDir.getPath()
						));
						continue;
					}
				}

				Collection<String> dependency = description.getDepend();
				Collection<String> softDependency = description.getLoadBefore();

				if (dependency != null && !dependency.isEmpty())
					dependencies.put(description.getName(), new LinkedList<>(dependency));
				// Inverts loadbefore: if X lists loadbefore Y, X is added to dependencies_to under
				// Y, so Y waits for X.
				if (softDependency != null && !softDependency.isEmpty()) {
					for (String depend: softDependency) {
						if (dependencies_to.containsKey(depend)) {
							dependencies_to.get(depend).add(description.getName());
						} else {
							Collection<String> dependencySet = new LinkedList<>();
							dependencySet.add(description.getName());
							dependencies_to.put(depend, dependencySet);
						}
					}
				}
			} catch (InvalidDescriptionException e) {
				Logger.getLogger(ExtraPluginLoader.class.getName()).log(
					Level.SEVERE,
					"Could not load '" + f.getPath() + "' in folder '" + pluginDir.getPath() + "'",
					e
				);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Nothing was recognised, so an empty array is returned and the callers' loops do nothing.
		if (files.isEmpty())
			return new Plugin[0];

		List<Plugin> result = new ArrayList<>();

		while (!files.isEmpty()) {
			Iterator<Map.Entry<String, File>> iterator = files.entrySet().iterator();

			// Stays true if the pass could not handle any plugin
			boolean stuck = true;

			// Passes repeat until no candidates remain. A plugin is loaded once all its hard
			// dependencies are loaded and no remaining candidate must come before it. Plugins loaded
			// earlier in the pass count as loaded for those checked later.
			while (iterator.hasNext()) {
				Map.Entry<String, File> entry = iterator.next();
				String name = entry.getKey();
				// First remove all that are already in Bukkit
				if (dependencies.containsKey(name)) {
					// Drops dependencies that are already loaded, either by Bukkit or earlier in
					// this run. A dependency that is neither loaded nor still a candidate can
					// never be met. The plugin is then removed from all maps and logged with
					// UnknownDependencyException, and stuck becomes false because that removal
					// counts as progress.
					Iterator<String> depIterator = dependencies.get(name).iterator();
					while (depIterator.hasNext()) {
						String dependency = depIterator.next();
						if (loadedPlugins.contains(dependency))
							depIterator.remove();
						else if (!files.containsKey(dependency)) {
							stuck = false;
							iterator.remove();
							dependencies_to.remove(name);
							dependencies.remove(name);
							Logger.getLogger(ExtraPluginLoader.class.getName()).log(
								Level.SEVERE,
								"Could not load '" + entry.getValue().getPath() + "' in folder '" + pluginDir.getPath() + "'",
								new UnknownDependencyException(dependency)
							);
							break;
						}
					}
					if (dependencies.containsKey(name) && dependencies.get(name).isEmpty())
						dependencies.remove(name);
				}
				if (dependencies_to.containsKey(name)) {
					Iterator<String> softIterator = dependencies_to.get(name).iterator();
					while (softIterator.hasNext()) {
						String softDependency = softIterator.next();
						// A loadbefore entry whose plugin is no longer a candidate, because it
						// loaded or was dropped, stops blocking.
						if (!files.containsKey(softDependency))
							softIterator.remove();
					}
					if (dependencies_to.get(name).isEmpty())
						dependencies_to.remove(name);
				}
				// Now if there is no dependencies or softDependencies left, the plugin has no reason to wait for other files
				if (!dependencies.containsKey(name) && !dependencies_to.containsKey(name) && files.containsKey(name)) {
					File file = files.get(name);
					iterator.remove();
					stuck = false;
					try {
						// The entry is removed and counted as progress before loading, so a file
						// that fails is not retried. Only successful loads go into loadedPlugins,
						// so plugins that depend on a failed one are later dropped as having an
						// unknown dependency.
						result.add(ParseUtil.loadPlugin(file));
						loadedPlugins.add(name);
					} catch (InvalidPluginException e) {
						Logger.getLogger(ExtraPluginLoader.class.getName()).log(
							Level.SEVERE,
							"Could not load '" + file.getPath() + "' in folder '" + pluginDir.getPath() + "'",
							e
						);
					}
				}
			}
			// A full pass changed nothing, because the remaining plugins only wait on each other.
			// This picks the first remaining entry in HashMap order that has no hard dependency
			// left and loads it, ignoring its loadbefore waits. If that load fails it moves on to
			// the next candidate, breaking only after a success.
			if (stuck) {
				// Nothing was handled: load the first plugin that has no hard dependencies left
				for (Iterator<Map.Entry<String, File>> it = files.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, File> entry = it.next();
					String name = entry.getKey();
					if (!dependencies.containsKey(name)) {
						File file = entry.getValue();
						it.remove();
						dependencies_to.remove(name);
						stuck = false;
						try {
							result.add(ParseUtil.loadPlugin(file));
							loadedPlugins.add(name);
							break;
						} catch (InvalidPluginException e) {
							Logger.getLogger(ExtraPluginLoader.class.getName()).log(
								Level.SEVERE,
								"Could not load '" + file.getPath() + "' in folder '" + pluginDir.getPath() + "'",
								e
							);
						}
					}
				}
				// Every remaining plugin still has a hard dependency on another remaining one, so
				// none can load. All are dropped and logged, which empties files and ends the
				// outer loop.
				if (stuck) {
					// All remaining plugins depend on each other
					dependencies_to.clear();
					dependencies.clear();
					for (Iterator<File> it = files.values().iterator(); it.hasNext();) {
						File file = it.next();
						it.remove();
						Logger.getLogger(ExtraPluginLoader.class.getName()).log(
							Level.SEVERE,
							"Could not load '" + file.getPath() + "' in folder '" + pluginDir.getPath() + "': circular dependency detected"
						);
					}
				}
			}
		}

		return result.stream().toArray(Plugin[]::new);
	}

	/**
	 * Loads every .jar file in listing order with no dependency sorting, calling onEnable directly
	 * on each without onLoad. An exception for one file is logged and that file is skipped.
	 */
	private static Plugin[] loadPluginsUnordered(File pluginDir) {
		List<Plugin> result = new ArrayList<>();

		for (File f: pluginDir.listFiles()) {
			if (!f.isFile() || !f.getName().endsWith(".jar"))
				continue;

			try {
				Plugin plugin = ParseUtil.loadPlugin(f);
				plugin.onEnable();
				result.add(plugin);
			} catch (Exception e) {
				Logger.getLogger(ExtraPluginLoader.class.getName()).log(
					Level.SEVERE,
					"Could not load '" + f.getPath() + "' in folder '" + pluginDir.getPath(),
					e
				);
			}
		}

		return result.stream().toArray(Plugin[]::new);
	}

}
