/*
 * Regenerates an arena by replacing its world folder with the contents of a zip archive. A
 * main-thread task checks the file and unloads the world. A ManagedThread then deletes the region,
 * poi and DIM data and extracts the archive. A second main-thread task creates the world again
 * under the same name and binds it to the arena. The task field is both the running flag and the
 * cancel signal: stop() clears it, extraction checks it between poi files and zip entries, and the
 * world is not recreated once it is null.
 */
package de.ralvoria.bedwars;


import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class ZipArenaRegenerator implements ArenaRegenerator {

	private BukkitTask task;

	@Override
	public boolean regenerate(Arena2 arena, File file, BiConsumer<Boolean, String> resultConsumer){
		// Only one regeneration per instance at a time; a call made while the task field is set is
		// refused.
		if(isRunning())
			return false;

		// check world & delete
		this.task = Bukkit.getScheduler().runTask(MBedwars.instance, () -> {

			final World world = arena.getWorld();

			// unload map
			try{
				// Failures here are IllegalStateExceptions with a message, which handleError
				// passes on to the consumer.
				unloadWorld(arena, world, file);
			}catch(Exception e){
				handleError(e, resultConsumer);
				return;
			}

			// unzip the file
			new ManagedThread(ManagedThread.ThreadKind.ARENA_REGENERATION, arena.getName(), () -> {

				// Extraction runs off the main thread, so on failure the consumer is called from
				// this thread.
				try{
					extractZipIntoWorld(arena, world, file);
				}catch(Exception e){
					handleError(e, resultConsumer);
					return;
				}

				// A stop() during extraction leaves the task null, so the world is not recreated
				// and the consumer is not called.
				if(this.task == null)
					return;

				this.task = Bukkit.getScheduler().runTask(MBedwars.instance, () -> {
					try{
						final World newWorld = createRegeneratedWorld(arena, world, file);

						arena.setWorld(newWorld);
						newWorld.setGameRuleValue("mobGriefing", "true");

						this.task = null;
						resultConsumer.accept(true, null);
					}catch(Exception e){
						handleError(e, resultConsumer);
					}
				});

			}).start();

		});

		return true;
	}

	@Override
	public boolean stop(){
		if(this.task != null){
			this.task.cancel();
			this.task = null;
			return true;
		}

		return false;
	}

	@Override
	public boolean isRunning(){
		return this.task != null;
	}

	private void handleError(Exception e, BiConsumer<Boolean, String> resultConsumer){
		// Only an IllegalStateException with a message is reported by its text. Anything else
		// prints its stack trace and reports null as the description.
		if(e instanceof IllegalStateException && e.getMessage() != null)
			resultConsumer.accept(false, e.getMessage());
		else {
			e.printStackTrace();
			resultConsumer.accept(false, null);
		}

		this.task = null;
	}

	private void unloadWorld(Arena2 arena, World world, File zipFile) throws Exception {
		if(!zipFile.exists())
			throw new IllegalStateException("Regeneration file for "+arena.getName()+" is missing");

		if(ParseUtil.isMainWorld(world))
			throw new IllegalStateException("It's not possible to regenerate main worlds");

		// teleport players away
		for(Player p:world.getPlayers()){
			BedwarsGlobals.teleportToHubOrLobby(p, false);

			if(p.getWorld() == world)
				p.teleport(ParseUtil.getMainWorld().getSpawnLocation());
		}

		// unload
		Bukkit.unloadWorld(world, false);

		// The world was unloaded without saving just above. Players still listed in it mean the
		// teleports did not all succeed.
		if(!world.getPlayers().isEmpty()){

			throw new IllegalStateException("Failed to unload the world: Couldn't teleport players away, maybe an other plugin blocked it?" +
					" Remaining players: "+world.getPlayers().stream().map(OfflinePlayer::getName).collect(Collectors.joining(", "))+
					"; Main World: "+ParseUtil.getMainWorld().getName());
		}

		// Bukkit can refuse an unload; a world still listed stayed loaded.
		if(Bukkit.getWorlds().contains(world))
			throw new IllegalStateException("Failed to unload the world");
	}

	private void extractZipIntoWorld(Arena2 arena, World world, File zipFile) throws Exception {
		// delete all region files
		final File regionFolder = new File(world.getWorldFolder(), "region/");
		final File regionMbwFolder = new File(world.getWorldFolder(), "region_mbw/");
		final File poiFolder = new File(world.getWorldFolder(), "poi/");

		FileIO.deleteRecursively(regionFolder);
		FileIO.deleteRecursively(regionMbwFolder);

		// Only .mca files in poi are removed, and only on minor version 14 and above.
		if(ServerVersion.getCurrentHandler().getMinorVersion() >= 14 && poiFolder.exists()){ // MC version >= 1.14
			final File[] files = poiFolder.listFiles();

			for(File f:files){
				if(this.task == null)
					return;

				if(f != null
				&& f.getName() != null
				&& f.getName().endsWith(".mca"))
					f.delete();
			}
		}

		// delete any dimension folders
		for(File f:world.getWorldFolder().listFiles()){
			if(!f.isFile() && f.getName().startsWith("DIM"))
				FileIO.deleteRecursively(f);
		}

		// extract files into world
		final String worldFolderPath = world.getWorldFolder().getCanonicalPath() + File.separator;

		try(ZipFile zip = new ZipFile(zipFile)){
			final Enumeration<? extends ZipEntry> en = zip.entries();

			while(en.hasMoreElements()){
				if(this.task == null)
					return;

				final ZipEntry entry = en.nextElement();

				try(InputStream in = zip.getInputStream(entry)){
					// Entries with no path separator are placed in region_mbw: "r.0.0.mca" goes to
					// region_mbw/r.0.0.mca, while "data/x.dat" keeps its path.
					final String outPath = (!entry.getName().contains("/")&&!entry.getName().contains("\\") ? regionMbwFolder.getName()+"/" : "")+entry.getName();
					final File out = new File(world.getWorldFolder(), outPath);

					// Canonical paths are compared, so an entry such as "../x" that resolves
					// outside the world folder is rejected before anything is written.
					if(!out.getCanonicalPath().startsWith(worldFolderPath))
						throw new IllegalStateException("Regeneration file for "+arena.getName()+" contains an entry outside of the world folder: "+entry.getName());

					if(entry.isDirectory()){
						out.mkdirs();
						continue;
					}

					if(out.exists())
						out.delete();
					out.getParentFile().mkdirs();

					try(FileOutputStream outStream = new FileOutputStream(out)){
						FileIO.copy(in, outStream);
					}
				}
			}
		}

		// finally, rename (if necessary) the region_mbw folder to the minecraft region folder
		if(regionMbwFolder.exists()){
			// When region_mbw was filled, it replaces region entirely, so any region files the zip
			// held under region/ are discarded in that case.
			FileIO.deleteRecursively(regionFolder);
			regionMbwFolder.renameTo(regionFolder);
		}
	}

	private World createRegeneratedWorld(Arena2 arena, World world, File zipFile) throws Exception {
		// Uses the same name as the unloaded world, so the freshly extracted folder is loaded with
		// the old world's creation settings.
		final WorldCreator wc = new WorldCreator(world.getName()).copy(world);

		return Bukkit.createWorld(wc);
	}

}
