/*
 * Loads and saves one arena's special blocks and persistent holograms as JSON arrays in two files,
 * blocks.json and holograms.json, inside a data folder. load reads both files through readFiles on
 * the calling thread. saveAsync and saveNow both pass writeFiles to the file lock manager's
 * execute method, and saveAsync then schedules its callback on the main thread. readFiles and
 * writeFiles are synchronized on the instance, so a read and a write through the same object never
 * run at once.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.SpecialBlock;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonArray;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;

import java.io.File;

import org.bukkit.Location;

public class ArenaPersistence implements Persistence {

	private final WorldUtil arena;
	private final File dataFolder;
	/**
	 * Set only when readFiles throws, and never cleared, so it holds for the rest of this
	 * instance's life.
	 */
	private boolean unreadable;

	public ArenaPersistence(final WorldUtil arena, final File dataFolder) {
		this.arena = arena;
		this.dataFolder = dataFolder;
	}

	@Override
	public void load() {
		// Errors are printed, not thrown, so a broken file leaves the arena without those entries
		// instead of failing the caller. The files are then left as they are and never written.
		try {
			readFiles();
		} catch (final Exception e) {
			e.printStackTrace();
			this.unreadable = true;
		}
	}

	@Override
	public void saveAsync(final Runnable onFinish) {
		ServiceRegistry.fileLockManager.execute(() -> {
			try {
				writeFiles();
			} catch (final Exception e) {
				e.printStackTrace();
			}

			// Runs even when writing failed, because the exception is caught and printed above.
			Scheduler.runOnMainThread(onFinish);
		});
	}

	@Override
	public void saveNow() {
		ServiceRegistry.fileLockManager.execute(() -> {
			try {
				writeFiles();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		});
	}

	private synchronized void readFiles() {
		final File blocksFile = new File(this.dataFolder, "blocks.json");
		final File hologramsFile = new File(this.dataFolder, "holograms.json");

		// blocks
		ServiceRegistry.fileLockManager.readFile(blocksFile, reader -> {
			// Each element is an object with type, x, y, z, a data object and the persistent-api
			// storage. A missing field or a file that is not an array throws out to load, which
			// stops the rest of the file.
			for (final JsonElement element : ConfigUtil.GSON.fromJson(reader, JsonArray.class)) {
				final JsonObject json = element.getAsJsonObject();
				final BlockType blockType = BlockType.fromId(json.get("type").getAsString());

				// Unknown type ids are skipped silently, so the entry disappears on the next save.
				if (blockType == null)
					continue;

				final SpecialBlockImpl specialBlock = SpecialBlockImpl.create(
						blockType, this.arena,
						json.get("x").getAsInt(),
						json.get("y").getAsShort(),
						json.get("z").getAsInt());

				// load block data
				try {
					// A block whose data fails to load is dropped without being added to the
					// arena. The Throwable is caught per entry, so the other blocks still load.
					specialBlock.load(json.getAsJsonObject("data"));
				} catch (final Throwable e) {
					e.printStackTrace();
					continue;
				}

				// Storage is read after the block's own data and before the arena sees the block.
				specialBlock.getStorage().readFrom(json, "persistent-api");
				this.arena.addSpecialBlock(specialBlock);
			}
		});

		// holograms
		ServiceRegistry.fileLockManager.readFile(hologramsFile, reader -> {
			for (final JsonElement element : ConfigUtil.GSON.fromJson(reader, JsonArray.class)) {
				final JsonObject json = element.getAsJsonObject();
				final HologramControllerType type = HologramControllerType.fromInternalId(json
						.get("type").getAsString());

				if (type == null)
					continue;

				final HologramControllerBase controller = HologramFactory.createController(type);

				try {
					// Same per-entry rule as for blocks: a controller that fails to deserialize is
					// skipped and no hologram is spawned for it.
					controller.deserialize(json.getAsJsonObject("data"));
				} catch (final Throwable e) {
					e.printStackTrace();
					continue;
				}

				final HologramImpl hologram = HologramFactory.spawnFromControllerInWorld(
						controller,
						new Location(
								this.arena.asBukkit(),
								json.get("x").getAsDouble(),
								json.get("y").getAsDouble(),
								json.get("z").getAsDouble(),
								json.get("yaw").getAsFloat(),
								json.get("pitch").getAsFloat()),
						this.arena);

				// Marked persistent so writeFiles, which skips non-persistent holograms, writes it
				// back on the next save.
				hologram.setPersistent(true);
				hologram.getPersistentStorage().readFrom(json, "persistent-api");
			}
		});
	}

	private synchronized void writeFiles() {
		if (this.unreadable)
			return;

		// Checked once, before either file is touched.
		final boolean dataFolderExist = this.dataFolder.exists();
		final File blocksFile = new File(this.dataFolder, "blocks.json");
		final File hologramsFile = new File(this.dataFolder, "holograms.json");

		// blocks
		{
			final JsonArray array = new JsonArray();

			for (final SpecialBlock specialBlock2 : this.arena.getBlocks()) {
				// The cast requires every arena block to be a SpecialBlockImpl; any other type
				// throws and aborts the whole save.
				final SpecialBlockImpl specialBlock = (SpecialBlockImpl) specialBlock2;
				final JsonObject json = new JsonObject();

				// basic
				{
					json.addProperty("type", specialBlock.getType().getId());

					json.addProperty("x", specialBlock.getX());
					json.addProperty("y", specialBlock.getY());
					json.addProperty("z", specialBlock.getZ());
				}

				// extra data
				{
					try {
						final JsonObject dataJson = new JsonObject();

						specialBlock.save(dataJson);
						json.add("data", dataJson);
					} catch (final Throwable e) {
						e.printStackTrace();
						// A block whose save throws is left out of the file, so it is missing
						// after the next load.
						continue;
					}
				}

				specialBlock.getStorage().writeTo(json, "persistent-api");
				array.add(json);
			}

			// With no entries, an existing file is deleted so old entries cannot reload. For
			// example, removing the last block deletes blocks.json. If the folder does not exist,
			// nothing is created.
			if (array.isEmpty() && dataFolderExist)
				blocksFile.delete();
			else if (!array.isEmpty())
				ServiceRegistry.fileLockManager.writeFile(blocksFile, writer -> ConfigUtil.GSON.toJson(array, writer));
		}

		// holograms
		{
			final JsonArray array = new JsonArray();

			for (final HologramEntity hologram2 : this.arena.getHolograms()) {
				final HologramImpl hologram = (HologramImpl) hologram2;

				// Only holograms flagged persistent are written; all others are skipped.
				if (!hologram.isPersistent())
					continue;

				final JsonObject json = new JsonObject();
				final Location loc = hologram.getSavingLocation();

				json.addProperty("type", hologram.getControllerType().getInternalId());
				json.addProperty("x", loc.getX());
				json.addProperty("y", loc.getY());
				json.addProperty("z", loc.getZ());
				json.addProperty("yaw", loc.getYaw());
				json.addProperty("pitch", loc.getPitch());

				try {
					final JsonObject dataJson = new JsonObject();

					hologram.getController().serialize(dataJson);
					json.add("data", dataJson);
				} catch (final Throwable e) {
					e.printStackTrace();
					continue;
				}

				hologram.getPersistentStorage().writeTo(json, "persistent-api");
				array.add(json);
			}

			if (array.isEmpty() && dataFolderExist)
				hologramsFile.delete();
			else if (!array.isEmpty())
				ServiceRegistry.fileLockManager.writeFile(hologramsFile, writer -> ConfigUtil.GSON.toJson(array, writer));
		}
	}

}
