/*
 * Keeps a folder of module jars with a ModuleStore index in info.json, and turns those jars into
 * loaded classes. The usual order is as follows. run loads the index and drops entries whose jar
 * is gone or whose CRC32 no longer matches. installModule writes new jars and records them.
 * enableModules loads classes for hooks and bundled database drivers. save writes the index back.
 * Jar files are named by id and name only, so installing another version of a module overwrites
 * the old jar.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerDataStore {

    /**
     * When true, removeObsoleteModules keeps entries even if their checksum differs, and each
     * constructor call logs a warning.
     */
    public static boolean debugEnabled = false;

    private final File folder;
    private final ModuleStore store;

    public PlayerDataStore() {
        this(BedwarsGlobals.modulesCacheFolder);
    }

    public PlayerDataStore(File folder) {
        this.folder = folder;
        store = new ModuleStore(new File(folder, "info.json"));

        if (debugEnabled)
            ConsoleLogger.warn("Send this to the dev: Debugging 0 is still enabled!");
    }

    public void run() {
        try {
            store.load();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // drop all modules whose files are missing or have changed
        removeObsoleteModules();
    }

    /**
     * Runs unloadClosedLoaders once after delayMs on the Timer's own thread, not on the server
     * thread.
     */
    public void scheduleUnload(long delayMs) {
        new Timer(false).schedule(new TimerTask() {
            @Override
            public void run() {
                unloadClosedLoaders();
            }
        }, delayMs);
    }

    /**
     * Closes the class loader of every driver marked as loaded. Each driver class must come from a
     * URLClassLoader, because otherwise the cast throws out of the loop. An IOException on one
     * driver is printed and the other drivers still close.
     */
    public void unloadClosedLoaders() {
        // Close the class loaders of all loaded drivers
        for (DatabaseDriver driver : DatabaseDriver.values())
            if (driver.isLoaded()) {
                try {
                    ((URLClassLoader) driver.getDriverClass().getClassLoader()).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
    }

    public void removeObsoleteModules() {
        try {
            Iterator<ModuleEntry> iterator = store.getAll().iterator();
            while (iterator.hasNext()) {
                ModuleEntry module = iterator.next();
                File file = moduleFile(module);

                if (!file.exists()) {
                    iterator.remove();
                    continue;
                }

                // Reads the whole jar into memory to compute its CRC32 and compare it with the
                // checksum stored at install time.
                long checksum = BitPacking.crc32(Files.readAllBytes(file.toPath()));

                if (debugEnabled || checksum == module.checksum)
                    continue;

                ConsoleLogger.info("Marked module \"" + module.name + "\" as obsolete as its checksum has changed");
                iterator.remove();
            }

            // Delete leftover temporary module files
            for (File file : folder.listFiles((dir, name) -> name.endsWith(".tmp.jar")))
                if (file.isFile())
                    file.delete();

        } catch (Exception e) {
            // Any error stops the scan, so later entries stay unchecked and temp jars stay on
            // disk.
            e.printStackTrace();
        }
    }

    public boolean isInstalled(short id, int version, long checksum) {
        for (ModuleEntry info : store.getAll())
            if (info.id == id && info.version == version && info.checksum == checksum)
                return true;
        return false;
    }

    public void installModule(ModuleEntry entry, byte[] byteCode) {
        // Installed means an entry with the same id, version and checksum; a match on id alone is
        // not enough.
        if (isInstalled(entry.id, entry.version, entry.checksum))
            return;

        try {
            Files.write(
                    moduleFile(entry).toPath(),
                    byteCode,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.CREATE);

            // The entry is recorded only after the jar is written, so a failed write leaves the
            // index unchanged.
            store.add(entry);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Class<?> loadModuleClass(ModuleEntry entry, String className, String[] fallbackClassNames) throws Exception {
        ConsoleLogger.info("Loading module \"" + entry.name + "\"");
        return ReflectionUtil.loadClass(moduleFile(entry), className, fallbackClassNames, BedwarsGlobals.modulesCacheFolder);
    }

    /**
     * Returns false for null or when no installed module has the driver's code, and true when the
     * driver was already loaded or now is. Errors from loading the class propagate to the caller.
     */
    public boolean loadModule(DatabaseDriver databaseDriver) throws Exception {
        if (databaseDriver == null)
            return false;

        if (databaseDriver.isLoaded())
            return true;

        ModuleEntry entry = findModule(databaseDriver.getCode());
        if (entry == null)
            return false;

        databaseDriver.setDriverClass(loadModuleClass(entry, databaseDriver.getClassName(), databaseDriver.getFallbackClassNames()));
        databaseDriver.setLoaded(true);
        return true;
    }

    private File moduleFile(ModuleEntry module) {
        // Example: id 3 and name "My Driver" give 3.my_driver.jar.
        return new File(folder, module.id + "." + module.name.toLowerCase().replace(" ", "_") + ".jar");
    }

    /**
     * Returns the first entry with this id, ignoring version, or null when none is installed.
     */
    public @Nullable ModuleEntry findModule(short id) {
        for (ModuleEntry module : store.getAll())
            if (module.id == id)
                return module;
        return null;
    }

    /**
     * Hooks go first, and each is activated only if its module loaded. Then every bundled driver
     * that is still not loaded, including by a hook, is loaded. Throwables are caught per item, so
     * one broken module does not stop the rest.
     */
    public void enableModules() {
        for (Module module : BedwarsGlobals.hookManager.getHooks().values()) {
            try {
                if (loadModule(module.getModuleId()))
                    module.activate();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        for (DatabaseDriver databaseDriver : DatabaseDriver.values()) {
            if (!databaseDriver.isBundled() || databaseDriver.isLoaded())
                continue;

            try {
                loadModule(databaseDriver);

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public void save() {
        try {
            store.save();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public File getFolder() {
        return folder;
    }

}
