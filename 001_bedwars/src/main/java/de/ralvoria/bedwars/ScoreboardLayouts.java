/*
 * Loads one scoreboard layout set per ScoreboardType from YAML files in the scoreboards folder,
 * and picks the layout that applies to a given arena. loadAll first fills the shared static map
 * with legacy or built-in defaults, then loadBoard replaces each type's entry with what its file
 * holds, or writes that default out when the file is missing. writeDefaultFile reads the map entry
 * for its type, so createDefaults must run before any file is loaded. getLayout returns null for
 * disabled boards, else the first overriding layout whose condition matches the arena, else the
 * default layout.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.exception.ArenaConditionParseException;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.YamlConfigurationDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ScoreboardLayouts {

	/**
	 * Shared state for all methods here; loadBoard replaces a type's whole entry, and a type with
	 * no entry makes getLayout return null.
	 */
	private final static Map<ScoreboardType, BoardSettings> layoutsByType = new EnumMap<>(ScoreboardType.class);
	
	public static void loadAll(){
		// Must come first: a missing file is written from the map entry that this call puts in
		// place.
		createDefaults();
		
		for(ScoreboardType type : ScoreboardType.values()){
			loadBoard(type);
		}
	}
	
	private static void loadBoard(ScoreboardType type){
		// A type name such as X_Y becomes the file name "x-y.yml"; the same name is passed to the
		// config warnings.
		final String boardName = type.name().replace("_", "-").toLowerCase();
		final File file = new File(DataFiles.scoreboardsFolder, boardName + ".yml");
		
		// The freshly written file is not read back; the entry from createDefaults stays in the
		// map.
		if(!file.exists()){
			writeDefaultFile(file, type);
			return;
		}
		
		FileConfiguration fc = new YamlConfiguration();
		
		// On any read or YAML error the stack trace is printed and the default entry is kept.
		try(Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)){
			fc.load(reader);
		} catch (Exception e){ // this catches all exceptions for sure!!
			e.printStackTrace();
			return;
		}
		
		// Bukkit returns false for an absent key, so a file without "enabled" turns that board
		// off.
		final boolean enabled = fc.getBoolean("enabled");
		
		// load default layout first
		final ArenaConfig defaultLayout = fc.getConfigurationSection("default") != null ? parseLayout(boardName, fc.getConfigurationSection("default"), null) : null;
		
		// parseLayout only returns null when given a condition, so this only happens when the
		// "default" section is absent; the default entry then stays.
		if(defaultLayout == null){
			Logger.warnConfig("Failed to load the default scoreboard! Check your yml syntax!", boardName);
			return;
		}
		
		// load overriding layouts
		final ConfigurationSection sectionOverridingLayouts = fc.getConfigurationSection("overriding-boards");
		final List<ArenaConfig> overridingLayouts = new ArrayList<>();
		
		if(sectionOverridingLayouts != null){
			// Each key is itself the condition string, and list order decides priority, because
			// getLayout returns the first match.
			for(String condition : sectionOverridingLayouts.getKeys(false)){
				final ConfigurationSection section = sectionOverridingLayouts.getConfigurationSection(condition);
				
				if(section == null){
					Logger.warnConfig("The overriding scoreboard with the condition '" + condition + "' is not a valid configuration section.", boardName);
					continue;
				}
				
				// A condition that fails to parse is warned about inside parseLayout and skipped,
				// while the other overriding layouts still load.
				final ArenaConfig layout = parseLayout(boardName, section, condition);
				
				if(layout == null)
					continue;
				
				overridingLayouts.add(layout);
			}
		}
		
		layoutsByType.put(type, new BoardSettings(enabled, defaultLayout, overridingLayouts));
	}
	
	private static void writeDefaultFile(File file, ScoreboardType type){
		final YamlConfigurationDescriptor yml = new YamlConfigurationDescriptor();
		
		yml.addComment("======= " + type.name().replace("_", "-") + " SCOREBOARD =======");
		yml.addComment("");
		yml.addComment("Placeholders for every config:");
		yml.addComment("     {arena}, {players}, {maxplayers}, {teams}, {maxplayersinteam}, {date},");
		yml.addComment("     {bedstate}, {team}, {teamcolor}, {ip}, {teamsleft}, {stats:rank}, {stats:wins},");
		yml.addComment("     {stats:bedsdestroyed}, {stats:roundsplayed}, {stats:playtime}, {stats:kd},");
		yml.addComment("     {stats:wl}, {stats:loses}, {stats:kills}, {stats:deaths}, {server:onlineplayers},");
		yml.addComment("      {plugin:version}");
		yml.addComment("     INGAME BOARD ONLY:");
		yml.addComment("     {gstats:kills}, {gstats:deaths}, {gstats:bedsdestroyed} {gstats:kd}");
		yml.addComment("");
		yml.addComment("Extra placeholders for title config:");
		yml.addComment("     {countdown}, {running-time}");
		yml.addComment("");
		yml.addComment("Extra placeholders for eachteam config:");
		yml.addComment("     {color}, {name}, {playersinteam}, {heart}, {firstletter}, {team-indicator}");
		
		yml.addEmptyLine();
		yml.addEmptyLine();
		
		yml.addComment("Set if this scoreboard should be displayed or not");
		// createDefaults always stores true here, so newly written files start enabled.
		yml.set("enabled", layoutsByType.get(type).isEnabled());
		
		yml.addEmptyLine();
		yml.addComment("The default scoreboard layout for this scoreboard type");
		writeLayout(
				yml.createSection("default"),
				getDefaultLayout(type));
		
		yml.addEmptyLine();
		yml.addEmptyLine();
		yml.addComment("Here you can add scoreboards that may override the default board in certain arenas");
		
		final ConfigurationSection sectionOverridingLayouts = yml.createSection("overriding-boards");
		
		// The condition string becomes the section key, which loadBoard later parses back into a
		// condition group.
		for(ArenaConfig layout : getOverridingLayouts(type)){
			writeLayout(
					sectionOverridingLayouts.createSection(layout.getConditionString()),
					layout);
			yml.addEmptyLine();
		}
		
		// Writes the descriptor's text, which includes the added comments, as UTF-8; a write
		// failure is only printed.
		try(Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)){
			writer.write(yml.saveToString());
		} catch (IOException e){
			e.printStackTrace();
		}
	}
	
	private static void writeLayout(ConfigurationSection section, ArenaConfig layout){
		section.set("title", layout.getTitle());
		
		// Empty line lists are left out of the file; reading them back with getStringList yields
		// an empty list again.
		if(!layout.getTopLines().isEmpty())
			section.set("top-lines", layout.getTopLines());
		
		// With Bukkit sections, setting null removes the key, so a layout without team lines
		// writes no "each-team".
		section.set("each-team", layout.getEachTeamLine());
		
		if(!layout.getBottomLines().isEmpty())
			section.set("bottom-lines", layout.getBottomLines());
	}
	
	@Nullable
	private static ArenaConfig parseLayout(String boardName, ConfigurationSection section, String condition){
		// A missing title becomes "", and a blank each-team such as "  " becomes null, so a null
		// value means the board has no per-team lines.
		String title = section.getString("title", "");
		List<String> topLines = section.getStringList("top-lines");
		String eachTeam = section.getString("each-team");
		List<String> bottomLines = section.getStringList("bottom-lines");
		
		if(topLines == null)
			topLines = Collections.emptyList();
		if(eachTeam != null && eachTeam.trim().isEmpty())
			eachTeam = null;
		if(bottomLines == null)
			bottomLines = Collections.emptyList();
		ArenaConditionGroup conditionGroup = null;
		
		// Only overriding layouts carry a condition; the default section is parsed with null and
		// needs no condition group.
		if(condition != null){
			try{
				conditionGroup = new ArenaConditionParser().parse(condition);
			} catch(ArenaConditionParseException e){
				Logger.warnConfig("Failed to parse overriding scoreboard condition '" + condition + "': " + e.getMessage(), boardName);
				return null;
			}
		}
		
		return new ArenaConfig(title, topLines, eachTeam, bottomLines, condition, conditionGroup);
	}
	
	@Nullable
	public static ArenaConfig getLayout(Arena arena, ScoreboardType type){
		// Returns null both for a type that was never loaded and for one whose file sets enabled
		// to false.
		final BoardSettings settings = layoutsByType.get(type);
		
		if(settings == null || !settings.isEnabled())
			return null;
		
		// Checked in file order, and the first layout whose condition matches the arena wins over
		// the default.
		for(ArenaConfig layout : getOverridingLayouts(type)){
			if(layout.matches(arena))
				return layout;
		}
		
		return getDefaultLayout(type);
	}
	
	private static ArenaConfig getDefaultLayout(ScoreboardType type){
		// Called only after an entry exists for the type: getLayout checks for null first, and
		// loadAll calls createDefaults before any default file is written.
		final ArenaConfig layout = layoutsByType.get(type).getDefaultLayout();
		
		if(layout == null)
			throw new NullPointerException("THIS IS AN MBEDWARS BUG, please report it! Default layout for scoreboard type '" + type.name() + "' is null.");
		
		return layout;
	}
	
	private static List<ArenaConfig> getOverridingLayouts(ScoreboardType type){
		final List<ArenaConfig> layouts = layoutsByType.get(type).getOverridingLayouts();
		
		if(layouts == null)
			throw new NullPointerException("THIS IS AN MBEDWARS BUG, please report it! Overriding layouts LIST for scoreboard type '" + type.name() + "' is null.");
		
		return layouts;
	}
	
	/**
	 * Immutable holder of one type's file content; Lombok adds a constructor that only the outer
	 * class uses, plus getters such as isEnabled.
	 */
	@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
	@Getter
	static class BoardSettings {
		private final boolean enabled;
		private final ArenaConfig defaultLayout;
		private final List<ArenaConfig> overridingLayouts;
	}
	
	private static void createDefaults(){
		// Content from the legacy scoreboard files is preferred, and the built-in layouts below
		// are used only where nothing was read.
		ArenaConfig defAdvancedLayout = null;
		ArenaConfig defSimpleLayout = null;
		
		// try reading old board layouts
		if(DataFiles.legacyAdvancedScoreboard.exists())
			defAdvancedLayout = LegacyArenaReader.loadArena(DataFiles.legacyAdvancedScoreboard);

		if(DataFiles.legacySimpleScoreboard.exists())
			defSimpleLayout = LegacyArenaReader.loadArena(DataFiles.legacySimpleScoreboard);
		
		// defaults
		if(defAdvancedLayout == null)
			defAdvancedLayout = new ArenaConfig(
					"&3Bedwars &7- &a{countdown}",
					Arrays.asList(
							"",
							"&7» &3%Scoreboard_Arena%",
							"&a %Scoreboard_ArenaName% &b{arena}",
							"&a %Scoreboard_Players% &b{players}/{maxplayers}",
							"&a %Scoreboard_YourTeam% &b{team} &7({bedstate}&7)",
							"",
							"&7» &3%Scoreboard_Teams%"
							),
					"&r {color}{name} {heart} &7({playersinteam}&7)",
					Arrays.asList(
							"",
							"&7» &3%Scoreboard_GameStats%",
							"&a %Stat_Default_Kills% &b{gstats:kills}",
							"&a %Stat_Default_BedsDestroyed% &b{gstats:bedsdestroyed}",
							"",
							"&7{ip}"
							), null, null);
		
		// The simple layout has no each-team line and shows player stats; only the LOBBY type uses
		// it.
		if(defSimpleLayout == null)
			defSimpleLayout = new ArenaConfig(
					"&3   Bedwars &7- &a&lLobby   &r",
					Arrays.asList(
							"",
							"&7» &3%Scoreboard_Arena%",
							"&a %Scoreboard_ArenaName% &b{arena}",
							"&a %Scoreboard_ArenaMode% &b{teams}x{maxplayersinteam}",
							"&a %Scoreboard_Players% &b{players}/{maxplayers}"
							), null,
					Arrays.asList(
							"",
							"&7» &3%Scoreboard_Stats%",
							"&a %Stat_Default_Rank% &b#{stats:rank}",
							"&a %Stat_Default_Kills% &b{stats:kills}",
							"&a %Stat_Default_Deaths% &b{stats:deaths}",
							"",
							"&7{ip}"
							), null, null);
		
		// Every type gets an enabled entry with the simple or advanced default and one example
		// override, so missing files can be written with a sample condition section.
		for(ScoreboardType type : ScoreboardType.values()){
			final String exampleCondition = "[teams=100]";
			final ArenaConfig defLayout = (type == ScoreboardType.LOBBY ? defSimpleLayout : defAdvancedLayout);
			
			try{
				layoutsByType.put(type, new BoardSettings(true, defLayout, Collections.singletonList(new ArenaConfig(
						"ExampleOverrideLayout", Collections.singletonList("Top Lines"), "", Collections.singletonList("Bottom Lines"), exampleCondition,
						new ArenaConditionParser().parse(exampleCondition)))));
			} catch(ArenaConditionParseException e){
				// If the example condition cannot be parsed, only this warning is logged, and no
				// entry is put for that type.
				Logger.warnConfig("Failed to load default ScoreboardLayout! This is a bug!", "Scoreboard-Layout");
			}
		}
	}
}
