/*
 * Reads legacy Java-serialized hologram data from two files in the plugin's data folder and hands
 * it back once. Each loader returns null when its file is absent or reading throws. After a
 * successful read it deletes the file, so a later call returns null.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.game.IEntity;
import de.ralvoria.bedwars.game.location.XYZW;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Deprecated
public class HologramStorage {

	@SuppressWarnings("unchecked")
	public static @Nullable List<IEntity> loadEntities(){
		final File file = getHolographicsFile();

		if(!file.exists())
			return null;

		try{
			// load the values from the .cfg file
			final ObjectInputStream oin = new ObjectInputStream(new FileInputStream(file));
			final Map<String, List<IEntity>> holos = (Map<String, List<IEntity>>) oin.readObject();

			oin.close();
			// Deleting only after the object was read and closed means a failed read leaves the
			// file on disk.
			file.delete();

			// convert
			final List<IEntity> result = new ArrayList<>();

			holos.values().forEach(result::addAll);

			return result;
		}catch(Exception e){
			e.printStackTrace();

			return null;
		}
	}

	public static @Nullable List<XYZW> loadHolograms() {
		final File file = getHologramsFile();

		if(!file.exists())
			return null;

		try {
			// load the values from the .cfg file
			final ObjectInputStream oin = new ObjectInputStream(new FileInputStream(file));
			final List<XYZW> holos;

			holos = (List<XYZW>) oin.readObject();

			oin.close();
			file.delete();

			return holos;
		}catch(Exception e) {
			e.printStackTrace();

			return null;
		}
	}

	private static File getHolographicsFile(){
		return new File(BedwarsAPI.getPlugin().getDataFolder(), "data/holographics.cfg");
	}

	private static File getHologramsFile(){
		return new File(BedwarsAPI.getPlugin().getDataFolder(), "data/holograms.cfg");
	}
}
