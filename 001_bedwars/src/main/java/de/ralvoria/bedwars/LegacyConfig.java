package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

/**
 * The config file of older versions (config.cm2), which is converted once it is found.
 */
@Deprecated
public class LegacyConfig {

	private LegacyConfig(){ }

	/**
	 * The version that wrote the legacy config (its "version" description), or null when there is
	 * no legacy config or it names no version.
	 */
	public static @Nullable String readVersion(){
		final ConfigManager manager = new ConfigManager(DataFiles.legacyConfig, false);

		if(!manager.exists())
			return null;

		manager.load();

		return manager.getDescription("version");
	}
}
