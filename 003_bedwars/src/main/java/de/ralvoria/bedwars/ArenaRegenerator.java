/*
 * Restores an arena's world from a zip archive in three ordered steps inside a LoadTask: check
 * preconditions, wipe and re-extract the world files, then reload chunks and move players out. A
 * single running flag does two jobs: it blocks a second regeneration while one is in progress, and
 * it acts as a cancel signal that stop() clears and the task checks between steps and for each
 * file. The callback receives true on success, or false with a message for expected failures.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.IoUtil;
import de.ralvoria.bedwars.util.LoadTask;
import de.ralvoria.bedwars.versions.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class ArenaRegenerator implements Regenerator {

	/**
	 * Set before the task starts and cleared on success, on failure or by stop(); while it is
	 * true, regenerate refuses new requests and returns false.
	 */
	private boolean running;
	
	@Override
	public boolean regenerate(final Arena arena, final File file, BiConsumer<Boolean, String> callback){
		if(isRunning())
			return false;
		
		this.running = true;
		final World world = arena.getWorld();
		
		new LoadTask(LoadTask.Type.ArenaRegeneration, arena.getName()){
			@Override
			public void run(){
				try{
					validate(arena, world, file);
					// A phase may end early because stop() cleared the flag; a stopped run returns
					// here without invoking the callback.
					if(!running)
						return;
					
					restoreWorld(arena, world, file);
					if(!running)
						return;
					
					finishRegeneration(arena, world, file);
					
					// Cleared before the callback runs, so the callback itself is able to start
					// another regeneration.
					running = false;
					callback.accept(true, null);
				}catch(Exception e){
					fail(e, callback);
				}
			}
		}.start();
		
		return true;
	}
	
	@Override
	public boolean stop(){
		if(running){
			running = false;
			return true;
		}else
			return false;
	}
	
	@Override
	public boolean isRunning(){
		return this.running;
	}
	
	private void fail(Exception exception, BiConsumer<Boolean, String> callback){
		// Only IllegalStateExceptions that carry a message, such as those thrown by validate, are
		// reported as text; everything else is printed and reported with a null message.
		if(exception instanceof IllegalStateException && exception.getMessage() != null){
			callback.accept(false, exception.getMessage());
		}else{
			exception.printStackTrace();
			callback.accept(false, null);
		}
		
		this.running = false;
	}
	
	private void validate(Arena arena, World world, File file) throws Exception {
		if(!file.exists())
			throw new IllegalStateException("Regeneration file for "+arena.getName()+" is missing");
		if(BedwarsUtil.isMainWorld(world))
			throw new IllegalStateException("It's not possible to regenerate main worlds");
	}
	
	private void restoreWorld(Arena arena, World world, File file) throws Exception {
		final File regionFolder = new File(world.getWorldFolder(), "region/"),
				regionMbwFolder = new File(world.getWorldFolder(), "region_mbw/"),
				poiFolder = new File(world.getWorldFolder(), "poi/");
		
		// Phase 1: Delete old worlds
		IoUtil.delete(regionFolder);
		IoUtil.delete(regionMbwFolder);
		// Point-of-interest files exist only from version 14 on, and only the .mca files among
		// them are deleted; other files in poi stay.
		if(Version.getCurrent().getVersionNumber() >= 14 && poiFolder.exists()){
			for(File poiFile:poiFolder.listFiles()){
				if(!running)
					return;
				if(poiFile == null || poiFile.getName() == null || !poiFile.getName().endsWith(".mca"))
					continue;
				
				poiFile.delete();
			}
		}
		
		// remove dimension folders
		for(File worldFile:world.getWorldFolder().listFiles()){
			// Removes directories whose names start with DIM; plain files with such names are
			// kept.
			if(!worldFile.isFile() && worldFile.getName().startsWith("DIM"))
				IoUtil.delete(worldFile);
		}
		
		// Phase 2: Extract
		try(final ZipFile zipFile = new ZipFile(file)){
			for(Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();){
				if(!running)
					return;
				
				final ZipEntry entry = entries.nextElement();
				
				try(final InputStream inputStream = zipFile.getInputStream(entry)){
					// Top-level entries are staged under region_mbw, while entries with a path
					// keep it relative to the world folder: r.0.0.mca becomes
					// region_mbw/r.0.0.mca, and data/x.dat stays data/x.dat.
					final String targetFileName = (!entry.getName().contains("/") && !entry.getName().contains("\\") ? regionMbwFolder.getName()+"/" : "") + entry.getName();
					final File targetFile = new File(world.getWorldFolder(), targetFileName);
					
					// Skips any entry whose resolved path would leave the world folder, for
					// example a name such as ../other/x.
					if(!isInside(world.getWorldFolder(), targetFile))
						continue;
					
					if(entry.isDirectory()){
						targetFile.mkdirs();
						continue;
					}
					
					if(targetFile.exists())
						targetFile.delete();
					// The archive need not contain directory entries, so each file creates its own
					// parent directories.
					targetFile.getParentFile().mkdirs();
					
					// Write file
					try(final FileOutputStream out = new FileOutputStream(targetFile)){
						IoUtil.copy(inputStream, out);
					}
				}
			}
		}
		
		// Phase 3: Swap worlds
		// Staged files replace region only if extraction produced any; otherwise region keeps
		// whatever the archive extracted into it.
		if(regionMbwFolder.exists()){
			IoUtil.delete(regionFolder);
			regionMbwFolder.renameTo(regionFolder);
		}
	}
	
	private static boolean isInside(File base, File file) throws IOException {
		// The trailing separator makes a sibling such as /srv/world2 fail against the base
		// /srv/world, and canonical paths resolve .. segments first.
		final String basePath = base.getCanonicalPath() + File.separator;
		
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	private void finishRegeneration(final Arena arena, final World world, File file) throws Exception {
		// Drops the cached chunks and reloads them so the loaded world matches the files just
		// written.
		Version.getCurrent().clearChunkCache(world);
		Version.getCurrent().reloadChunks(world);
		
		// Remove players
		new BukkitRunnable(){
			@Override
			public void run(){
				for(Player player:world.getPlayers()){
					if(Version.getCurrent().getVersionNumber() <= 13)
						Version.getCurrent().sendToMainWorld(player);
					else
						player.teleport(BedwarsUtil.getMainWorld().getSpawnLocation());
				}
			}
		}.runTaskLater(MBedwars.plugin, 20L);
	}
}
