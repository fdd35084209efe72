/*
 * Converts a plain-text scoreboard file into a ScoreboardConfig2, returning null if the file does
 * not exist. Plain lines go above or below the team lines depending on a marker comment, while
 * title: and eachteam: lines set the title and the per-team line. The file is deleted after
 * parsing.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ScoreboardFileParser {
	
	@Nullable
	public static ScoreboardConfig2 parse(final File file){
		final ConfigFile cfg = new ConfigFile(file);
		
		if(!cfg.exists())
			return null;
		
		cfg.load();

		final List<String> aboveScore = new ArrayList<>();
		final List<String> belowScore = new ArrayList<>();
		String titleOfTeams = null;
		String title = "";
		boolean flag = true;
		
		for(final String line : cfg.values()){
			// The marker is checked before comment lines are skipped, so it switches every later
			// plain line to the below list.
			if(line.equals("# These lines will be under of the lines of eachteam"))
				flag = false;
			
			if(line.startsWith("# "))
				continue;
			
			if(!line.startsWith("eachteam:") && !line.startsWith("title:")){
				// Empty lines are kept as a single space.
				final String modLine = line.isEmpty() ? " " : line;

				if(flag){
					aboveScore.add(modLine);
				}else belowScore.add(modLine);
			}else{
				// Values may contain colons: "title: &aBed:Wars" splits into "title", " &aBed" and
				// "Wars", is rejoined as " &aBed:Wars" and loses its leading spaces.
				final String[] data = line.split(":");
				final String k = data[0];
				String v = "";
				
				for(int i=1; i<data.length; i++){
					if(i > 1)
						v += ":";
					
					v += data[i];
				}

				while(v.length() >= 1 && v.startsWith(" "))
					v = v.substring(1);
				
				// A blank eachteam value leaves the team line null.
				if(k.equals("eachteam") && !v.trim().equals("")){
					titleOfTeams = v;
				}else if(k.equals("title"))
					title = v;
			}
		}

		final ScoreboardConfig2 sboard = new ScoreboardConfig2(
			title,
			aboveScore,
			titleOfTeams,
			belowScore,
			null,
			null
		);

		file.delete();
		
		return sboard;
	}

}
