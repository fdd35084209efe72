/*
 * Loads the lobby scoreboard layout from a plain line file. The layout is a title, a per-team
 * line, and the rows shown above and below the team lines. The static fields hold built-in
 * defaults, which save writes when the file is missing and load then replaces with the file's
 * contents. A fixed marker comment splits the upper rows from the lower ones, so save must write
 * that exact text between the two groups.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.EntityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;

public class ScoreboardConfig2 {
	
	private static ConfigFile file = new ConfigFile(BedwarsUtil.scoreboardLobbyFile);
	public static String title = ChatColor.DARK_AQUA+"   Bedwars "+ChatColor.GRAY+"- "+ChatColor.GREEN+""+ChatColor.BOLD+"Lobby   "+ChatColor.RESET;
	/**
	 * Rows shown above the team lines; load empties and refills this same list.
	 */
	public static List<String> linesAboveTeams = new ArrayList<String>(Arrays.asList("",
					ChatColor.GRAY+"» "+ChatColor.DARK_AQUA+"%Scoreboard_Arena%",
					ChatColor.GREEN+" %Scoreboard_ArenaName% "+ChatColor.AQUA+"{arena}",
					ChatColor.GREEN+" %Scoreboard_ArenaMode% "+ChatColor.AQUA+"{teams}x{maxplayersinteam}",
					ChatColor.GREEN+" %Scoreboard_Players% "+ChatColor.AQUA+"{players}/{maxplayers}",
					""));
	public static List<String> linesBelowTeams = new ArrayList<String>(Arrays.asList(
			ChatColor.GRAY+"» "+ChatColor.DARK_AQUA+"%Scoreboard_Stats%",
			ChatColor.GREEN+" %Stat_Default_Rank% "+ChatColor.AQUA+"#{stats:rank}",
			ChatColor.GREEN+" %Stat_Default_Kills% "+ChatColor.AQUA+"{stats:kills}",
			ChatColor.GREEN+" %Stat_Default_Deaths% "+ChatColor.AQUA+"{stats:deaths}",
			"",
			ChatColor.GRAY+"{ip}"));
	/**
	 * Per-team line template. It is empty by default, so a fresh file gets an empty eachteam
	 * entry.
	 */
	public static String teamLine = "";
	
	public static void load(){
		if(!file.exists())
			save();
		
		file.load();
		
		// Both lists are emptied so the file fully replaces the defaults, even if that leaves zero
		// rows.
		linesAboveTeams.clear();
		linesBelowTeams.clear();
		
		boolean above = true;
		
		for(String line : file.values()){
			// This check runs before comment lines are skipped, because the marker itself starts
			// with a hash and a space.
			if(line.equals("# These lines will be under of the lines of eachteam"))
				above = false;
			
			// comment?
			if(line.startsWith("# "))
				continue;
			
			// Only these two prefixes are read as keys; any other line, even one containing a
			// colon, becomes a row.
			if(line.startsWith("eachteam:") || line.startsWith("title:")){
				String key = line.split(":")[0];
				String value = "";
				
				// Rejoins every part after the first colon, so values may contain colons. For
				// example, 'title: a:b' gives key title and value ' a:b', which is trimmed to
				// 'a:b' below.
				for(int i = 1; i < line.split(":").length; i++){
					if(i > 1)
						value += ":";
					
					value += line.split(":")[i];
				}
				
				// strip leading spaces
				while(value.length() >= 1 && value.startsWith(" "))
					value = value.substring(1, value.length());
				
				if(key.equals("eachteam"))
					teamLine = MessageBuilder.fromString(value).done(null);
				else if(key.equals("title")){
					title = MessageBuilder.fromString(value).done(null);
				}
				
				continue;
			}
			
			// An empty file line becomes a single space so it still shows as a blank row.
			if(line.isEmpty())
				line = " ";
			
			if(above)
				linesAboveTeams.add(MessageBuilder.fromString(line).done(null));
			else
				linesBelowTeams.add(MessageBuilder.fromString(line).done(null));
		}
	}
	
	private static void save(){
		file.clear();
		file.add("# Placeholder for every config:");
		file.add("#   {arena}, {players}, {maxplayers}, {teams}, {maxplayersinteam}, {date},");
		file.add("#   {stats:rank}, {stats:wins}, {stats:loses}, {stats:kills}, {stats:deaths},");
		file.add("#   {stats:bedsdestroyed}, {stats:roundsplayed}, {stats:playtime}, {stats:kd},");
		file.add("#   {stats:wl}, {ip}, {server:onlineplayers}, {stats:finalkills}");
		file.add("# ");
		file.add("# The title. It'll be on the top of the scoreboard");
		// Values are written through EntityUtil.untranslate, and load reads them back through
		// MessageBuilder.
		file.add("title: "+EntityUtil.untranslate(title));
		file.add("# This will added for each team");
		file.add("# Placeholder for this config: {color}, {name}, {playersinteam}");
		file.add("eachteam: "+EntityUtil.untranslate(teamLine));
		file.add("# These lines will be above of the line by eachteam");
		file.add("# To add a new row simply add a new line in this config-file");
		file.add("# To add a empty row simply add a empty line in this config-file");
		
		for(String line : linesAboveTeams)
			file.add(EntityUtil.untranslate(line));
		
		file.add("# These lines will be under of the lines of eachteam");
		file.add("# To add a new row simply add a new line in this config-file");
		file.add("# To add a empty row simply add a empty line in this config-file");
		
		for(String line : linesBelowTeams)
			file.add(EntityUtil.untranslate(line));
		
		file.save();
	}
}
