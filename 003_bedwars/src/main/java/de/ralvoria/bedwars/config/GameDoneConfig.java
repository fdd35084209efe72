/*
 * Reads and writes the game-done location as one comma-separated line under the key
 * gamedonelocation, in the order world, x, y, z, yaw, pitch. load parses the line into
 * BedwarsUtil.gameDoneLocation and keeps the world name separately. save rebuilds the line from
 * that same holder.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.util.BedwarsUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class GameDoneConfig {

	public static ConfigManager configManager = new ConfigManager(BedwarsUtil.dataCfgFile);

	public static void load(){
		configManager.load();

		// The location is reset first, so a missing or malformed entry leaves nothing from an
		// earlier load.
		BedwarsUtil.gameDoneLocation.setLocation(null);

		String cfgLine = configManager.getConfigString("gamedonelocation");

		if(cfgLine != null){
			final String[] args = cfgLine.split("\\,");

			// Example: "world,10.5,64.0,-3.0,90.0,0.0" splits into six parts; fewer parts are
			// logged and ignored, and extra parts are not read.
			if(args.length >= 6){
				final String worldName = args[0];

				final Location loc = new Location(
						Bukkit.getWorld(worldName),
						Double.parseDouble(args[1]),
						Double.parseDouble(args[2]),
						Double.parseDouble(args[3]),
						Float.parseFloat(args[4]),
						Float.parseFloat(args[5]));

				BedwarsUtil.gameDoneLocation.setLocation(loc);
				// The name is stored beside the Location, so it is still known when
				// Bukkit.getWorld gave null.
				BedwarsUtil.gameDoneLocation.setWorldName(worldName);
			}else
				Logger.log("Failed to load gamedonelobby: Too few arguments!!", "Data");
		}

		// Entries are dropped after reading; save clears again and rebuilds every entry from the
		// current fields.
		configManager.clear();
	}

	public static void save(){
		configManager.clear();
		configManager.addComment("Stay carefully here!");
		configManager.addEmptyLine();

		// gamedone location
		{
			final Location loc = BedwarsUtil.gameDoneLocation.getLocation();

			if(loc != null){
				StringBuilder builder = new StringBuilder();

				// world
				builder.append(BedwarsUtil.gameDoneLocation.getWorldName() + ",");

				// x,y,z
				builder.append(loc.getX() + ",");
				builder.append(loc.getY() + ",");
				builder.append(loc.getZ() + ",");

				// yaw,pitch
				builder.append(loc.getYaw() + ",");
				builder.append(loc.getPitch());

				configManager.addConfig("gamedonelocation", builder.toString());
			}
		}

		// save
		configManager.save();
	}
}
