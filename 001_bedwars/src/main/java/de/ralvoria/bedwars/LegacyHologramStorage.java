/*
 * Reads two Java-serialized legacy data files from the plugin's data folder and returns their
 * contents once, deleting each file after a successful read. If the file is missing, or if
 * anything throws while reading, the method returns null after printing the stack trace. A failed
 * read leaves the file in place.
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
public class LegacyHologramStorage {

	/**
	 * Reads the legacy serialized holographics, deletes the file and
	 * returns all entities of the stored lists as one flat list.
	 */
	@Nullable
	public static List<IEntity> loadLegacyHolographics(){
		File file = holographicsFile();

		if(!file.exists())
			return null;

		try{
			ObjectInputStream stream = new ObjectInputStream(new FileInputStream(file));
			// The map's keys are dropped; only the value lists are kept, merged into one list in
			// the map's iteration order.
			Map<IEntity, List<IEntity>> map = (Map<IEntity, List<IEntity>>) stream.readObject();

			stream.close();
			file.delete();

			final List<IEntity> holograms = new ArrayList<>();

			for(List<IEntity> list:map.values())
				holograms.addAll(list);

			return holograms;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	@Nullable
	public static List<XYZW> loadLegacyHolograms() {
		File file = hologramsFile();

		if(!file.exists())
			return null;

		try{
			ObjectInputStream stream = new ObjectInputStream(new FileInputStream(file));
			// The list is returned as read, and the file is deleted only after the whole object
			// has been read and the stream closed.
			List<XYZW> list = (List<XYZW>) stream.readObject();

			stream.close();
			file.delete();

			return list;
		}catch(Exception e){
            e.printStackTrace();
            return null;
        }
	}

	private static File holographicsFile(){
		return new File(BedwarsAPI.getPlugin().getDataFolder(), "data/holographics.cfg");
	}

	private static File hologramsFile(){
		return new File(BedwarsAPI.getPlugin().getDataFolder(), "data/holograms.cfg");
	}
}
