/*
 * Converts an old line-based arena file into an ArenaConfig and then deletes that file. Lines
 * before the marker line go into the upper list and lines after it go into the lower list.
 * Eachteam and title lines are pulled out as single values, and any other line starting with "# "
 * is dropped.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class LegacyArenaReader {

	@Nullable
	public static ArenaConfig loadArena(File file){
		final LegacyConfigFile config = new LegacyConfigFile(file);

		if(!config.exists())
			return null;

		// An unreadable file is kept, and null is returned as for a missing one.
		if(!config.load())
			return null;

		List<String> valuesToSave = new ArrayList<>();
		List<String> valuesToSaveUnder = new ArrayList<>();
		String eachTeam = null, title = "";

		boolean saveUp = true;

		for(String str: config.values()){
			if(str.equals("# These lines will be under of the lines of eachteam"))
				saveUp = false;

			if(str.startsWith("# "))
				continue;

			if(str.startsWith("eachteam:") || str.startsWith("title:")){
				String[] values = str.split(":");

				String key = values[0];
				String value = "";

				// Re-joins everything after the first colon, so "title: a:b" gives " a:b" before
				// the leading spaces are stripped to "a:b".
				for(int i = 1; i < values.length; i++){
					if(i > 1)
						value += ":";

					value += values[i];
				}

				while(value.startsWith(" "))
					value = value.substring(1);

				// A blank eachteam value leaves eachTeam null.
				if(key.equals("eachteam") && !value.trim().isEmpty())
					eachTeam = value;
				else if(key.equals("title"))
					title = value;
			}else{
				if(str.isEmpty())
					str = " ";

				if(!saveUp)
					valuesToSaveUnder.add(str);
				else
					valuesToSave.add(str);
			}
		}

		// convert
		final ArenaConfig resConfig = new ArenaConfig(title, valuesToSave, eachTeam, valuesToSaveUnder, null, null);

		// delete old file
		file.delete();

		return resConfig;
	}

}
