package de.ralvoria.bedwars.api.configuration;

import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * Reads and changes the values of the main configuration by their names.
 */
public interface ConfigurationAPI {
	
	/**
	 * Looks the implementation up through the API layer on each call.
	 */
	static ConfigurationAPI get(){
		return BedwarsAPILayer.INSTANCE.getConfigurationAPI();
	}
	
	Collection<String> getAllNames();
	
	/**
	 * The comment lines above the value in the file, if any.
	 */
	@Nullable List<String> getDescription(String name);
	
	/**
	 * Values are looked up by the names from getAllNames.
	 */
	Object getValue(String name);
	
	void setValue(String name, Object value);
	
	/**
	 * The type of the value stored under the given name.
	 */
	Class<?> getValueType(String name);
	
	/**
	 * Writes the file with the current values; only on the server's main thread.
	 */
	void saveNow(ConfigFile file);
}
