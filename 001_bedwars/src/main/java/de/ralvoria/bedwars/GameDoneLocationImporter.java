/*
 * Reads the legacy "gamedonelocation" entry into the hub location, saves the hub settings and
 * deletes the legacy file. The entry is "world,x,y,z,yaw,pitch"; for example,
 * "lobby,0.5,64,0.5,90,0" gives a location in world "lobby" facing yaw 90.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * @deprecated Is only needed for backwards compatibility.
 */
@Deprecated
public class GameDoneLocationImporter {

	public static void importGameDoneLocation(){
		final ConfigManager config = new ConfigManager(DataFiles.gameDoneLocationFile, false);

		if(!config.exists())
			return;

		config.load();

		// load
		HubSettings.hubLocation.setLocation(null);

		final String gamedonelocation = config.getConfigString("gamedonelocation");

		if(gamedonelocation != null){
			final String[] split = gamedonelocation.split("\\,");

			// With fewer than six fields the hub location stays cleared, and the settings are
			// still saved and the file deleted.
			if(split.length >= 6){
				final String worldName = split[0];

				final Location loc = new Location(
					Bukkit.getWorld(worldName),
					Double.parseDouble(split[1]),
					Double.parseDouble(split[2]),
					Double.parseDouble(split[3]),
					Float.parseFloat(split[4]),
					Float.parseFloat(split[5])
				);

				HubSettings.hubLocation.setLocation(loc);
				// The world name is stored on its own as well, because Bukkit.getWorld gives null
				// for a world that is not loaded.
				HubSettings.hubLocation.setWorldName(worldName);
			}else
				Logger.error("Failed to load gamedonelobby: Too few arguments!!", "Data");
		}

		// save
		HubSettings.save();
		config.getFile().delete();
	}
}
