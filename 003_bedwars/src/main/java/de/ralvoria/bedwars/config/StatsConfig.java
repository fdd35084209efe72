/*
 * Keeps the lines of a stats hologram in two parallel lists read from a text file: displayLines
 * holds each line passed through MessageBuilder, and rawLines holds it as written. load writes a
 * default file first if none exists, then skips lines starting with "# " and fills both lists in
 * the same order.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.BedwarsUtil;

import java.util.ArrayList;
import java.util.List;

public class StatsConfig {

	private static ConfigFile file = new ConfigFile(BedwarsUtil.statsHologramLinesFile);

	public static List<String> displayLines = new ArrayList<>();
	public static List<String> rawLines = new ArrayList<>();

	public static void load(){
		if(!file.exists())
			save();

		file.load();

		displayLines.clear();
		rawLines.clear();

		for(String line:file.values()){
			if(line.startsWith("# "))
				continue;

			// An empty line becomes a single space in displayLines but stays empty in rawLines, so
			// both lists keep the same length and index order.
			displayLines.add((!line.equals("")) ? (MessageBuilder.fromString(line).done(null)):(" "));
			rawLines.add(line);
		}
	}

	private static void save(){
		file.clear();

		// The "# " prefix marks these lines as comments for load; a line such as "#note", without
		// the space, would be read as content.
		file.add("# Wiki Page: http://docs.example/index.php/Config_shop");
		file.add("# #### IMPORTANT #### #");
		file.add("# Names surrounded with % will be taken from the messages file.");
		file.add("# Make sure when creating something new to remove the %!");
		file.add("# ################### #");
		file.add("# Variables: {player}, {rank}, {kd}, {wl}, {wins}, {loses}, {kills}, {deaths}, {bedsdestroyed}, {roundsplayed}, {playtime}, {uuid}, {world}, {finalkills}");
		// From here on the lines are default content, using & colour codes and %...% message names
		// as the header describes.
		file.add("&3&lBedwars &b&lStats");
		file.add("");
		file.add("&6%Stat_Default_Rank%: &e{rank}");
		file.add("&6%Stat_Default_Won%: &e{wins}");
		file.add("&6%Stat_Default_Lost%: &e{loses}");
		file.add("&6%Stat_Default_WL%: &e{wl}");
		file.add("&6%Stat_Default_Kills%: &e{kills}");
		file.add("&6%Stat_Default_Deaths%: &e{deaths}");
		file.add("&6%Stat_Default_KD%: &e{kd}");
		file.add("&6%Stat_Default_BedsDestroyed%: &e{bedsdestroyed}");
		file.add("&6%Stat_Default_PlayTime%: &e{playtime}");
		file.save();
	}
}
