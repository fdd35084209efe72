package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Regenerates an arena by loading its whole game world anew: from a zip of the world's region files
 * (WorldZipLoader) or, for slime worlds, from a .slime file (SlimeWorldLoader).
 */
public class WorldRegenerator extends Regenerator {

	/**
	 * The folders of a world whose files go into the zip. The files of "region" are stored without
	 * a folder, the others with theirs (WorldZipLoader extracts them the same way).
	 */
	private static final String[] SAVED_FOLDERS = { "region", "entities", "poi" };

	/**
	 * Kept so that stop can cancel a load still in progress.
	 */
	private volatile WorldLoadStep step;

	public WorldRegenerator(Arena2 arena, @Nullable Consumer<RegenerationResult> callback){
		super(arena, callback);
	}

	@Override
	protected void load(File file, Runnable callback){
		final WorldLoadStep step = this.arena.isSlimeWorld() ? new SlimeWorldLoader() : new WorldZipLoader();

		this.step = step;
		step.run(this.arena, file, callback, e -> {
			e.printStackTrace();
			stopWith("An error occurred while loading the world: " + e.getMessage());
		});
	}

	@Override
	protected void stop(){
		final WorldLoadStep step = this.step;

		if(step == null)
			return;

		// Cleared before cancel, so a second stop does nothing.
		this.step = null;
		step.cancel(null);
	}

	@Override
	protected void writeFile(File file, SaveBlocksOperation op){
		final World world = this.arena.getGameWorld();

		if(world == null){
			op.finish(SaveBlocksOperation.Result.UNKNOWN);
			return;
		}

		final List<World> worlds = Bukkit.getWorlds();

		// The first of Bukkit.getWorlds() is the main world, which is never saved as an arena.
		if(!worlds.isEmpty() && worlds.get(0) == world){
			op.finish(SaveBlocksOperation.Result.FAILED_IS_MAIN_WORLD);
			return;
		}

		// Saving is refused while any player is in the world.
		if(!world.getPlayers().isEmpty()){
			op.finish(SaveBlocksOperation.Result.FAILED_WORLDPLAYERS);
			return;
		}

		// slime worlds are stored by their plug-in
		if(this.arena.isSlimeWorld()){
			final SlimeBackendSelector slime = ServiceRegistry.hookManager.getHook(SlimeBackendSelector.class);

			if(slime == null){
				op.finish(SaveBlocksOperation.Result.FAILED_NO_REGENERATOR);
				return;
			}

			try{
				slime.saveWorldTo(world, file, this.arena.getWorldData());
				op.finish(SaveBlocksOperation.Result.SUCCESS);
			}catch(Exception e){
				e.printStackTrace();
				op.finish(SaveBlocksOperation.Result.UNKNOWN);
			}

			return;
		}

		// write the region files to the disk first, then zip them off the main thread
		world.save();

		final File worldFolder = world.getWorldFolder();

		// A size-based guess; see estimateMillis.
		op.notifyEta(estimateMillis(worldFolder));

		ServiceRegistry.fileLockManager.lockFileAsync(file, true, locked -> {
			SaveBlocksOperation.Result result = SaveBlocksOperation.Result.SUCCESS;

			// The zip is closed first, then the lock in finally, even when zipping fails. Any
			// exception makes the result UNKNOWN.
			try(ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(locked.getOutputStream(), 64 * 1024))){
				for(String folderName:SAVED_FOLDERS){
					final File[] files = new File(worldFolder, folderName).listFiles();

					// listFiles gives null for a missing folder, e.g. a world without "entities".
					if(files == null)
						continue;

					for(File regionFile:files){
						if(!regionFile.isFile())
							continue;

						// E.g. region/r.0.0.mca is stored as "r.0.0.mca", while entities/r.0.0.mca
						// keeps its folder.
						final String name = folderName.equals("region") ? regionFile.getName() : folderName + "/" + regionFile.getName();

						zip.putNextEntry(new ZipEntry(name));
						copy(regionFile, zip);
						zip.closeEntry();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				result = SaveBlocksOperation.Result.UNKNOWN;
			}finally{
				locked.closeQuietly();
			}

			final SaveBlocksOperation.Result finalResult = result;

			// op.finish always runs on the main thread, whichever thread did the zipping.
			Scheduler.runOnMainThread(() -> op.finish(finalResult));
		});
	}

	private static void copy(File file, OutputStream out) throws IOException {
		final byte[] buffer = new byte[8192];

		try(InputStream in = new FileInputStream(file)){
			int len;

			while((len = in.read(buffer)) > 0)
				out.write(buffer, 0, len);
		}
	}

	/**
	 * A rough guess of how long zipping takes: about 20 MB per second.
	 */
	private static long estimateMillis(File worldFolder){
		long bytes = 0;

		for(String folderName:SAVED_FOLDERS){
			final File[] files = new File(worldFolder, folderName).listFiles();

			if(files == null)
				continue;

			for(File file:files)
				bytes += file.length();
		}

		// Bytes / 20480 gives milliseconds at about 20 MB per second. E.g. a 200 MB world
		// (209,715,200 bytes) gives 10,240 ms.
		return bytes / (20L * 1024L);
	}
}
