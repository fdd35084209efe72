// Stand-in for the Bukkit API (no registry here serves it): the class loader of one plug-in jar; it also
// finds the classes of the other loaded plug-ins.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.PluginDescriptionFile;

final class PluginClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final JavaPluginLoader loader;
    final PluginDescriptionFile description;
    final File dataFolder;
    final File file;
    final JavaPlugin plugin;
    private JavaPlugin pluginInit;

    PluginClassLoader(JavaPluginLoader loader, ClassLoader parent, PluginDescriptionFile description, File dataFolder, File file)
            throws IOException, InvalidPluginException {
        super(new URL[] { file.toURI().toURL() }, parent);
        this.loader = loader;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        try {
            final Class<?> jarClass;
            try {
                jarClass = Class.forName(description.getMain(), true, this);
            } catch (ClassNotFoundException e) {
                throw new InvalidPluginException("Cannot find main class `" + description.getMain() + "'", e);
            }
            final Class<? extends JavaPlugin> pluginClass;
            try {
                pluginClass = jarClass.asSubclass(JavaPlugin.class);
            } catch (ClassCastException e) {
                throw new InvalidPluginException("main class `" + description.getMain() + "' does not extend JavaPlugin", e);
            }
            final java.lang.reflect.Constructor<? extends JavaPlugin> constructor = pluginClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            try {
                plugin = constructor.newInstance();
            } catch (java.lang.reflect.InvocationTargetException e) {
                // what the constructor threw, e.g. that the class belongs to a plug-in already loaded
                if (e.getCause() instanceof RuntimeException)
                    throw (RuntimeException) e.getCause();
                throw e;
            }
            if (pluginInit == null)
                initialize(plugin);
        } catch (InvalidPluginException e) {
            throw e;
        } catch (ReflectiveOperationException e) {
            throw new InvalidPluginException("Abnormal plugin type", e);
        }
    }

    /** The jar's own resources come before those of the parent loader. */
    @Override
    public URL getResource(String name) {
        final URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return findClass(name, true);
    }

    /** The classes of the other plug-ins come first (as their own loaders defined them), then those of this jar. */
    Class<?> findClass(String name, boolean global) throws ClassNotFoundException {
        final Class<?> loaded = findLoadedClass(name);
        if (loaded != null)
            return loaded;
        if (global) {
            final Class<?> other = loader.getClassByName(name, this);
            if (other != null)
                return other;
        }
        final Class<?> own = super.findClass(name);
        loader.setClass(name, own);
        return own;
    }

    /** Called from JavaPlugin's constructor: gives the plug-in its description, folder and file. */
    synchronized void initialize(JavaPlugin javaPlugin) {
        // Unlike Bukkit, which first checks that the plug-in's class was loaded by this loader,
        // this stub only checks that no plug-in was initialized yet.
        if (pluginInit != null)
            throw new IllegalArgumentException("Plugin already initialized!");
        pluginInit = javaPlugin;
        javaPlugin.init(loader, loader.server, description, dataFolder, file, this);
    }
}
