package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the library jars that are put into the libraries folder (data/libraries) when the plugin
 * loads. The libraries that the plugin ships with are part of its jar; the folder is for further
 * ones. The classes of the jars are reached through {@link #getClassLoader()}, whose parent is
 * the plugin's class loader.
 */
public class LibraryLoader {

	/**
	 * The newest loader. Each load chains a new one onto it, so the jars of earlier loads stay
	 * reachable through its parents.
	 */
	private static @Nullable URLClassLoader classLoader;
	private static final List<File> loaded = new ArrayList<>();

	private LibraryLoader(){ }

	/**
	 * Creates the folder if it is missing and loads every jar inside it. Jars that were loaded
	 * before are not loaded again.
	 */
	public static synchronized void loadLibraries(File folder){
		// Nothing is loaded when the folder can't be created.
		if(!folder.exists() && !folder.mkdirs()){
			Logger.warn("Failed to create the folder " + folder.getPath() + " (Possibly permission problems?)", "Libraries");
			return;
		}

		final File[] jars = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));

		// listFiles gives null when the folder can't be listed.
		if(jars == null)
			return;

		// Sorted by path, so the jars get the same order in the class loader on every start.
		Arrays.sort(jars);

		final List<URL> urls = new ArrayList<>();
		final List<File> files = new ArrayList<>();

		for(File jar : jars){
			// Compared by File path, so a jar replaced under the same name is not loaded again.
			if(loaded.contains(jar))
				continue;

			try{
				urls.add(jar.toURI().toURL());
				files.add(jar);
			}catch(MalformedURLException e){
				Logger.error("Failed to load the library " + jar.getName() + ": " + e.getMessage(), "Libraries");
			}
		}

		if(urls.isEmpty())
			return;

		final ClassLoader parent = classLoader != null ? classLoader : MBedwars.instance.getPluginClassLoader();

		classLoader = new URLClassLoader(urls.toArray(new URL[0]), parent);
		// Only the jars that got a URL are recorded; one that failed is tried again on the next
		// call.
		loaded.addAll(files);

		Logger.info("Loaded " + files.size() + " librar" + (files.size() == 1 ? "y" : "ies") + " from " + folder.getName(), "Libraries");
	}

	/**
	 * The class loader of the loaded libraries; the plugin's class loader if none was loaded.
	 */
	public static ClassLoader getClassLoader(){
		return classLoader != null ? classLoader : MBedwars.instance.getPluginClassLoader();
	}
}
