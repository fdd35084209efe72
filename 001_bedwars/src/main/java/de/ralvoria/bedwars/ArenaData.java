package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * The saved state of an arena's region, as kept for its regeneration: the size of the region,
 * the holograms standing in it and every block of it.
 * <p>
 * Payload layout (the file header in front of it is written by {@link ArenaFile}): the payload
 * version, the Minecraft minor version of the server that saved it, the time of the save, the
 * block counts on x, y and z, the entity records, then the block records up to an end marker.
 */
public class ArenaData {

	/** Bytes at the start of every regeneration file. */
	public static final byte[] MAGIC = new byte[] { 'M', 'B', 'W', 'R' };
	/** Deflater level of compressed files. */
	public static final int COMPRESSION_LEVEL = 6;
	/** Version of the payload layout. */
	public static final int PAYLOAD_VERSION = 1;

	/** How many blocks are saved per server tick. */
	private static final int BLOCKS_PER_TICK = 20000;

	protected final int blockCountX, blockCountY, blockCountZ;
	/** Holograms that stood in the region when it was saved. */
	public final List<EntityRecord> entityRecords = new ArrayList<>();
	protected long whenSaved;

	public ArenaData(int blockCountX, int blockCountY, int blockCountZ) {
		this.blockCountX = blockCountX;
		this.blockCountY = blockCountY;
		this.blockCountZ = blockCountZ;
	}

	public int getBlockCountX() {
		return this.blockCountX;
	}

	public int getBlockCountY() {
		return this.blockCountY;
	}

	public int getBlockCountZ() {
		return this.blockCountZ;
	}

	public long getWhenSaved() {
		return this.whenSaved;
	}

	/**
	 * Writes the region beginning at origin into the output. The blocks are read on the main
	 * thread, a batch per tick; timeoutDisabler gets the estimated time of the whole save once, and
	 * onCompleted runs after the last record has been written (the output is not closed).
	 */
	public void writeTo(DataOutput2 output, Location origin, Runnable onCompleted, Consumer<Long> timeoutDisabler) {
		final World world = origin.getWorld();

		if (world == null)
			throw new IllegalArgumentException("The origin has no world");

		final int minX = origin.getBlockX(), minY = origin.getBlockY(), minZ = origin.getBlockZ();
		// The counts are the largest offsets, so the sizes are one more: counts 9, 4, 9 cover 10 ×
		// 5 × 10 = 500 blocks.
		final int sizeX = this.blockCountX + 1, sizeY = this.blockCountY + 1, sizeZ = this.blockCountZ + 1;
		// Computed as long so that large regions don't overflow int.
		final long total = (long) sizeX * sizeY * sizeZ;

		this.whenSaved = System.currentTimeMillis();

		// the holograms inside the region
		this.entityRecords.clear();

		for (HologramEntity entity : WorldUtil.get(world).getHolograms()) {
			final Location loc = entity.getLocation();

			// Only persistent holograms are kept, and only if their block lies in [min, min +
			// size) on every axis.
			if (entity.isPersistent()
					&& loc.getBlockX() >= minX && loc.getBlockX() < minX + sizeX
					&& loc.getBlockY() >= minY && loc.getBlockY() < minY + sizeY
					&& loc.getBlockZ() >= minZ && loc.getBlockZ() < minZ + sizeZ)
				this.entityRecords.add(EntityRecord.of(entity));
		}

		try {
			// The order of these fields must match read().
			output.writeInt(PAYLOAD_VERSION);
			output.writeInt(ServerVersion.getCurrentHandler().getMinorVersion());
			output.writeLong(this.whenSaved);
			output.writeInt(this.blockCountX);
			output.writeInt(this.blockCountY);
			output.writeInt(this.blockCountZ);
			output.writeInt(this.entityRecords.size());

			for (EntityRecord record : this.entityRecords)
				record.write(output);
		} catch (IOException e) {
			// A failed header leaves the task unscheduled, so timeoutDisabler and onCompleted are
			// never called.
			throw new IllegalStateException(e);
		}

		// 50 ms per tick
		timeoutDisabler.accept((total / BLOCKS_PER_TICK + 1) * 50L);

		new BukkitRunnable() {
			long index = 0;

			@Override
			public void run() {
				try {
					final long end = Math.min(total, this.index + BLOCKS_PER_TICK);

					for (; this.index < end; this.index++) {
						// x runs fastest, then z, then y, so layers are written from the bottom
						// up. With sizeX = sizeZ = 10, index 123 is x 3, z 2, y 1.
						final int x = (int) (this.index % sizeX);
						final int z = (int) ((this.index / sizeX) % sizeZ);
						final int y = (int) (this.index / ((long) sizeX * sizeZ));

						BlockRecord.of(world.getBlockAt(minX + x, minY + y, minZ + z)).write(output);
					}

					// The end marker is written in the same tick as the last batch.
					if (this.index >= total) {
						cancel();
						BlockRecord.createEndMarker().write(output);
						output.flush();
						onCompleted.run();
					}
				} catch (IOException e) {
					// Cancelled so no later tick writes to the broken output; onCompleted then
					// never runs.
					cancel();
					throw new IllegalStateException(e);
				}
			}
		}.runTaskTimer(MBedwars.instance, 0L, 1L);
	}

	/**
	 * Reads the payload: the header and the entity records now, the block records later through
	 * the returned reader, which closes the input after the end marker.
	 *
	 * @param batchSize  the loader's batch size; the plain reader reads one record at a time
	 * @param maxPending the loader's bound of pending records; the asynchronous loader keeps it
	 */
	public static LoadResult read(DataInput2 input, int batchSize, int maxPending) throws IOException {
		final int payloadVersion = input.readInt();

		if (payloadVersion > PAYLOAD_VERSION) {
			input.close();
			return new LoadResult(LoadStatus.ERROR_VERSION_TOO_NEW, String.valueOf(payloadVersion));
		}
		// Every early return closes the input itself.
		if (payloadVersion < 1) {
			input.close();
			return new LoadResult(LoadStatus.ERROR_VERSION_TOO_OLD, String.valueOf(payloadVersion));
		}

		final int mcVersion = input.readInt();

		// blocks of a newer Minecraft version may not exist here
		if (mcVersion > ServerVersion.getCurrentHandler().getMinorVersion()) {
			input.close();
			// Shown as "1." plus the minor version, e.g. 20 gives "1.20".
			return new LoadResult(LoadStatus.ERROR_MINECRAFT_VERSION_UNSUPPORTED, "1." + mcVersion);
		}

		final long whenSaved = input.readLong();
		// Java evaluates arguments left to right, so x, y and z are read in file order.
		final ArenaData data = new ArenaData(input.readInt(), input.readInt(), input.readInt());
		final int entityCount = input.readInt();

		data.whenSaved = whenSaved;

		if (entityCount < 0) {
			input.close();
			return new LoadResult(LoadStatus.ERROR_CORRUPTED, "entities: " + entityCount);
		}

		for (int i = 0; i < entityCount; i++)
			data.entityRecords.add(EntityRecord.read(input));

		final RecordReader reader = new RecordReader() {
			// Volatile so hasAvailable() sees the end without locking. nextRecord() is
			// synchronized so reads from the input never interleave.
			private volatile boolean ended = false;

			/** The file is read as the records are asked for, so a record is there until the end. */
			@Override
			public boolean hasAvailable() {
				return !this.ended;
			}

			@Override
			public synchronized BlockRecord nextRecord() {
				if (this.ended)
					return null;

				try {
					final BlockRecord record = BlockRecord.read(input);

					if (record.isEndMarker()) {
						this.ended = true;
						input.close();
						return null;
					}

					return record;
				} catch (IOException e) {
					// Marked ended so later calls return null instead of reading the broken stream
					// again.
					this.ended = true;

					try {
						input.close();
					} catch (IOException ignored) { }

					throw new IllegalStateException("Corrupted regeneration file", e);
				}
			}
		};

		// The closer lets a caller drop the load before the end marker. A second close has its
		// IOException ignored.
		return new LoadResult(data, reader, () -> {
			try {
				input.close();
			} catch (IOException ignored) { }
		});
	}
}
