// Stand-in for the Bukkit API (no registry here serves it): loads jar plug-ins (plugin.yml, main class in
// its own class loader) and turns @EventHandler methods into registered listeners.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.UnknownDependencyException;

public final class JavaPluginLoader implements PluginLoader {

    final Server server;
    private final Pattern[] fileFilters = new Pattern[] { Pattern.compile("\\.jar$") };
    private final CopyOnWriteArrayList<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    /** The classes that the enabled plug-ins' loaders defined, by name: each plug-in finds them there first. */
    private final Map<String, Class<?>> classes = new ConcurrentHashMap<>();

    public JavaPluginLoader(Server instance) {
        this.server = instance;
    }

    @Override
    public Plugin loadPlugin(File file) throws InvalidPluginException {
        if (!file.exists())
            throw new InvalidPluginException(new java.io.FileNotFoundException(file.getPath() + " does not exist"));
        final PluginDescriptionFile description;
        try {
            description = getPluginDescription(file);
        } catch (InvalidDescriptionException e) {
            throw new InvalidPluginException(e);
        }
        final File dataFolder = new File(file.getParentFile(), description.getName());
        if (dataFolder.exists() && !dataFolder.isDirectory())
            throw new InvalidPluginException("Projected datafolder: `" + dataFolder + "' for " + description.getFullName() + " (" + file + ") exists and is not a directory");
        final Set<String> missing = new LinkedHashSet<>();
        for (String depend : description.getDepend())
            if (server.getPluginManager().getPlugin(depend) == null)
                missing.add(depend);
        if (!missing.isEmpty())
            throw new UnknownDependencyException("Unknown/missing dependency plugins: " + missing + ". Please download and install these plugins to run '" + description.getName() + "'.");
        final PluginClassLoader loader;
        try {
            loader = new PluginClassLoader(this, getClass().getClassLoader(), description, dataFolder, file);
        } catch (InvalidPluginException e) {
            throw e;
        } catch (Throwable t) {
            throw new InvalidPluginException(t);
        }
        loaders.add(loader);
        return loader.plugin;
    }

    @Override
    public PluginDescriptionFile getPluginDescription(File file) throws InvalidDescriptionException {
        try (JarFile jar = new JarFile(file)) {
            final JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null)
                throw new InvalidDescriptionException(new java.io.FileNotFoundException("Jar does not contain plugin.yml"), "Jar does not contain plugin.yml");
            try (InputStream stream = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(stream);
            }
        } catch (IOException | RuntimeException e) {
            throw new InvalidDescriptionException(e, "Could not read plugin.yml of " + file);
        }
    }

    @Override
    public Pattern[] getPluginFileFilters() {
        return fileFilters.clone();
    }

    /** A class of any loaded plug-in, for a plug-in that uses another's classes. */
    Class<?> getClassByName(String name, PluginClassLoader requester) {
        final Class<?> known = classes.get(name);
        if (known != null)
            return known;
        for (PluginClassLoader loader : loaders) {
            if (loader == requester)
                continue;
            try {
                final Class<?> c = loader.findClass(name, false);
                if (c != null)
                    return c;
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

    void setClass(String name, Class<?> c) {
        classes.putIfAbsent(name, c);
    }

    @Override
    public Map<Class<? extends Event>, Set<RegisteredListener>> createRegisteredListeners(Listener listener, Plugin plugin) {
        final Map<Class<? extends Event>, Set<RegisteredListener>> result = new HashMap<>();
        final Set<Method> methods = new HashSet<>();
        try {
            for (Method m : listener.getClass().getMethods())
                methods.add(m);
            for (Method m : listener.getClass().getDeclaredMethods())
                methods.add(m);
        } catch (NoClassDefFoundError e) {
            plugin.getLogger().severe("Plugin " + plugin.getDescription().getFullName() + " has failed to register events for "
                    + listener.getClass() + " because " + e.getMessage() + " does not exist.");
            return result;
        }
        for (Method method : methods) {
            final EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic())
                continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            final Class<? extends Event> eventClass = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            final EventExecutor executor = (l, event) -> {
                if (!eventClass.isAssignableFrom(event.getClass()))
                    return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            // Only plain RegisteredListeners are made here. Bukkit makes a TimedRegisteredListener
            // when the plugin manager's timings are on, and it warns about handlers for deprecated
            // event classes; neither happens in this stub.
            result.computeIfAbsent(eventClass, k -> new HashSet<>())
                    .add(new RegisteredListener(listener, executor, eh.priority(), plugin, eh.ignoreCancelled()));
        }
        return result;
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin))
            throw new IllegalArgumentException("Plugin is not associated with this PluginLoader");
        if (plugin.isEnabled())
            return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        final JavaPlugin jPlugin = (JavaPlugin) plugin;
        // a plug-in disabled before gets its class loader back, as the server does
        final PluginClassLoader pluginLoader = (PluginClassLoader) jPlugin.getClassLoader();
        if (!loaders.contains(pluginLoader)) {
            loaders.add(pluginLoader);
            server.getLogger().log(Level.WARNING, "Enabled plugin with unregistered PluginClassLoader " + plugin.getDescription().getFullName());
        }
        try {
            jPlugin.setEnabled(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
        server.getPluginManager().callEvent(new PluginEnableEvent(plugin));
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin))
            throw new IllegalArgumentException("Plugin is not associated with this PluginLoader");
        if (!plugin.isEnabled())
            return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        server.getPluginManager().callEvent(new PluginDisableEvent(plugin));
        final JavaPlugin jPlugin = (JavaPlugin) plugin;
        try {
            jPlugin.setEnabled(false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
        final ClassLoader cl = jPlugin.getClassLoader();
        if (cl instanceof PluginClassLoader) {
            // Bukkit also closes the PluginClassLoader at this point; this stub leaves it open and
            // only drops it from the loader list and removes its classes from the shared map.
            loaders.remove(cl);
            classes.values().removeIf(c -> c.getClassLoader() == cl);
        }
    }
}
