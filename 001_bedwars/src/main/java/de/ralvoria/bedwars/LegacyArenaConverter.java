/*
 * Converts each legacy "<name>.cfg" arena file into ArenaStorage2.ArenaData, lets the caller build
 * an Arena2 from it, and saves that in the new format. convertAll walks the legacy directory,
 * loadArenaConfig parses one file key by key, and getArenaFileByName resolves where a named
 * arena's .cfg lives. After a successful save, the arena's regeneration files move to the place
 * Regenerator gives for the new arena and the legacy file is deleted. Failures are logged and
 * leave the legacy file where it is.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.location.XYZ;
import de.ralvoria.bedwars.tools.location.XYZD;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.bukkit.World;

/**
 * @deprecated Is only needed for converting arenas from older versions to the newer version
 */
@Deprecated
public class LegacyArenaConverter {

	/**
	 * Converts all arenas
	 */
	public static void convertAll(final BiFunction<String, ArenaStorage2.ArenaData, Arena2> callback){
		// With no legacy directory there is nothing to convert, and the backup directory is also
		// left untouched.
		if(!DataFiles.legacyArenasDir.exists() || !DataFiles.legacyArenasDir.isDirectory())
			return;

		// Wipes the backup directory first. The new arenas directory stays: an arena already in
		// the new format keeps its files, and the callback skips a legacy file of the same name.
		IOUtil.deleteRecursively(DataFiles.legacyBackupDir);

		for(File arenaFile: DataFiles.legacyArenasDir.listFiles()){
			// Only regular files ending in ".cfg" count as arenas. The arena name is the file name
			// without that suffix, so "castle.cfg" gives "castle".
			if(!arenaFile.isFile() || !arenaFile.getName().endsWith(".cfg"))
				continue;

			final String name = arenaFile.getName().substring(0, arenaFile.getName().length() - ".cfg".length());
			try{
				// May return null for an unreadable file or an unknown regeneration type; the
				// callback then receives null data. A value that fails to parse is caught below.
				final ArenaStorage2.ArenaData data = loadArenaConfig(arenaFile);
				// A null result from the callback means this arena is not converted: its legacy
				// file and regeneration files stay, and nothing is logged.
				final Arena2 arena = callback.apply(name, data);

				if(arena != null){
					// The arena is saved before the regeneration files move, so it already exists
					// in the new format if a move fails below.
					ArenaStorage2.saveArena(arena, false);

					// move regenerator
					if(DataFiles.regenerationDir.exists() && DataFiles.regenerationDir.isDirectory()){
						// find files
						final List<File> files = new ArrayList<>();

						for(File file: DataFiles.regenerationDir.listFiles()){
							// The "name." prefix matches only this arena's files: for "castle" it
							// takes "castle.x" but not "castle2.x".
							if(file.isFile() && file.getName().startsWith(name + "."))
								files.add(file);
						}

						// For VOTING arenas the regeneration files are not moved and stay in the
						// regeneration directory.
						if(arena.getRegenerationType() != RegenerationType.VOTING){
							final File nwArenaFile = Regenerator.fileOf(arena);

							// A single file is moved to exactly the target path, so it takes the
							// target's extension.
							if(files.size() == 1){
								Files.move(files.get(0).toPath(), nwArenaFile.toPath());
							}else if(files.size() >= 2){
								// With several files, each one keeps its own last extension on the
								// target's base name. For a target named "new.y", the files
								// "castle.a" and "castle.b" become "new.a" and "new.b" next to the
								// target. replaceAll removes every ".word" segment, not only the
								// last one.
								String basicFileName = nwArenaFile.getName().replaceAll("\\.\\w+", "");

								for(File oldFile: files){
									String extension = oldFile.getName().substring(oldFile.getName().lastIndexOf("."));

									// Files.move without options throws if the destination already
									// exists. That lands in the catch below, after the arena was
									// saved but before the legacy file is deleted.
									Files.move(oldFile.toPath(), new File(nwArenaFile.getParentFile(), basicFileName + extension).toPath());
								}
							}
						}
					}

					// The legacy file is deleted only after the save and all moves finish without
					// an exception, so a failed arena's file stays for a later call.
					arenaFile.delete();

					Logger.info("Successfully converted arena to the new format", name);
				}
			}catch(Exception e){
				// An exception from parsing, the callback, saving or moving skips only this arena,
				// and the loop goes on with the next file.
				Logger.warn("We tried to convert it to the new format, but an error occurred", name);
				e.printStackTrace();
			}
		}

		// Each directory is removed only when nothing is left in it. A failed arena's .cfg or a
		// VOTING arena's regeneration files keep it in place.
		final Consumer<File> deleteIfEmpty = (dir) -> {
			if(dir.exists() && dir.isDirectory() && dir.listFiles().length == 0)
				dir.delete();
		};
		deleteIfEmpty.accept(DataFiles.legacyArenasDir);
		deleteIfEmpty.accept(DataFiles.regenerationDir);
	}

	public static File getArenaFile(Arena2 a){
		// This always resolves into the legacy directory, because null is passed as the format.
		return getArenaFileByName(a.getName(), null);
	}

	//null, if legacy
	public static File getArenaFileByName(String name, @Nullable Arena2 outputFormat){
		// Only whether outputFormat is null matters; its contents are never read. Both cases use
		// "<name>.cfg".
		return new File(outputFormat != null ? DataFiles.arenasFolder : DataFiles.legacyArenasDir, name + ".cfg");
	}

	/**
	 * Reads every key up front and then fills ArenaData. An absent key leaves the matching field
	 * at its default, so callers get partial data rather than null for incomplete files.
	 */
	@Nullable
	private static ArenaStorage2.ArenaData loadArenaConfig(File file){
		final ArenaStorage2.ArenaData data = new ArenaStorage2.ArenaData();
		final ConfigManager config = new ConfigManager(file, false);

		// A missing file yields null rather than empty data.
		if(!config.exists())
			return null;

		try{
			// A false result from readFile also aborts this arena.
			if(!ServiceRegistry.fileLockManager.readFile(config.getFile(), (handler) -> {
				config.load(handler);
			}))
				return null;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}

		final String worldName = config.getConfigString("world");
		final String worldEnv = config.getConfigString("worldEnv");
		final String icon = config.getConfigString("icon");
		final String madeby = config.getConfigString("madeby");
		final String status = config.getConfigString("status");

		final String lobbyWorld = config.getConfigString("lobbyWorld");
		final String lobbyWorldEnv = config.getConfigString("lobbyWorldEnv");
		final Boolean world_is_slimeformat = config.getConfigBoolean("world-is-slimeformat");
		final String slimeworld_properties = config.getConfigString("slimeworld-properties");

		final Double lobbyX = config.getConfigDouble("lobbyX");
		final Double lobbyY = config.getConfigDouble("lobbyY");
		final Double lobbyZ = config.getConfigDouble("lobbyZ");
		final Double lobbyYaw = config.getConfigDouble("lobbyYaw");
		final Double lobbyPitch = config.getConfigDouble("lobbyPitch");

		final Double minX = config.getConfigDouble("minX");
		final Double minY = config.getConfigDouble("minY");
		final Double minZ = config.getConfigDouble("minZ");
		final Double maxX = config.getConfigDouble("maxX");
		final Double maxY = config.getConfigDouble("maxY");
		final Double maxZ = config.getConfigDouble("maxZ");

		final String regenertationType = config.getConfigString("rt");

		final Integer playersInTeam = config.getConfigInt("playersinteam");
		final String spectatorPoint = config.getConfigString("spectator-point");
		final Integer minPlayers = config.getConfigInt("flag-MinPlayers");
		final Boolean hasCustomName = config.getConfigBoolean("flag-HasCustomName");
		final String customName = config.getConfigString("flag-CustomName");
		final String persistentStorage = config.getConfigString("persistent-storage");
		final String regenDurations = config.getConfigString("regen-durations");

		// "world-is-slimeformat" overwrites the default only when the key is present.
		if(world_is_slimeformat != null)
			data.isSwm = world_is_slimeformat;

		if(regenertationType != null){
			// An absent "rt" keeps the default regeneration type; only a present but unknown value
			// aborts the arena.
			final RegenerationType type = RegenerationType.fromId(regenertationType);

			if(type == null){
				Logger.warn("Failed to load arena: Unkown regeneration type", file.getName());
				return null;
			}

			data.type = type;
		}

		// worlds
		data.gameWorld = new ArenaStorage2.WorldData2();

		if(worldEnv != null){
			environment:
			{
				// An environment name BukkitLookup doesn't recognise breaks out of the block and
				// leaves the default environment.
				final World.Environment env = BukkitLookup.getEnvironment(worldEnv);

				if(env == null)
					break environment;

				data.gameWorld.environment = env;
			}
		}

		// "%notdefined" marks an unset world, and the name then stays unset.
		if(worldName != null && !worldName.equals("%notdefined"))
			data.gameWorld.name = worldName;

		//////

		if(slimeworld_properties != null && !slimeworld_properties.isEmpty())
			data.swmProperties = slimeworld_properties;

		// The icon text is stored as the Base64 of its UTF-8 bytes; for example, "ab" becomes
		// "YWI=".
		if(icon != null)
			data.icon = Base64.getEncoder().encodeToString(icon.getBytes(StandardCharsets.UTF_8));

		// Authors default to an empty array, not null, when "madeby" is missing.
		data.authors = new String[0];

		if(madeby != null){
			final String[] split = madeby.split(",");
			final List<String> authors = new ArrayList<>();

			// Each comma-separated name loses its leading and trailing spaces and tabs, and is
			// dropped if nothing remains. For example, " a ,\tb, ," gives ["a", "b"].
			for(String authorName: split){
				while(authorName.startsWith(" ") || authorName.startsWith("\t"))
					authorName = authorName.substring(1);

				while(authorName.endsWith(" ") || authorName.endsWith("\t"))
					authorName = authorName.substring(0, authorName.length() - 1);

				if(!authorName.isEmpty())
					authors.add(authorName);
			}

			data.authors = authors.toArray(new String[0]);
		}

		if(status != null)
			data.status = ArenaStatus.values()[Integer.valueOf(status) - 1];

		//////

		data.lobbyWorld = new ArenaStorage2.WorldData2();

		if(lobbyWorldEnv != null){
			environment:
			{
				final World.Environment env = BukkitLookup.getEnvironment(lobbyWorldEnv);

				if(env == null)
					break environment;

				data.lobbyWorld.environment = env;
			}
		}

		if(lobbyWorld != null && !lobbyWorld.equals("%notdefined"))
			data.lobbyWorld.name = lobbyWorld;

		//////

		data.lobbyLocation = new XYZYP();

		// The lobby location is always created. Each of its five values is set only when its key
		// is present; the rest keep XYZYP's defaults.
		if(lobbyX != null)
			data.lobbyLocation.setX(lobbyX);

		if(lobbyY != null)
			data.lobbyLocation.setY(lobbyY);

		if(lobbyZ != null)
			data.lobbyLocation.setZ(lobbyZ);

		if(lobbyYaw != null)
			data.lobbyLocation.setYaw(lobbyYaw.floatValue());

		if(lobbyPitch != null)
			data.lobbyLocation.setPitch(lobbyPitch.floatValue());

		//////

		if(minX != null){
			// The min corner object is created only when minX is present, and minY and minZ are
			// written onto that object. The max corner below follows the same pattern.
			data.minCorner = new XYZD();
			data.minCorner.setX(minX);
		}

		if(minY != null)
			data.minCorner.setY(minY);

		if(minZ != null)
			data.minCorner.setZ(minZ);

		if(maxX != null){
			data.maxCorner = new XYZD();
			data.maxCorner.setX(maxX);
		}

		if(maxY != null)
			data.maxCorner.setY(maxY);

		if(maxZ != null)
			data.maxCorner.setZ(maxZ);

		//////

		if(playersInTeam != null)
			data.playersPerTeam = playersInTeam;

		if(minPlayers != null)
			data.minPlayers = minPlayers;

		if(hasCustomName != null)
			data.hasCustomName = hasCustomName;

		if(customName != null)
			data.customName = customName;

		// teams
		{
			final Map<Team, ArenaStorage2.TeamData> teams = new HashMap<>();

			// Teams are created only for "<team>_enabled" entries whose value is "true". The bed
			// and spawn entries below are ignored for any team not in this map.
			for(Config team: config.getConfigsWhichEndWith("_enabled")){
				if(!team.getValue().equalsIgnoreCase("true"))
					continue;

				final Team teamData = Team.getByName(team.getName().replace("_enabled", ""));

				if(teamData == null)
					continue;

				final ArenaStorage2.TeamData xTeam = new ArenaStorage2.TeamData();
				xTeam.name = teamData;

				teams.put(teamData, xTeam);
			}

			for(Config bed: config.getConfigsWhichEndWith("_bed")){
				final Team teamData = Team.getByName(bed.getName().replace("_bed", ""));

				if(teamData == null)
					continue;

				final ArenaStorage2.TeamData team = teams.get(teamData);

				if(team == null)
					continue;

				// A bed value is "x,y,z,direction". The direction is a legacy number passed to
				// Direction.fromLegacy or a name passed to fromName; a null result leaves the
				// location without a direction. Fewer than four fields or a bad number throws, and
				// the whole arena fails.
				final String[] split = bed.getValue().split("\\,");
				final XYZD location = new XYZD(Double.valueOf(split[0]), Double.valueOf(split[1]), Double.valueOf(split[2]));
				final XYZD.Direction direction = NumberFormatter.isInt(split[3]) ? XYZD.Direction.fromLegacy(Integer.parseInt(split[3])) : XYZD.Direction.fromName(split[3]);

				if(direction != null)
					location.setDirection(direction);

				team.bedLocation = location;
			}

			for(Config spawn: config.getConfigsWhichEndWith("_spawn")){
				final Team teamData = Team.getByName(spawn.getName().replace("_spawn", ""));

				if(teamData == null)
					continue;

				final ArenaStorage2.TeamData team = teams.get(teamData);

				if(team == null)
					continue;

				// A spawn value is "x,y,z,yaw,pitch", with yaw and pitch narrowed to float.
				final String[] split = spawn.getValue().split("\\,");
				final XYZYP location_spawn = new XYZYP(
						Double.valueOf(split[0]), Double.valueOf(split[1]), Double.valueOf(split[2]),
						(float) Double.valueOf(split[3]).doubleValue(),
						(float) Double.valueOf(split[4]).doubleValue()
				);

				team.spawnLocation = location_spawn;
			}

			// The order of teams follows HashMap iteration, not the order in the file.
			data.teams = teams.values().toArray(new ArenaStorage2.TeamData[0]);
		}

        // spawners
		{
			final List<ArenaStorage2.SpawnerData> spawners = new ArrayList<>();

			for(Config spawner: config.getConfigs("itemspawner")){
				// Each "itemspawner" value is "<first field>,x,y,z". The first field goes to
				// SpawnerData unparsed.
				final String[] split = spawner.getValue().split("\\,");
				final XYZ loc = new XYZ(Double.valueOf(split[1]), Double.valueOf(split[2]), Double.valueOf(split[3]));

				spawners.add(new ArenaStorage2.SpawnerData(split[0], loc));
			}

			data.spawners = spawners.toArray(new ArenaStorage2.SpawnerData[0]);
		}

        // spectator location
		if(spectatorPoint != null){
			final String[] split = spectatorPoint.split(",");

			// Unlike bed and spawn values, a malformed spectator point is dropped silently. It
			// must have exactly five numeric fields to be used.
			if(split.length == 5 && NumberFormatter.isDouble(split[0]) && NumberFormatter.isDouble(split[1]) && NumberFormatter.isDouble(split[2]) && NumberFormatter.isDouble(split[3]) && NumberFormatter.isDouble(split[4]))
				data.spectatorLocation = new XYZYP(
						Double.valueOf(split[0]), Double.valueOf(split[1]), Double.valueOf(split[2]),
						(float) Double.valueOf(split[3]).doubleValue(),
						(float) Double.valueOf(split[4]).doubleValue()
				);
		}

		// persistent storage + regen durations history
		if(persistentStorage != null)
			data.persistentStorage = persistentStorage;

		if(regenDurations != null && !regenDurations.isEmpty())
			data.regenDurationsHistory = Arrays.stream(regenDurations.split(";")).mapToDouble(Double::parseDouble).toArray();

		return data;
	}
}
