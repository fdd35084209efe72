// Stand-in for the Bukkit API (no registry here serves it): the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.PluginLogger;

public abstract class JavaPlugin extends org.bukkit.plugin.PluginBase {

    private PluginLoader loader;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private ClassLoader classLoader;
    private boolean enabled;
    private FileConfiguration newConfig;
    private File configFile;
    private Logger logger;

    /** The constructor a plug-in's main class uses: the plug-in's class loader gives it its description and files. */
    public JavaPlugin() {
        final ClassLoader cl = getClass().getClassLoader();
        // A class loader that is not a PluginClassLoader leaves every field unset here, while
        // Bukkit's no-argument constructor throws IllegalStateException in that case.
        if (cl instanceof PluginClassLoader)
            ((PluginClassLoader) cl).initialize(this);
    }

    /** A plug-in built outside a jar (tests, stand-ins): its description and data folder as given. */
    protected JavaPlugin(PluginDescriptionFile description, File dataFolder) {
        init(null, Bukkit.getServer(), description, dataFolder, null, getClass().getClassLoader());
    }

    protected JavaPlugin(JavaPluginLoader loader, PluginDescriptionFile description, File dataFolder, File file) {
        // Bukkit's version of this constructor throws IllegalStateException when the class was
        // loaded by a PluginClassLoader; no such check is made here.
        init(loader, loader.server, description, dataFolder, file, getClass().getClassLoader());
    }

    final void init(PluginLoader loader, Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader classLoader) {
        this.loader = loader;
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.classLoader = classLoader;
        this.configFile = dataFolder == null ? null : new File(dataFolder, "config.yml");
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public PluginLoader getPluginLoader() {
        return loader;
    }

    @Override
    public Server getServer() {
        // This falls back to Bukkit.getServer() when no server was set, while Bukkit returns the
        // field as it is.
        return server != null ? server : Bukkit.getServer();
    }

    protected File getFile() {
        return file;
    }

    protected final ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Runs onEnable or onDisable when the state changes (the plugin loader calls it). */
    protected final void setEnabled(boolean enabled) {
        if (this.enabled == enabled)
            return;
        this.enabled = enabled;
        if (enabled)
            onEnable();
        else
            onDisable();
    }

    @Override
    public Logger getLogger() {
        if (logger == null)
            logger = new PluginLogger(this);
        return logger;
    }

    /** config.yml of the data folder, with the jar's config.yml as its defaults. */
    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null)
            reloadConfig();
        return newConfig;
    }

    @Override
    public void reloadConfig() {
        newConfig = configFile == null ? new YamlConfiguration() : YamlConfiguration.loadConfiguration(configFile);
        final InputStream defConfigStream = getResource("config.yml");
        if (defConfigStream == null)
            return;
        newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defConfigStream, StandardCharsets.UTF_8)));
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (configFile != null && !configFile.exists())
            saveResource("config.yml", false);
    }

    /** Copies a resource of the jar into the data folder (same relative path). */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty())
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        final InputStream in = getResource(resourcePath);
        if (in == null)
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        final File outFile = new File(dataFolder, resourcePath);
        outFile.getParentFile().mkdirs();
        try (InputStream input = in) {
            if (outFile.exists() && !replace) {
                getLogger().log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
                return;
            }
            try (OutputStream out = new FileOutputStream(outFile)) {
                input.transferTo(out);
            }
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    /** A resource of the plug-in's jar (or class path), or null. */
    @Override
    public InputStream getResource(String filename) {
        if (filename == null)
            throw new IllegalArgumentException("Filename cannot be null");
        try {
            final URL url = classLoader == null ? null : classLoader.getResource(filename);
            if (url == null)
                return null;
            final URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    protected final Reader getTextResource(String file) {
        final InputStream in = getResource(file);
        return in == null ? null : new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    /** The command of that name from this plug-in's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        final String alias = name.toLowerCase();
        PluginCommand command = getServer().getPluginCommand(alias);
        if (command == null || command.getPlugin() != this)
            command = getServer().getPluginCommand(description.getName().toLowerCase() + ":" + alias);
        if (command != null && command.getPlugin() == this)
            return command;
        return null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return description.getFullName();
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        final JavaPlugin plugin = getProvidingPlugin(clazz);
        if (!clazz.isAssignableFrom(plugin.getClass()))
            throw new IllegalArgumentException(clazz + " is not " + plugin.getClass());
        return clazz.cast(plugin);
    }

    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        final ClassLoader cl = clazz.getClassLoader();
        if (!(cl instanceof PluginClassLoader))
            throw new IllegalArgumentException(clazz + " is not provided by " + PluginClassLoader.class);
        // The loader's plugin field is returned here even when it is null; Bukkit throws
        // IllegalStateException then, as for a class asked about from its plug-in's static
        // initializer.
        return ((PluginClassLoader) cl).plugin;
    }

}
