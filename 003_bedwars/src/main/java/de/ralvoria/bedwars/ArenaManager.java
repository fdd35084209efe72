/*
 * Reads and writes arena definitions stored as one .cfg file per arena. loadArenas waits three
 * ticks through a BukkitRunnable, then starts a LoadTask. The task clears the registry, parses
 * every file through loadArena, loads entities, finishes the config reload and notifies listeners.
 * loadArena turns one file into an Arena and fills in defaults. It hands registration, recovery of
 * a status left over from a shutdown, a re-save and the per-arena listener call to a Synchronizer
 * block. saveArena writes the same keys back, and loadWorld creates a missing world and attaches
 * it to the arena or its lobby.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.EnableArenaEvent;
import de.ralvoria.bedwars.config.Config;
import de.ralvoria.bedwars.game.DropType;
import de.ralvoria.bedwars.game.Team;
import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.game.arena.ArenaStatus;
import de.ralvoria.bedwars.game.arena.Flag;
import de.ralvoria.bedwars.game.arena.RegenerationType;
import de.ralvoria.bedwars.game.location.XYZ;
import de.ralvoria.bedwars.game.location.XYZD;
import de.ralvoria.bedwars.game.location.XYZYP;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.util.ItemUtil;
import de.ralvoria.bedwars.util.LoadTask;
import de.ralvoria.bedwars.util.Synchronizer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitRunnable;

public class ArenaManager {
	
	/**
	 * Guards against overlapping loads: set when loadArenas is called, cleared near the end of the
	 * load task, and reported by isLoading.
	 */
	private static boolean loadScheduled = false;
	private static LoadTask loaderThread;
	/**
	 * Arena names, each file name without ".cfg", collected at the start of a load and cleared
	 * again once all files are parsed. Within this class it therefore holds entries only while the
	 * load task runs; hasArena reads it.
	 */
	private static final List<String> arenaNames = new ArrayList<>();
	
	/**
	 * Notified once per arena from loadArena's Synchronizer block, and once more when loadArenas'
	 * task has gone through all files.
	 */
	public static List<ArenaListener> listeners = new ArrayList<ArenaListener>();
	
	/**
	 * A second call while a load is pending returns at once. Otherwise the work starts on a
	 * BukkitRunnable three ticks later, which builds and starts the LoadTask that does the actual
	 * reading.
	 */
	@Deprecated
	public static void loadArenas(){
		if(loadScheduled)
			return;
		loadScheduled = true;
		
		// On a platform that can't run tasks nothing is scheduled, and loadScheduled stays set.
		if(!MBedwars.getPlatform().isTaskable())
			return;
		
		new BukkitRunnable(){
			public void run(){
				loaderThread = new LoadTask(LoadTask.Type.ConfigLoad_Arenas){
					public void run(){
						// Both the registry and the name list are emptied first, so a reload
						// starts from nothing instead of adding arenas a second time.
						BedwarsUtil.arenas.clear();
						arenaNames.clear();
						
						//load arenanames
						for(File f:BedwarsUtil.arenaDataFile.listFiles()){
							// Only regular files ending in .cfg count, and the suffix is cut off:
							// "castle.cfg" gives the arena name "castle".
							if(f.isFile() && f.getName().endsWith(".cfg"))
								arenaNames.add(f.getName().substring(0, f.getName().length() - ".cfg".length()));
						}
						
						//load arenas
						for(File f:BedwarsUtil.arenaDataFile.listFiles()){
							if(f.isFile() && f.getName().endsWith(".cfg")){
								Arena arena = null;
								// Bad numbers and too-short comma lists in a file throw out of
								// loadArena. They are printed here so that one broken file doesn't
								// stop the remaining files from loading.
								try {
									arena = loadArena(f.getName().substring(0, f.getName().length() - ".cfg".length()), true);
								} catch(NumberFormatException | ArrayIndexOutOfBoundsException e){
									e.printStackTrace();
								}
								if(arena == null)
									new java.rmi.UnexpectedException(f.getName().substring(0, f.getName().length() - ".cfg".length()));
							}
						}
						
						//clear manager
						arenaNames.clear();
						
						//load entities
						new Synchronizer(true) {
							public void run(){
								// Entities are loaded only if they aren't loaded yet, after every
								// arena file has been read.
								if(!BedwarsUtil.entitiesLoaded)
									BedwarsUtil.loadEntities();
							}
						};
						
						//finish reload
						Config.finishReload();
						
						// Cleared before the listeners run, so they already see isLoading() as
						// false.
						loadScheduled = false;
						
						//fire events
						for(ArenaListener listener:listeners)
							listener.onArenasLoaded();
					}
				};
				
				// The task is kept in loaderThread so that getLoaderThread can return it.
				loaderThread.start();
			}
		}.runTaskLater(MBedwars.plugin, 3L);
	}
	
	/**
	 * Builds the path name + ".cfg" inside BedwarsUtil.arenaDataFile; the file need not exist.
	 */
	public static File getArenaFile(String name){
		return new File(BedwarsUtil.arenaDataFile, name + ".cfg");
	}
	
	/**
	 * Writes every arena currently in BedwarsUtil.arenas through saveArena.
	 */
	public static void saveAll(){
		for(Arena arena:BedwarsUtil.arenas)
			saveArena(arena);
	}
	
	/**
	 * Reads the arena's file again instead of looking in the registry. The result is a new Arena,
	 * which loadArena's Synchronizer block also registers and saves. Returns null when the file is
	 * missing.
	 */
	@Nullable
	public static Arena getArena(String name){
		return loadArena(name, false);
	}
	
	/**
	 * Builds an Arena from data/arenadata/<name>.cfg, applying each key only when it is present,
	 * so missing keys leave the Arena's defaults. The load flag is passed on to loadWorld. Returns
	 * null if the file doesn't exist. A malformed number or a short comma list throws
	 * NumberFormatException or ArrayIndexOutOfBoundsException.
	 */
	@Nullable
	private static Arena loadArena(String name, boolean load){
		//get file
		Arena arena = new Arena();
		
		arena.setName(name);
		ConfigManager cm2 = new ConfigManager(MBedwars.plugin.getName(), "data/arenadata/" + name + ".cfg", false);
		
		//if wasnt found
		if(!cm2.exists())
			return null;
		
		//load it
		cm2.load();
		
		// Values are read as nullable objects, and each is applied below only when it is non-null.
		String world = cm2.getConfigString("world");
		String worldEnvironment = cm2.getConfigString("worldEnv");
		String icon = cm2.getConfigString("icon");
		String madeby = cm2.getConfigString("madeby");
		String status = cm2.getConfigString("status");
		String lobbyWorldName = cm2.getConfigString("lobbyWorld");
		String lobbyWorldEnvironment = cm2.getConfigString("lobbyWorldEnv");
		Double lobbyX = cm2.getConfigDouble("lobbyX");
		Double lobbyY = cm2.getConfigDouble("lobbyY");
		Double lobbyZ = cm2.getConfigDouble("lobbyZ");
		Double lobbyYaw = cm2.getConfigDouble("lobbyYaw");
		Double lobbyPitch = cm2.getConfigDouble("lobbyPitch");
		Double minX = cm2.getConfigDouble("minX");
		Double minY = cm2.getConfigDouble("minY");
		Double minZ = cm2.getConfigDouble("minZ");
		Double maxX = cm2.getConfigDouble("maxX");
		Double maxY = cm2.getConfigDouble("maxY");
		Double maxZ = cm2.getConfigDouble("maxZ");
		String regentype = cm2.getConfigString("rt");
		Integer teamplayers = cm2.getConfigInt("playersinteam");
		String spectatorPoint = cm2.getConfigString("spectator-point");
		
		// The environment is set before the world, so a missing world is created with the stored
		// environment.
		if (worldEnvironment != null) {
			World.Environment env = EntityUtil.parseEnvironment(worldEnvironment);
			
			if(env != null)
				arena.setWorldEnvironment(env);
		}
		
		// worldName is kept even when the world isn't loaded, so saveArena writes it back. A
		// missing world goes to loadWorld with target 0, which sets it on the arena if creation
		// succeeds.
		if (world != null){
			World w = Bukkit.getWorld(world);
			arena.worldName = world;
			
			if(w != null)
				arena.setWorld(w);
			else {
				BedwarsLogger.warn("WARNING: The world '" + world + "' doesn't exist!!", arena);
				loadWorld(world, arena.getWorldEnvironment(), arena, 0, load);
			}
		}
		
		if (icon != null)
			arena.setIcon(ItemUtil.fromString(icon));
		
		if (madeby != null)
			arena.setMadeBy(madeby);
		
		// The status is stored as a numeric id, so "2" goes through ArenaStatus.fromId(2). A
		// non-numeric value throws NumberFormatException.
		if (status != null)
			arena.setStatus(ArenaStatus.fromId(Integer.valueOf(status)), true);
		
		if (lobbyWorldEnvironment != null) {
			World.Environment env = EntityUtil.parseEnvironment(lobbyWorldEnvironment);
			
			if(env != null)
				arena.setLobbyWorldEnvironment(env);
		}
		
		// Handled like the arena world, except that a missing lobby world uses target 1, so
		// loadWorld sets it on the lobby location.
		if (lobbyWorldName != null){
			World w = Bukkit.getWorld(lobbyWorldName);
			arena.lobbyWorldName = lobbyWorldName;
			
			if(w != null)
				arena.getLobby().setWorld(w);
			else {
				BedwarsLogger.warn("WARNING: The (lobby) world '" + lobbyWorldName + "' doesn't exists!!", arena);
				loadWorld(lobbyWorldName, arena.getLobbyWorldEnvironment(), arena, 1, load);
			}
		}
		
		if(lobbyX != null)
			arena.getLobby().setX(lobbyX);
		if(lobbyY != null)
			arena.getLobby().setY(lobbyY);
		if(lobbyZ != null)
			arena.getLobby().setZ(lobbyZ);
		
		if(lobbyYaw != null)
			arena.getLobby().setYaw(lobbyYaw.floatValue());
		if(lobbyPitch != null)
			arena.getLobby().setPitch(lobbyPitch.floatValue());
		
		if(minX != null)
			arena.getPosMin().setX(minX);
		// Height bounds are clamped to 0..255: a stored minY of -5 becomes 0, and a maxY of 300
		// becomes 255.
		if(minY != null)
			arena.getPosMin().setY((minY >= 0 ? minY : 0));
		if(minZ != null)
			arena.getPosMin().setZ(minZ);
		if(maxX != null)
			arena.getPosMax().setX(maxX);
		if(maxY != null)
			arena.getPosMax().setY((maxY <= 255 ? maxY : 255));
		if(maxZ != null)
			arena.getPosMax().setZ(maxZ);
		
		if(regentype != null)
			arena.setRegenerationType(RegenerationType.fromName(regentype));
		
		if(teamplayers != null)
			arena.setTeamPlayers(teamplayers);
		
		//flags
		for(de.ralvoria.bedwars.libraries.configmanager2.objects.Config cfg:cm2.getConfigsWhichStartWith("flag-")){
			Flag flag = arena.getFlag(cfg.getName().replaceFirst("flag-", ""));
			if(flag == null)
				continue;
			
			Object obj = flag.getType().parse(cfg.getValue());
			if(obj == null)
				continue;
			
			flag.setValue(obj);
		}
		
		//teams
		for(de.ralvoria.bedwars.libraries.configmanager2.objects.Config cfg:cm2.getConfigsWhichEndWith("_enabled")){
			// Only the value "true", in any case, enables a team. "Red_enabled" set to true
			// enables the team found by the name "Red"; unknown team names are ignored.
			if(cfg.getValue().equalsIgnoreCase("true")){
				Team team = Team.getByName((CommandSender) null, cfg.getName().replace("_enabled", ""));
				if(team != null)
					arena.getTeams().enableTeam(team);
			}
		}
		
		for(de.ralvoria.bedwars.libraries.configmanager2.objects.Config cfg:cm2.getConfigsWhichEndWith("_bed")){
			Team team = Team.getByName((CommandSender) null, cfg.getName().replace("_bed", ""));
			if(team != null){
				// A bed value is x,y,z,d: "10.5,64,-3,2" gives XYZD(10.5, 64.0, -3.0, 2). Fewer
				// than four parts throws.
				String[] args = cfg.getValue().split("\\,");
				XYZD loc = new XYZD(Double.valueOf(args[0]), Double.valueOf(args[1]), Double.valueOf(args[2]), Integer.valueOf(args[3]));
				arena.getTeams().setBed(loc, team);
			}
		}
		
		for(de.ralvoria.bedwars.libraries.configmanager2.objects.Config cfg:cm2.getConfigsWhichEndWith("_spawn")){
			Team team = Team.getByName((CommandSender) null, cfg.getName().replace("_spawn", ""));
			if(team != null){
				// A spawn value is x,y,z,yaw,pitch, with yaw and pitch narrowed to float.
				String[] args = cfg.getValue().split("\\,");
				XYZYP loc = new XYZYP(Double.valueOf(args[0]), Double.valueOf(args[1]), Double.valueOf(args[2]), Double.valueOf(args[3]).floatValue(), Double.valueOf(args[4]).floatValue());
				arena.getTeams().setSpawn(loc, team);
			}
		}
		
		// Each itemspawner entry is "type,x,y,z". Entries whose drop type name is unknown are
		// dropped without a message.
		for(de.ralvoria.bedwars.libraries.configmanager2.objects.Config cfg:cm2.getConfigs("itemspawner")){
			String[] args = cfg.getValue().split("\\,");
			
			//get dropType
			DropType type = DropType.fromName(args[0]);
			
			if(type == null)
				continue;
			
			arena.addItemSpawner(type, new XYZ(Double.valueOf(args[1]), Double.valueOf(args[2]), Double.valueOf(args[3])));
		}
		
		//spectator point
		if(spectatorPoint != null){
			String[] args = spectatorPoint.split(",");
			// Unlike beds and spawns, a malformed spectator point is ignored: it is used only when
			// it has exactly five numeric parts.
			if(args.length == 5 && BedwarsUtil.isDouble(args[0]) && BedwarsUtil.isDouble(args[1]) && BedwarsUtil.isDouble(args[2]) && BedwarsUtil.isDouble(args[3]) && BedwarsUtil.isDouble(args[4]))
				arena.setSpectatorPoint(new XYZYP(Double.valueOf(args[0]), Double.valueOf(args[1]), Double.valueOf(args[2]), Double.valueOf(args[3]).floatValue(), Double.valueOf(args[4]).floatValue()));
		}
		
		// An arena with no enabled team falls back to Red and Blue.
		if(arena.getTeams().getEnabledTeams().size() == 0){
			arena.getTeams().enableTeam(Team.Red);
			arena.getTeams().enableTeam(Team.Blue);
		}
		
		//add arena
		new Synchronizer(){
			// Registers the arena, recovers a status left over from a shutdown during play, saves
			// the arena, and calls onArenaLoaded on each listener.
			public void run(){
				//add arena
				BedwarsUtil.registerArena(arena);
				
				//check if arena was crashing while closing
				if(arena.getStatus() == ArenaStatus.Running || arena.getStatus() == ArenaStatus.Resetting || arena.getStatus() == ArenaStatus.EndLobby || arena.getStatus() == ArenaStatus.Lobby){
					ArenaStatus newStatus = null;
					
					//fire event
					EnableArenaEvent enableArenaEvent = new EnableArenaEvent(arena, arena.getProblems());
					
					Bukkit.getPluginManager().callEvent(enableArenaEvent);
					
					if(enableArenaEvent.getCrashMessages().size() >= 1){
						newStatus = ArenaStatus.Stopped;
						
						BedwarsLogger.warn("Stopped arena because it has " + enableArenaEvent.getCrashMessages().size() +  " problems.", arena);
					} else if(arena.getStatus() == ArenaStatus.Lobby)
						newStatus = ArenaStatus.Lobby;
					else
						newStatus = ArenaStatus.Resetting;
					
					// The arena passes through Stopped before newStatus is applied.
					arena.setStatus(ArenaStatus.Stopped, true);
					arena.setStatus(newStatus);
					
					//save arena
					saveArena(arena);
				}
				
				//save arena
				saveArena(arena);
				
				//fire loaded event
				for(ArenaListener listener:listeners)
					listener.onArenaLoaded(arena);
			}
		};
		
		//return arena
		return arena;
	}
	
	/**
	 * Rewrites the arena's file from its current state. An arena that isn't in BedwarsUtil.arenas
	 * is written only when no file exists yet, so it can't overwrite an existing file.
	 */
	public static void saveArena(Arena arena){
		//get file
		ConfigManager cm2 = new ConfigManager(MBedwars.plugin.getName(), "data/arenadata/" + arena.getName() + ".cfg");
		
		//skip if arena isnt registered but its file exists
		if(!BedwarsUtil.arenas.contains(arena) && cm2.exists())
			return;
		
		//save it
		cm2.addComment("Stay carefully here!");
		cm2.addEmptyLine();
		cm2.addConfig("world", (arena.worldName != null ? arena.worldName:"null"));
		cm2.addConfig("worldEnv", arena.getWorldEnvironment().name());
		cm2.addConfig("icon", ItemUtil.toKeyString(arena.getIcon()));
		cm2.addConfig("madeby", arena.getMadeBy());
		cm2.addConfig("status", arena.getStatus().getID());
		
		// Lobby fields are written only when a lobby world name is set.
		if (arena.lobbyWorldName != null){
			cm2.addConfig("lobbyWorld", arena.lobbyWorldName);
			cm2.addConfig("lobbyWorldEnv", arena.getLobbyWorldEnvironment().name());
			cm2.addConfig("lobbyX", arena.getLobby().getX());
			cm2.addConfig("lobbyY", arena.getLobby().getY());
			cm2.addConfig("lobbyZ", arena.getLobby().getZ());
			cm2.addConfig("lobbyYaw", arena.getLobby().getYaw());
			cm2.addConfig("lobbyPitch", arena.getLobby().getPitch());
		}
		
		// Region bounds are written only for the Region regeneration type, although loadArena
		// reads them whenever they are present.
		if(arena.getRegenerationType() == RegenerationType.Region){
			cm2.addConfig("minX", arena.getPosMin().getX());
			cm2.addConfig("minY", arena.getPosMin().getY());
			cm2.addConfig("minZ", arena.getPosMin().getZ());
			cm2.addConfig("maxX", arena.getPosMax().getX());
			cm2.addConfig("maxY", arena.getPosMax().getY());
			cm2.addConfig("maxZ", arena.getPosMax().getZ());
		}
		
		cm2.addConfig("rt", arena.getRegenerationType().name());
		
		if(arena.getSpectatorPoint() != null)
			cm2.addConfig("spectator-point", arena.getSpectatorPoint().getX() + "," + arena.getSpectatorPoint().getY() + "," + arena.getSpectatorPoint().getZ() + "," + arena.getSpectatorPoint().getYaw() + "," + arena.getSpectatorPoint().getPitch());
		
		cm2.addConfig("playersinteam", arena.getTeamPlayers());
		
		//flags
		for(Flag flag:arena.getFlags()){
			// Each flag is stored under "flag-" + its name, the prefix that loadArena strips off
			// again.
			cm2.addConfig("flag-" + flag.getName(), flag.compse());
		}
		
		//teams
		if(arena.getRegenerationType().hasTeamSettings()){
			for(Team team:Team.values()){
				boolean teamEnabled = arena.getTeams().getEnabledTeams().contains(team);
				cm2.addConfig(team.name() + "_enabled", teamEnabled);
				
				XYZD bed = arena.getTeams().getBed(team);
				XYZYP spawn = arena.getTeams().getSpawn(team);
				
				if(bed != null)
					cm2.addConfig(team.name() + "_bed", bed.getX() + "," + bed.getY() + "," + bed.getZ() + "," + bed.getD());
				if(spawn != null)
					cm2.addConfig(team.name() + "_spawn", spawn.getX() + "," + spawn.getY() + "," + spawn.getZ() + "," + spawn.getYaw() + "," + spawn.getPitch());
			}
			
			for(Map.Entry<DropType, XYZ> entity:arena.getItemSpawners().entrySet()){
				DropType type = entity.getKey();
				XYZ loc = entity.getValue();
				
				// Written as "id,x,y,z", the layout loadArena splits. A drop type without an id is
				// logged and left out.
				if(type.getId() != null)
					cm2.addConfig("itemspawner", type.getId() + "," + loc.getX() + "," + loc.getY() + "," + loc.getZ());
				else
					BedwarsLogger.info("Tried to save a corrupted itemspawner at arena '" + arena.getName() + "'");
			}
		}
		
		cm2.save();
	}
	
	/**
	 * Case-insensitive match against arenaNames, which this class fills only while loadArenas'
	 * task runs.
	 */
	public static boolean hasArena(String name){
		for(String arenaName:arenaNames){
			if(arenaName.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}
	
	/**
	 * Creates the world with the plugin's generator inside a Synchronizer block. On success,
	 * target 0 stores the world as the arena world and 1 as the lobby world. Any other target
	 * prints a stack trace; a failed creation is logged as a warning.
	 */
	private static void loadWorld(final String worldName, final World.Environment env, final Arena arena, final int target, boolean loadSync){
		BedwarsLogger.info("Trying to load world " + worldName + " as " + env + "...", arena);
		
		//run sync
		new Synchronizer(true) {
			public void run(){
				//create world
				if(EntityUtil.createWorld(new WorldCreator(worldName).environment(env).generator(WorldGenerators.getGenerator()))){
					BedwarsLogger.info("Success loading world '" + worldName + "'!", arena);

					switch (target) {
					case 0:
						arena.setWorld(Bukkit.getWorld(worldName));
						break;
					case 1:
						arena.getLobby().setWorld(Bukkit.getWorld(worldName));
						break;
					default:
						new java.rmi.UnexpectedException("type = " + target).printStackTrace();
						break;
					}
				} else {
					BedwarsLogger.warn("Failed loading world '" + worldName + "'.", arena);
				}
			}
		};
	}
	
	public static boolean isLoading(){
		return loadScheduled;
	}
	
	public static LoadTask getLoaderThread(){
		return loaderThread;
	}
	
	/**
	 * Returns the live list itself, not a copy.
	 */
	public static List<String> getArenaNames(){
		return arenaNames;
	}
	
	/**
	 * Callbacks for the objects in listeners: onArenaLoaded for each arena that loadArena parses,
	 * and onArenasLoaded after loadArenas' task has gone through all files.
	 */
	public interface ArenaListener {
		
		public void onArenaLoaded(Arena arena);
		
		public void onArenasLoaded();
	}

}
