/*
 * Rebuilds an arena by clearing it and replaying block records from a RecordReader, spread across
 * ticks. Phase 0 removes non-player entities and phase 1 sets every non-air block from
 * iterateUnprotectedBlocks to air. Phase 2 applies records until the reader yields null, phase 3
 * spawns the saved entities and phase 4 finishes. With loadFromFile set, the task starts at phase
 * 2 and skips both clearing phases.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Iterator;
import java.util.function.BiConsumer;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class ArenaResetTask extends RegenTask {

	/**
	 * Fixed at construction and applied on each start.
	 */
	private final boolean loadFromFile;
	private Arena2 arena;
	private ArenaData arenaFile;
	private RecordReader reader;
	private byte phase;
	private int index;
	private Iterator<Block> blockIterator;

	public ArenaResetTask(boolean loadFromFile) {
		this.loadFromFile = loadFromFile;
	}

	@Override
	public boolean usesBlockMemory() {
		return false;
	}

	@Override
	public boolean start(Arena2 arena, ArenaData arenaFile, RecordReader reader, @Nullable BlockMemory blockMemory, BiConsumer<Boolean, String> onFinish) {
		if (!super.start(arena, arenaFile, reader, blockMemory, onFinish))
			return false;

		this.arena = arena;
		this.arenaFile = arenaFile;
		this.reader = reader;
		// Starting at 2 jumps straight to placing blocks from the reader.
		this.phase = (byte) (this.loadFromFile ? 2 : 0);
		this.index = 0;

		return true;
	}

	@Override
	protected void tick() {
		final long startTime = System.currentTimeMillis();

		// remove entities
		if (this.phase == 0) {
			// The post-increment leaves index one past the chunk in hand, so an interrupted tick
			// resumes at the next chunk.
			while (this.index++ < this.chunks.length) {
				final Chunk chunk = this.chunks[this.index - 1];

				if (!chunk.isLoaded())
					chunk.load();

				for (Entity entity: chunk.getEntities()) {
					if (entity.getType() == EntityType.PLAYER)
						continue;

					if (this.arena.isInside(entity.getLocation()))
						entity.remove();
				}

				if (System.currentTimeMillis()-startTime >= this.timeBudgetMillis)
					return;
			}

			// next phase
			this.phase++;
			this.index = 0;
			this.blockIterator = BlockHelper.iterateUnprotectedBlocks(
					this.arena.getPosMin().toLocation(this.arena.getGameWorld()),
					this.arena.getPosMax().getBlockX()-this.arena.getPosMin().getBlockX(),
					this.arena.getPosMax().getBlockY()-this.arena.getPosMin().getBlockY(),
					this.arena.getPosMax().getBlockZ()-this.arena.getPosMin().getBlockZ()
			);
		}

		// remove blocks
		else if (this.phase == 1) {
			while (this.blockIterator.hasNext()) {
				final Block block = this.blockIterator.next();

				// Air blocks are skipped before the time check, so long runs of air pass in one
				// tick.
				if (block.getType() == Material.AIR)
					continue;

				block.setType(Material.AIR, false);

				if (System.currentTimeMillis()-startTime >= this.timeBudgetMillis)
					return;
			}

			// next phase
			this.phase++;
		}

		// place blocks
		else if (this.phase == 2) {
			try {
				// hasAvailable returning false only ends this tick; the phase advances solely on a
				// null record, so the task keeps waiting for a reader that is still being filled.
				while (this.reader.hasAvailable()) {
					final BlockRecord record = this.reader.nextRecord();

					if (record == null) {
						// next phase
						this.phase++;
						return;
					}

					record.apply(this.arena.getGameWorld());

					if (System.currentTimeMillis()-startTime >= this.timeBudgetMillis)
						return;
				}
			} catch (Throwable e) {
				// Any reader or apply failure ends the task as failed with a message.
				e.printStackTrace();
				finish(false, "A big error occurred while loading the file");
				return;
			}
		}

		// place entities
		else if (this.phase == 3) {
			// The time is checked before each spawn, and index resumes across ticks.
			while (System.currentTimeMillis()-startTime < this.timeBudgetMillis) {
				final int entityIndex = this.index++;

				if (entityIndex >= this.arenaFile.entityRecords.size()) {
					// next phase
					this.phase++;
					return;
				}

				final EntityRecord record = this.arenaFile.entityRecords.get(entityIndex);
				try {
					// A null from spawn is treated as an error, then logged and skipped like any
					// other failure.
					if (record.spawn(this.arena.getGameWorld()) == null)
						throw new BedwarsException("Unknown hologram type");
				} catch (Throwable e) {
					Logger.warn("[Regeneration] Skipped entity in arena " + this.arena.getName() + "(Error: " + e.getClass().getSimpleName() + ", Message: " + e.getMessage() + ")");
				}
			}
		}

		// complete
		else if (this.phase == 4) {
			// next phase
			this.phase++;
			complete(true);
		}
	}
}
