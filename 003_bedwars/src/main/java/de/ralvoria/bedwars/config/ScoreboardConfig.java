/*
 * Holds the in-game scoreboard layout as static fields: a title, lines above the team list, a
 * per-team line and lines below it. These fields are synced with a plain-text file. save writes
 * the current fields with colour codes untranslated, under "# " comment headers. load writes those
 * defaults first when the file is missing, then reads it back line by line. The header about lines
 * under eachteam moves all later plain lines from the upper list to the lower one, so its exact
 * text is part of the format.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.EntityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;

public class ScoreboardConfig {

	private static ConfigFile file = new ConfigFile(BedwarsUtil.scoreboardIngameFile);

	/**
	 * These defaults are what save writes into a new file; load replaces them with the file's
	 * contents.
	 */
	public static String title = ChatColor.DARK_AQUA + "Bedwars " + ChatColor.GRAY + "- " + ChatColor.GREEN + "{countdown}";
	public static List<String> linesAboveTeams = new ArrayList<>(Arrays.asList(
			"",
			ChatColor.GRAY + "\u00bb " + ChatColor.DARK_AQUA + "%Scoreboard_Arena%",
			ChatColor.GREEN + " %Scoreboard_ArenaName% " + ChatColor.AQUA + "{arena}",
			ChatColor.GREEN + " %Scoreboard_Players% " + ChatColor.AQUA + "{players}/{maxplayers}",
			ChatColor.GREEN + " %Scoreboard_YourTeam% " + ChatColor.AQUA + "{team} " + ChatColor.GRAY + "({bedstate}" + ChatColor.GRAY + ")",
			"",
			ChatColor.GRAY + "\u00bb " + ChatColor.DARK_AQUA + "%Scoreboard_Teams%"
	));
	public static List<String> linesBelowTeams = new ArrayList<>(Arrays.asList(
			"",
			ChatColor.GRAY + "\u00bb " + ChatColor.DARK_AQUA + "%Scoreboard_GameStats%",
			ChatColor.GREEN + " %Stat_Default_Kills% " + ChatColor.AQUA + "{gstats:kills}",
			ChatColor.GREEN + " %Stat_Default_BedsDestroyed% " + ChatColor.AQUA + "{gstats:bedsdestroyed}",
			"",
			ChatColor.GRAY + "{ip}"
	));
	public static String teamLine = ChatColor.RESET + " {color}{name} {heart} " + ChatColor.GRAY + "({playersinteam}" + ChatColor.GRAY + ")";

	public static void load(){
		if(!file.exists())
			save();

		file.load();

		// Both lists are emptied before reading, so the file fully replaces them, while title and
		// teamLine keep their previous values if their lines are absent.
		linesAboveTeams.clear();
		linesBelowTeams.clear();

		// A value of 1 sends lines above the teams and 0 sends them below; it becomes 0 on the
		// exact header text and never returns to 1.
		int i = 1;

		for(String line:file.values()){
			// This test comes before the "# " skip, so the header both switches the target list
			// and is itself skipped.
			if(line.equals("# These lines will be under of the lines of eachteam"))
				i = 0;

			if(line.startsWith("# "))
				continue;

			if(line.startsWith("eachteam:") || line.startsWith("title:")){
				// Splitting on every colon and rejoining from index 1 keeps colons inside the
				// value, e.g. "title: a:b" gives node "title" and value " a:b", which becomes
				// "a:b" once the leading spaces are stripped.
				final String[] splitted = line.split(":");
				final String node = splitted[0];
				String value = "";

				for(int j=1; j<splitted.length; j++){
					if(j > 1)
						value += ":";

					value += splitted[j];
				}

				while(value.length() >= 1 && value.startsWith(" "))
					value = value.substring(1, value.length());

				if(node.equals("eachteam"))
					teamLine = MessageBuilder.fromString(value).done(null);
				else if(node.equals("title"))
					title = MessageBuilder.fromString(value).done(null);

				continue;
			}

			// An empty line is kept as a single space instead of being dropped, so it still adds a
			// row, as the file's header promises.
			if(line.isEmpty())
				line = " ";

			if(i != 0)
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
		file.add("#   {stats:wl}, {ip}, {teamsleft}, {server:onlineplayers}, {team}, {teamcolor},");
		file.add("#   {bedstate}, {gstats:kills}, {gstats:deaths}, {gstats:bedsdestroyed} {gstats:kd}");
		file.add("#   {stats:finalkills}, {gstats:finalkills}");

		file.add("# The title. It'll be on the top of the scoreboard (Placeholder: {countdown})");
		// Every stored value is passed through EntityUtil.untranslate before writing, and load
		// runs each read value back through MessageBuilder.fromString.
		file.add("title: " + EntityUtil.untranslate(title));

		file.add("# This will added for each team");
		file.add("# Placeholder for this config: {color}, {name}, {playersinteam}, {heart}, {firstletter}");
		file.add("eachteam: " + EntityUtil.untranslate(teamLine));

		file.add("# These lines will be above of the lines of eachteam");
		file.add("# To add a new row simply add a new line in this config-file");
		file.add("# To add a empty row simply add a empty line in this config-file");
		for(String line:linesAboveTeams)
			file.add(EntityUtil.untranslate(line));

		// This header must match the text load compares against exactly, or every line would land
		// above the teams.
		file.add("# These lines will be under of the lines of eachteam");
		file.add("# To add a new row simply add a new line in this config-file");
		file.add("# To add a empty row simply add a empty line in this config-file");
		for(String line:linesBelowTeams)
			file.add(EntityUtil.untranslate(line));

		file.save();
	}
}
