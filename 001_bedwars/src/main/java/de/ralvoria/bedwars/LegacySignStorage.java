/*
 * Migrates legacy sign data. loadLegacySigns reads a Java-serialized map from sign positions to
 * strings, and loadLegacyStatsSigns reads a config file whose child sections each hold a place
 * number and a w, x, y, z position. Each source file is deleted only after it has been read
 * completely. When the file is missing or any step throws, null is returned and the file stays.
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
public class LegacySignStorage{

	@Nullable
	public static Map<XYZW, String> loadLegacySigns(){
		File file = signsFile();

		if(!file.exists())
			return null;

		try{
			ObjectInputStream stream = new ObjectInputStream(new FileInputStream(file));
			Map<XYZW, String> map = (Map<XYZW, String>) stream.readObject();

			stream.close();
			file.delete();

			return map;
        }catch(Exception e){
			e.printStackTrace();
			return null;
        }
    }
	
	@Nullable
	public static Map<XYZW, Integer> loadLegacyStatsSigns(){
		try{
			final ConfigManager manager = new ConfigManager(statsSignFile(), false);

			if(!manager.exists())
				return null;

			final Map<XYZW, Integer> signs = new HashMap<>();

			manager.load();

			// Each child section becomes one entry keyed by its world name and coordinates, with
			// the parsed place as the value. A non-numeric value throws NumberFormatException,
			// which ends the whole load with null.
			for(Tree child:manager.getRootTree().getTreeChilds()){
				final Config configPlace = child.getConfigChild("place");
				final Config configWorld = child.getConfigChild("w");
				final Config configX = child.getConfigChild("x");
				final Config configY = child.getConfigChild("y");
				final Config configZ = child.getConfigChild("z");

				signs.put(new XYZW(
					configWorld.getValue(), Double.parseDouble(configX.getValue()),
					Double.parseDouble(configY.getValue()), Double.parseDouble(configZ.getValue())
				), Integer.parseInt(configPlace.getValue()));
			}

			// delete file after success
			statsSignFile().delete();

			return signs;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	private static File signsFile(){
		return new File(BedwarsAPI.getPlugin().getDataFolder(), "data/signs.cfg");
	}
	
	private static File statsSignFile(){
		return new File(BedwarsAPI.getPlugin().getDataFolder(), "data/stats-sign.cfg");
	}
}
