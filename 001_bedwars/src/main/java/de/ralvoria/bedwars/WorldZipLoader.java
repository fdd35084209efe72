/*
 * Restores an arena world from a zip archive. The chain runs the base step and locks the archive.
 * It deletes the world's region, region_mbw, poi, entities and DIM folders, then extracts the
 * entries into the world folder. Back on the main thread, it creates the world and binds it to the
 * arena. Entries without a directory part go into region_mbw, which replaces region once
 * extraction ends.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.ExecutionChain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;

public class WorldZipLoader extends WorldLoadStep {

	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public ExecutionChain buildChain(Arena2 arena, File parentFolder, ExecutionChain chain) {
		final World world = arena.getGameWorld();
		final File worldFolder;

		// The target folder is fixed when the chain is built: the loaded world's folder, or a
		// folder named after the arena's world in the world container.
		if (world != null)
			worldFolder = world.getWorldFolder();
		else
			worldFolder = new File(Bukkit.getWorldContainer(), arena.getGameWorldName());

		return chain
				// first: run the base step
				.thenLoose((runnable, consumer) -> runStep(arena, parentFolder, runnable, consumer, false))
				// next: lock the file and later on we extract that to the (possibly new) world folder
				.<FileLockManager.LockedFile>thenConsumer(consumer -> {
					ServiceRegistry.fileLockManager.lockFileAsync(parentFolder, false, consumer);
				}, file -> {
					try {
						extractWorld(worldFolder, file);
					} finally {
						// The lock is released even if extraction throws.
						file.closeQuietly();
					}
				})
				// make sure we are back in sync
				.sync()
				// lastly: accept the world
				.then(() -> {
					final World newWorld = createWorld(arena, world);

					arena.setWorld(newWorld, false);
					// Set through the string-based, deprecated game-rule call.
					newWorld.setGameRuleValue("mobGriefing", "true");
				});
	}

	@SneakyThrows
	@SuppressWarnings("deprecation")
	private void extractWorld(File worldFolder, FileLockManager.LockedFile lockedFile) {
		final File regionFolder = new File(worldFolder, "region");
		final File newRegionFolder = new File(worldFolder, "region_mbw");

		// clean up old world folder
		IOUtil.deleteRecursively(regionFolder);
		IOUtil.deleteRecursively(newRegionFolder);

		IOUtil.deleteRecursively(new File(worldFolder, "poi")); // poi == point of interests
		IOUtil.deleteRecursively(new File(worldFolder, "entities"));

		// Folders whose names start with DIM hold other dimensions; they are deleted so none
		// survives from earlier contents.
		final File[] otherDims = worldFolder.listFiles();

		for (File otherDim: otherDims != null ? otherDims : new File[0]) {
			if (otherDim.isFile())
				continue;

			if (!otherDim.getName().startsWith("DIM"))
				continue;

			IOUtil.deleteRecursively(otherDim);
		}

		// extract
		byte[] buffer = new byte[4096];
		// The trailing separator makes the prefix check exact, so a sibling folder such as world2
		// does not pass as inside world.
		final String worldFolderPath = worldFolder.getCanonicalPath() + File.separator;

		try (
				ZipInputStream inputStream = new ZipInputStream(lockedFile.getInputStream())
		){
			ZipEntry zipEntry;

			while ((zipEntry = inputStream.getNextEntry()) != null) {
				// Stops mid-archive once the step is no longer running; files already written stay
				// in place.
				if (!isRunning())
					return;

				String path;

				// Entries with a directory part keep their path; a bare name such as r.0.0.mca
				// goes into region_mbw.
				if (zipEntry.getName().contains("/") || zipEntry.getName().contains("\\"))
					path = zipEntry.getName();
				else
					path = newRegionFolder.getName() + "/" + zipEntry.getName();

				File file = new File(worldFolder, path);

				// Rejects any entry whose resolved path leaves the world folder, e.g. one using
				// "..".
				if (!file.getCanonicalPath().startsWith(worldFolderPath))
					throw new IOException("Zip entry is outside of the world folder: " + zipEntry.getName());

				if (zipEntry.isDirectory()) {
					file.mkdirs();
					continue;
				}

				if (file.exists())
					file.delete();

				// Parent folders are created because the archive need not contain directory
				// entries.
				file.getParentFile().mkdirs();

				try (FileOutputStream outputStream = new FileOutputStream(file)){
					int len;

					// read on a ZipInputStream stops at the end of the current entry, so each file
					// receives only its own bytes.
					while ((len = inputStream.read(buffer)) > 0)
						outputStream.write(buffer, 0, len);
				}
			}
		}

		// The extracted region files replace the old folder only if the archive actually produced
		// region_mbw.
		if (newRegionFolder.exists()) {
			IOUtil.deleteRecursively(regionFolder);
			newRegionFolder.renameTo(regionFolder);
		}
	}

	private World createWorld(Arena2 arena, @Nullable World oldWorld) {
		final String worldName = arena.getGameWorldName();
		final WorldCreator creator;

		// An existing world's settings are copied; otherwise the environment comes from the arena
		// and the generator from the version adapter.
		if (oldWorld != null)
			creator = new WorldCreator(worldName).copy(oldWorld);
		else
			creator = new WorldCreator(worldName).environment(arena.getWorldEnvironment()).generator(ServerVersion.getNms().createChunkGenerator());

		WorldInitListener.addPendingWorld(worldName);

		return Bukkit.createWorld(creator);
	}
}
