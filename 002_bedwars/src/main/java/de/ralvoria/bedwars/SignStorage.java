/*
 * Reads legacy sign data from two files in the plugin's data folder for a one-time import. Plain
 * signs come from a Java-serialized map of location to string. Stats signs come from a config tree
 * with one child per sign, holding a place and a position. Each file is deleted once fully read,
 * and a missing file or any exception gives null.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.game.location.XYZW;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class SignStorage {

	public static @Nullable Map<XYZW, String> loadSigns() {
		final File file = getSignsFile();

		if (!file.exists())
			return null;

		try {
			// load the values from the .cfg file
			final ObjectInputStream oin = new ObjectInputStream(new FileInputStream(file));
			final Map<XYZW, String> holos;

			holos = (Map<XYZW, String>) oin.readObject();

			oin.close();
			file.delete();

			return holos;
		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}
	}

	public static @Nullable Map<XYZW, Integer> loadStatsSigns() {
		try {
			final ConfigManager man = new ConfigManager(getStatsSignsFile(), false);

			if (!man.exists())
				return null;

			final Map<XYZW, Integer> signs = new HashMap<>();

			man.load();

			// read
			for (Tree tree : man.getRootTree().getTreeChilds()) {
				// Each child is read for the keys place, w, x, y and z.
				final Config configPlace = tree.getConfigChild("place");
				final Config configWorld = tree.getConfigChild("w");
				final Config configX = tree.getConfigChild("x");
				final Config configY = tree.getConfigChild("y");
				final Config configZ = tree.getConfigChild("z");

				// Coordinates parse as doubles and the place as an int, e.g. place "3" with x
				// "10.5" maps the sign at x 10.5 to place 3. A value that fails to parse throws,
				// and the whole load returns null.
				signs.put(new XYZW(configWorld.getValue(), Double.parseDouble(configX.getValue()), Double.parseDouble(configY.getValue()), Double.parseDouble(configZ.getValue())), Integer.parseInt(configPlace.getValue()));
			}

			// The file is deleted only after every child has been parsed, so a failed load keeps
			// it.
			getStatsSignsFile().delete();

			return signs;
		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}
	}

	private static File getSignsFile(){
		return new File(BedwarsAPI.getPlugin().getDataFolder(), "data/signs.cfg");
	}

	private static File getStatsSignsFile() {
		return new File(BedwarsAPI.getPlugin().getDataFolder(), "data/stats-sign.cfg");
	}
}
