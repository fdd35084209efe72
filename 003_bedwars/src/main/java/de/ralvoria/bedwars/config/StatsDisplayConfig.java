/*
 * Reads the stats display lines from a plain line file into statsLines. When the file is missing,
 * a default file with a placeholder comment and five lines is written first. Lines whose first
 * non-blank character is # are treated as comments.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.BedwarsUtil;

import java.util.ArrayList;
import java.util.List;

public class StatsDisplayConfig {
	
	private static ConfigFile file = new ConfigFile(BedwarsUtil.rankingLinesFile);
	public static List<String> statsLines = new ArrayList<String>();
	
	public static void load(){
		if(!file.exists())
			save();
		
		file.load();
		
		statsLines.clear();
		
		for(String line : file.values()){
			// Spaces and tabs are removed only for this test, so indented comments are skipped too
			// while kept lines keep their spacing.
			if(line.replace(" ", "").replace("\t", "").startsWith("#"))
				continue;
			
			statsLines.add(MessageBuilder.fromString(line).done(null));
		}
	}
	
	private static void save(){
		file.clear();
		file.add("# Placeholders: {player}, {rank}, {kd}, {wl}, {wins}, {loses}, {kills}, {deaths}, {bedsdestroyed}, {roundsplayed}, {playtime}, {finalkills}");
		file.add("&2&l{rank}");
		file.add("&6&n{player}");
		// Not a comment, so it loads as an empty display line.
		file.add("");
		file.add("&3%Stat_Default_WL%: &b{wl}");
		file.add("&3%Stat_Default_KD%: &b{kd}");
		file.save();
	}
}
