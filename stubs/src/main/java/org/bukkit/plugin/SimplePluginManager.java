// Stand-in for the Bukkit API (no registry here serves it): the working plugin manager (loads jars through
// the registered loaders, enables and disables, registers listeners and calls them by priority).
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPluginLoader;

public class SimplePluginManager implements PluginManager {

    private final Server server;
    private final SimpleCommandMap commandMap;
    private final Map<Pattern, PluginLoader> fileAssociations = new LinkedHashMap<>();
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Plugin> lookupNames = new HashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final JavaPluginLoader javaLoader;

    public SimplePluginManager(Server server, SimpleCommandMap commandMap) {
        this.server = server;
        this.commandMap = commandMap;
        this.javaLoader = new JavaPluginLoader(server);
        registerInterface(javaLoader);
    }

    /** The plug-in's loader; a plug-in built in memory has none and goes through the jar loader. */
    private PluginLoader loaderOf(Plugin plugin) {
        final PluginLoader loader = plugin.getPluginLoader();
        // Bukkit calls the plug-in's own getPluginLoader() directly, and this fallback to the jar
        // loader exists only here.
        return loader != null ? loader : javaLoader;
    }

    /** Makes the loader load the files its filters match. */
    public void registerInterface(PluginLoader loader) {
        // The loader arrives here as a ready instance, while Bukkit's registerInterface takes the
        // loader class and builds it through its Server constructor.
        for (Pattern filter : loader.getPluginFileFilters())
            fileAssociations.put(filter, loader);
    }

    private PluginLoader loaderFor(File file) {
        for (Map.Entry<Pattern, PluginLoader> e : fileAssociations.entrySet()) {
            final Matcher m = e.getKey().matcher(file.getName());
            if (m.find())
                return e.getValue();
        }
        return null;
    }

    @Override
    public synchronized Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException, UnknownDependencyException {
        final PluginLoader loader = loaderFor(file);
        if (loader == null)
            return null;
        final Plugin plugin = loader.loadPlugin(file);
        if (plugin != null)
            addLoaded(plugin);
        return plugin;
    }

    /** Takes a plug-in built elsewhere into the list of loaded ones. */
    protected synchronized void addLoaded(Plugin plugin) {
        plugins.add(plugin);
        // Names are stored lowercased, and getPlugin lowercases its argument, so lookup here
        // ignores case; Bukkit keys plug-ins by their exact name.
        lookupNames.put(plugin.getDescription().getName().toLowerCase(), plugin);
    }

    /** Loads the plug-in files of a folder, hard and soft dependencies first, and runs their onLoad. */
    @Override
    public Plugin[] loadPlugins(File directory) {
        final Map<String, File> files = new LinkedHashMap<>();
        final Map<String, PluginDescriptionFile> descriptions = new HashMap<>();
        final File[] list = directory.listFiles();
        // When listFiles gives null, as for a path that is not a directory, this returns an empty
        // array; Bukkit rejects a non-directory with IllegalArgumentException.
        if (list == null)
            return new Plugin[0];
        Arrays.sort(list);
        for (File file : list) {
            final PluginLoader loader = loaderFor(file);
            if (loader == null)
                continue;
            try {
                final PluginDescriptionFile description = loader.getPluginDescription(file);
                if (getPlugin(description.getName()) != null || files.putIfAbsent(description.getName(), file) != null) {
                    server.getLogger().severe("Ambiguous plugin name '" + description.getName() + "' for file " + file);
                    continue;
                }
                descriptions.put(description.getName(), description);
            } catch (InvalidDescriptionException e) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + file.getPath() + "' in folder '" + directory.getPath() + "'", e);
            }
        }
        // loadbefore: X lists Y, so Y soft-depends on X
        final Map<String, Set<String>> soft = new HashMap<>();
        for (PluginDescriptionFile d : descriptions.values()) {
            soft.computeIfAbsent(d.getName(), k -> new LinkedHashSet<>()).addAll(d.getSoftDepend());
            for (String before : d.getLoadBefore())
                soft.computeIfAbsent(before, k -> new LinkedHashSet<>()).add(d.getName());
        }
        final List<Plugin> result = new ArrayList<>();
        final Set<String> done = new HashSet<>();
        for (Plugin p : getPlugins())
            done.add(p.getName());
        boolean progress = true;
        while (!files.isEmpty() && progress) {
            progress = false;
            for (String name : new ArrayList<>(files.keySet())) {
                final PluginDescriptionFile d = descriptions.get(name);
                boolean ready = true;
                for (String dep : d.getDepend()) {
                    if (done.contains(dep))
                        continue;
                    if (!files.containsKey(dep)) {
                        server.getLogger().log(Level.SEVERE, "Could not load '" + files.get(name) + "'",
                                new UnknownDependencyException("Unknown/missing dependency plugins: [" + dep + "]"));
                        files.remove(name);
                        progress = true;
                    }
                    ready = false;
                    break;
                }
                if (!ready)
                    continue;
                for (String dep : soft.getOrDefault(name, Set.of()))
                    if (files.containsKey(dep) && !dep.equals(name))
                        ready = false;
                if (!ready)
                    continue;
                final File file = files.remove(name);
                progress = true;
                try {
                    final Plugin plugin = loadPlugin(file);
                    if (plugin != null) {
                        done.add(name);
                        result.add(plugin);
                        // Here onLoad runs as each plug-in loads. In Bukkit the manager never
                        // calls it, and the server calls onLoad on the returned plug-ins
                        // afterwards.
                        plugin.onLoad();
                    }
                } catch (Throwable t) {
                    server.getLogger().log(Level.SEVERE, "Could not load '" + file.getPath() + "' in folder '" + directory.getPath() + "'", t);
                }
            }
            if (!progress && !files.isEmpty()) {
                // a cycle of soft dependencies: load the first one whose hard dependencies are met
                for (String name : new ArrayList<>(files.keySet())) {
                    if (done.containsAll(descriptions.get(name).getDepend())) {
                        soft.remove(name);
                        progress = true;
                        break;
                    }
                }
            }
        }
        for (Map.Entry<String, File> e : files.entrySet())
            server.getLogger().severe("Could not load '" + e.getValue().getPath() + "': circular or unknown dependency");
        return result.toArray(new Plugin[0]);
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return lookupNames.get(name.replace(' ', '_').toLowerCase());
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return isPluginEnabled(getPlugin(name));
    }

    @Override
    public synchronized boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.contains(plugin) && plugin.isEnabled();
    }

    /** Registers the plug-in's commands and permissions from its plugin.yml, then runs onEnable. */
    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled())
            return;
        if (commandMap != null && !plugin.getDescription().getCommands().isEmpty())
            commandMap.registerAll(plugin.getDescription().getName(), PluginCommandYamlParser.parse(plugin));
        // The plugin.yml permissions are added here, skipping names that are already defined;
        // Bukkit's enablePlugin leaves this to the server, which adds them before enabling the
        // plug-in.
        for (Permission permission : plugin.getDescription().getPermissions()) {
            if (getPermission(permission.getName()) == null)
                addPermission(permission);
        }
        try {
            loaderOf(plugin).enablePlugin(plugin);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred (in the plugin loader) while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
        }
    }

    @Override
    public void disablePlugins() {
        final Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--)
            disablePlugin(all[i]);
    }

    /** Runs onDisable, then drops the plug-in's tasks, listeners, services and channels. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled())
            return;
        try {
            loaderOf(plugin).disablePlugin(plugin);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred (in the plugin loader) while disabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
        }
        if (server.getScheduler() != null)
            server.getScheduler().cancelTasks(plugin);
        if (server.getServicesManager() != null)
            server.getServicesManager().unregisterAll(plugin);
        if (server.getMessenger() != null) {
            server.getMessenger().unregisterIncomingPluginChannel(plugin);
            server.getMessenger().unregisterOutgoingPluginChannel(plugin);
        }
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void clearPlugins() {
        synchronized (this) {
            disablePlugins();
            plugins.clear();
            lookupNames.clear();
            permissions.clear();
        }
        // The file associations are kept, so the registered loaders still serve later loads;
        // Bukkit's clearPlugins clears them as well.
        HandlerList.unregisterAll();
    }

    /** Calls the event's handlers, lowest priority first; what a handler throws is logged and the others still run. */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread())
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        // Synchronous events are dispatched here without taking this manager's lock, and an
        // asynchronous call is not checked for a thread holding it; Bukkit does both.
        final RegisteredListener[] listeners = event.getHandlers().getRegisteredListeners();
        for (RegisteredListener registration : listeners) {
            if (!registration.getPlugin().isEnabled())
                continue;
            try {
                registration.callEvent(event);
            } catch (Throwable t) {
                final Throwable cause = t.getCause() != null ? t.getCause() : t;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled())
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        for (Map.Entry<Class<? extends Event>, Set<RegisteredListener>> entry
                : loaderOf(plugin).createRegisteredListeners(listener, plugin).entrySet())
            for (RegisteredListener registration : entry.getValue())
                getEventListeners(getRegistrationClass(entry.getKey())).register(registration);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled())
            throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        getEventListeners(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    private HandlerList getEventListeners(Class<? extends Event> type) {
        try {
            final Method method = getRegistrationClass(type).getDeclaredMethod("getHandlerList");
            method.setAccessible(true);
            return (HandlerList) method.invoke(null);
        } catch (Exception e) {
            throw new IllegalPluginAccessException(e.toString());
        }
    }

    /** The class that declares the static getHandlerList(): the event class or the nearest superclass with one. */
    @SuppressWarnings("unchecked")
    private Class<? extends Event> getRegistrationClass(Class<? extends Event> clazz) {
        try {
            clazz.getDeclaredMethod("getHandlerList");
            return clazz;
        } catch (NoSuchMethodException e) {
            final Class<?> parent = clazz.getSuperclass();
            if (parent != null && !parent.equals(Event.class) && Event.class.isAssignableFrom(parent))
                return getRegistrationClass((Class<? extends Event>) parent);
            throw new IllegalPluginAccessException("Unable to find handler list for event " + clazz.getName()
                    + ". Static getHandlerList method required!");
        }
    }

    @Override
    public synchronized Permission getPermission(String name) {
        return permissions.get(name.toLowerCase());
    }

    @Override
    public synchronized void addPermission(Permission perm) {
        final String name = perm.getName().toLowerCase();
        if (permissions.containsKey(name))
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
        permissions.put(name, perm);
    }

    @Override
    public synchronized void removePermission(String name) {
        permissions.remove(name.toLowerCase());
    }

    @Override
    public synchronized Set<Permission> getDefaultPermissions(boolean op) {
        final Set<Permission> result = new LinkedHashSet<>();
        for (Permission p : permissions.values())
            if (p.getDefault().getValue(op))
                result.add(p);
        return result;
    }

    @Override
    public synchronized Set<Permission> getPermissions() {
        return new LinkedHashSet<>(permissions.values());
    }

    /** True when the permission's default (plugin.yml, else OP) grants it to an op or non-op. */
    public boolean isPermissionDefault(String name, boolean op) {
        final Permission p = getPermission(name);
        return (p == null ? Permission.DEFAULT_PERMISSION : p.getDefault()).getValue(op);
    }
}
