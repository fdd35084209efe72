/*
 * Loads one scoreboard layout set per ScoreboardType from YAML files in the scoreboards folder,
 * and picks the layout to show for an arena. load first fills the static layoutsByType map with
 * built-in defaults, taken from the two legacy scoreboard files when they exist. loadBoard then
 * either writes those defaults out to a new file or replaces them with what the existing file
 * holds. getLayout later reads the shared map, trying each overriding layout whose arena condition
 * matches before falling back to the default. Every lookup assumes load has run, since the map
 * starts empty.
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

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ScoreboardConfig {
	/**
	 * One entry per scoreboard type, holding its enabled flag, default layout and overriding
	 * layouts; it is written only during load and read by every lookup.
	 */
	private static final Map<ScoreboardType, TypeLayouts> layoutsByType = new EnumMap<>(ScoreboardType.class);

	public static void load(){
		// Defaults must be in the map before any file is read, because writeDefaultFile copies
		// them out and a file that fails to parse leaves them in place.
		createDefaultLayouts();

		for(ScoreboardType type:ScoreboardType.values())
			loadBoard(type);
	}

	private static void loadBoard(ScoreboardType type){
		// The file name is the enum name in lower case with underscores turned into dashes, so a
		// constant named A_B reads from a-b.yml.
		final String name = type.name().replace("_", "-").toLowerCase();
		final File file = new File(DataFiles.scoreboardsFolder, name+".yml");

		// create file
		if(!file.exists()){
			// A missing file is created from the defaults already stored for this type, and the
			// method returns, so those in-memory defaults stay in use for this load.
			writeDefaultFile(file, type);
			return;
		}

		// load file
		final FileConfiguration config = new YamlConfiguration();

		try(Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)){
			config.load(reader);
		}catch(Exception ex){
			// A read or syntax error is only printed; the config stays empty, so the default
			// section below is missing and the method returns early, keeping the built-in
			// defaults.
			ex.printStackTrace();
		}

		// check if it's enabled
		final boolean enabled = config.getBoolean("enabled");

		// load default layout
		final ArenaConfig defaultLayout = parseLayout(name, config.getConfigurationSection("default"), null);

		// Without a usable default section the whole file is ignored, including its enabled flag
		// and its overriding boards.
		if(defaultLayout == null){
			Logger.warnConfig("Failed to load the default scoreboard! Check your yml syntax!", name);
			return;
		}

		// load overriding layouts
		final ConfigurationSection overridingSection = config.getConfigurationSection("overriding-boards");
		final List<ArenaConfig> overridingLayouts = new ArrayList<>();

		if(overridingSection != null){
			// Each key of overriding-boards is itself the arena condition string, and its section
			// is the layout used when that condition matches.
			for(String condition:overridingSection.getKeys(false)){
				// get section
				final ConfigurationSection sec = overridingSection.getConfigurationSection(condition);

				if(sec == null){
					Logger.warnConfig("The overriding scoreboard with the condition '"+condition+"' is not a valid configuration section.", name);
					continue;
				}

				// parse section
				final ArenaConfig layout = parseLayout(name, sec, condition);

				// A layout whose condition fails to parse was already reported by parseLayout and
				// is dropped, while the other entries still load.
				if(layout == null)
					continue;

				// save
				overridingLayouts.add(layout);
			}
		}

		// save into memory
		layoutsByType.put(
				type,
				new TypeLayouts(
						enabled,
						defaultLayout,
						overridingLayouts
				)
		);
	}

	/**
	 * Builds the file through YamlConfigurationDescriptor so the header comments and blank lines
	 * end up in the saved text; values come from layoutsByType, so createDefaultLayouts must have
	 * filled the entry for this type.
	 */
	private static void writeDefaultFile(File file, ScoreboardType type){
		final YamlConfigurationDescriptor d = new YamlConfigurationDescriptor();

		// comments
		d.addComment("======= "+type.name().replace("_", "-")+" SCOREBOARD =======");
		d.addComment("");
		d.addComment("Placeholders for every config:");
		d.addComment("     {arena}, {players}, {maxplayers}, {teams}, {maxplayersinteam}, {date},");
		d.addComment("     {bedstate}, {team}, {teamcolor}, {ip}, {teamsleft}, {stats:rank}, {stats:wins},");
		d.addComment("     {stats:bedsdestroyed}, {stats:roundsplayed}, {stats:playtime}, {stats:kd},");
		d.addComment("     {stats:wl}, {stats:loses}, {stats:kills}, {stats:deaths}, {server:onlineplayers},");
		d.addComment("      {plugin:version}");
		d.addComment("     INGAME BOARD ONLY:");
		d.addComment("     {gstats:kills}, {gstats:deaths}, {gstats:bedsdestroyed} {gstats:kd}");
		d.addComment("");
		d.addComment("Extra placeholders for title config:");
		d.addComment("     {countdown}, {running-time}");
		d.addComment("");
		d.addComment("Extra placeholders for eachteam config:");
		d.addComment("     {color}, {name}, {playersinteam}, {heart}, {firstletter}, {team-indicator}");
		d.addEmptyLine();
		d.addEmptyLine();

		// enabled
		d.addComment("Set if this scoreboard should be displayed or not");
		d.set("enabled", layoutsByType.get(type).isEnabled());
		d.addEmptyLine();

		// default
		d.addComment("The default scoreboard layout for this scoreboard type");
		writeLayout(d.createSection("default"), getDefaultLayout(type));
		d.addEmptyLine();
		d.addEmptyLine();

		// overriding
		d.addComment("Here you can add scoreboards that may override the default board in certain arenas");
		final ConfigurationSection overridingSection = d.createSection("overriding-boards");

		for(ArenaConfig layout:getOverridingLayouts(type)){
			// The condition string becomes the section key, matching how loadBoard reads
			// overriding-boards back.
			writeLayout(overridingSection.createSection(layout.getConditionString()), layout);
			d.addEmptyLine();
		}

		// save file
		try(Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)){
			writer.write(d.saveToString());
		}catch(IOException ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Empty top and bottom line lists are left out of the file. each-team is always set, and on a
	 * Bukkit section setting null removes the key, so a layout without a team line writes none.
	 */
	private static void writeLayout(ConfigurationSection sec, ArenaConfig layout){
		sec.set("title", layout.getTitle());
		
		if(!layout.getTopLines().isEmpty())
			sec.set("top-lines", layout.getTopLines());
		
		sec.set("each-team", layout.getEachTeamLine());
		
		if(!layout.getBottomLines().isEmpty())
			sec.set("bottom-lines", layout.getBottomLines());
	}

	@Nullable
	private static ArenaConfig parseLayout(String name, ConfigurationSection config, String condition){
		if(config == null)
			return null;

		// title falls back to an empty string, and the null checks below turn absent line lists
		// into empty lists.
		final String title = config.getString("title", "");
		List<String> topLines = config.getStringList("top-lines");
		String eachTeam = config.getString("each-team");
		List<String> bottomLines = config.getStringList("bottom-lines");

		// "normalize" ;D
		if(topLines == null)
			topLines = Collections.emptyList();

		// A blank or whitespace-only each-team value is treated as no team line at all, so " "
		// becomes null.
		if(eachTeam != null && eachTeam.trim().equals(""))
			eachTeam = null;

		if(bottomLines == null)
			bottomLines = Collections.emptyList();

		// parse arena condition
		ArenaConditionGroup arenaCondition = null;

		if(condition != null){
			try{
				arenaCondition = new ArenaConditionParser().parse(condition);
			}catch(ArenaConditionParseException ex){
				Logger.warnConfig("Failed to parse overriding scoreboard condition. "+
						"'"+condition+"' is not a valid arena condition.", name);
				return null;
			}
		}

		return new ArenaConfig(title, topLines, eachTeam, bottomLines, condition, arenaCondition);
	}
	
	@Nullable
	public static ArenaConfig getLayout(Arena arena, ScoreboardType type){
		// Needs an entry for the type, which exists only after load has run.
		if(!layoutsByType.get(type).isEnabled())
			return null;

		for(ArenaConfig layout:getOverridingLayouts(type))
			if(layout.matches(arena))
				return layout;
		
		return getDefaultLayout(type);
	}

	/**
	 * Both getters turn a null value inside the stored entry into a NullPointerException naming
	 * the type, instead of letting a null reach callers.
	 */
	private static ArenaConfig getDefaultLayout(ScoreboardType type){
		ArenaConfig layout = layoutsByType.get(type).getDefaultLayout();
		
		if(layout == null)
			throw new NullPointerException("THIS IS AN MBEDWARS BUG, please report it! Default layout for scoreboard type '"+type.name()+"' is null.");
		
		return layout;
	}
	
	private static List<ArenaConfig> getOverridingLayouts(ScoreboardType type){
		List<ArenaConfig> layouts = layoutsByType.get(type).getOverridingLayouts();
		
		if(layouts == null)
			throw new NullPointerException("THIS IS AN MBEDWARS BUG, please report it! Overriding layouts LIST for scoreboard type '"+type.name()+"' is null.");
		
		return layouts;
	}
	
	/**
	 * Layouts from the legacy advanced and simple scoreboard files become the in-game and lobby
	 * defaults; the hard-coded layouts below are used only when a file is absent or
	 * LegacyArenaReader returns null.
	 */
	private static void createDefaultLayouts(){
		ArenaConfig ingame = null,
						 lobby = null;
		
		if(DataFiles.legacyAdvancedScoreboard.exists())
			ingame = LegacyArenaReader.loadArena(DataFiles.legacyAdvancedScoreboard);
		
		if(DataFiles.legacySimpleScoreboard.exists())
			lobby = LegacyArenaReader.loadArena(DataFiles.legacySimpleScoreboard);
		
		if(ingame == null) // use default values
			ingame = new ArenaConfig(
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
					),
					null,
					null
			);
		
		if(lobby == null) // use default values
			lobby = new ArenaConfig(
					"&3   Bedwars &7- &a&lLobby   &r",
					Arrays.asList(
							"",
							"&7» &3%Scoreboard_Arena%",
							"&a %Scoreboard_ArenaName% &b{arena}",
							"&a %Scoreboard_ArenaMode% &b{teams}x{maxplayersinteam}",
							"&a %Scoreboard_Players% &b{players}/{maxplayers}"
					),
					null,
					Arrays.asList(
							"",
							"&7» &3%Scoreboard_Stats%",
							"&a %Stat_Default_Rank% &b#{stats:rank}",
							"&a %Stat_Default_Kills% &b{stats:kills}",
							"&a %Stat_Default_Deaths% &b{stats:deaths}",
							"",
							"&7{ip}"
					),
					null,
					null
			);

		for(ScoreboardType type:ScoreboardType.values()) {
			// Every type gets the same sample override, keyed by this condition, so newly written
			// files show how overriding-boards is laid out.
			final String condition= "[teams=100]";

			// The lobby layout goes only to LOBBY; every other type shares the same in-game layout
			// object.
			ArenaConfig layout = type == ScoreboardType.LOBBY ? lobby : ingame;

			try{
				final List<ArenaConfig> overridingLayouts = Collections.singletonList(
						new ArenaConfig(
								"ExampleOverrideLayout",
								Collections.singletonList("Top Lines"),
								"",
								Collections.singletonList("Bottom Lines"),
								condition,
								new ArenaConditionParser().parse(condition)
						)
				);

				// store
				layoutsByType.put(
						type,
						new TypeLayouts(
								true,
								layout,
								overridingLayouts
						)
				);
			}catch(ArenaConditionParseException ex){
				// When parsing the sample condition throws, nothing is stored for this type, so
				// there is no TypeLayouts entry for it.
				Logger.warnConfig("Failed to load default ArenaConfig! This is a bug!", "Scoreboard-Layout");
			}
		}
	}

	/**
	 * Holds one type's settings and never changes after construction; the overriding list is kept
	 * as passed in, not copied.
	 */
	static class TypeLayouts {
		private final boolean enabled;
		private final List<ArenaConfig> overridingLayouts;
		private final ArenaConfig defaultLayout;

		private TypeLayouts(boolean enabled, ArenaConfig defaultLayout, List<ArenaConfig> overridingLayouts){
			this.enabled = enabled;
			this.defaultLayout = defaultLayout;
			this.overridingLayouts = overridingLayouts;
		}

		public boolean isEnabled(){
			return this.enabled;
		}

		public List<ArenaConfig> getOverridingLayouts(){
			return this.overridingLayouts;
		}

		public ArenaConfig getDefaultLayout(){
			return this.defaultLayout;
		}
	}
}
