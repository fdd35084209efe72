/*
 * Restores an arena in per-tick slices, using a BlockMemory that records which blocks belong to
 * the saved arena. Phase 0 removes non-player entities inside the arena from the loaded chunks.
 * Phase 1 walks only blocks whose section is non-empty or which have a record, and either
 * reapplies the stored record or turns the block to air. Phase 2 respawns the saved entities and
 * phase 3 reports success. index and blockIterator carry progress between ticks, and each tick
 * stops once timeBudgetMillis is used up.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Iterator;
import java.util.function.BiConsumer;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.InventoryHolder;

public class ArenaRegenTask extends RegenTask {

    private Arena2 arena;
    private ArenaData arenaFile;
    private BlockMemory blockMemory;
    /**
     * Current step: 0 to 3 while working, 4 after completion.
     */
    private byte phase;
    /**
     * Position in chunks during phase 0 and in entityRecords during phase 2; reset to 0 between
     * the two.
     */
    private int index;
    private Iterator<Block> blockIterator;
    private BlockMemory.BlockSection currentSection;
    /**
     * Coordinates of the cached section; sectionY starts at Integer.MIN_VALUE so the first block
     * never matches and always triggers a lookup.
     */
    private int sectionX, sectionZ, sectionY = Integer.MIN_VALUE;

    @Override
    public boolean usesBlockMemory() {
        return true;
    }

    @Override
    public boolean start(Arena2 arena, ArenaData arenaFile, RecordReader reader, @Nullable BlockMemory blockMemory, BiConsumer<Boolean, String> onFinish) {
        if (!super.start(arena, arenaFile, reader, blockMemory, onFinish))
            return false;

        this.arena = arena;
        this.arenaFile = arenaFile;
        this.blockMemory = blockMemory;
        this.phase = 0;
        this.index = 0;

        return true;
    }

    @Override
    protected void tick() {
        final long startTime = System.currentTimeMillis();

        // remove entities
        if (this.phase == 0) {
            // The post-increment leaves index one past the chunk in hand, so a tick that runs out
            // of time resumes with the next chunk instead of repeating this one.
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

                // Checked after each chunk, so one chunk is always finished even if it alone
                // exceeds the budget.
                if (System.currentTimeMillis()-startTime >= this.timeBudgetMillis)
                    return;
            }

            // next phase
            this.phase++;
            this.index = 0;
            // Built only once entity removal is done. The extents are max minus min, e.g.
            // positions 0 and 63 give 63.
            this.blockIterator = BlockHelper.iterateBlocksFiltered(
                    this.arena.getPosMin().toLocation(this.arena.getGameWorld()),
                    this.arena.getPosMax().getBlockX()-this.arena.getPosMin().getBlockX(),
                    this.arena.getPosMax().getBlockY()-this.arena.getPosMin().getBlockY(),
                    this.arena.getPosMax().getBlockZ()-this.arena.getPosMin().getBlockZ(),
                    (world, x, y, z) -> {
                        // The filter runs lazily while phase 1 iterates, and phase 1 only pulls
                        // blocks once the memory is ready; this check stops any other path from
                        // reading it early.
                        if (!this.blockMemory.isReady())
                            throw new IllegalStateException("May not fetch from blocks memory yet");

                        // A non-empty section may hold changed blocks anywhere, so every block in
                        // it is visited; in an empty section only blocks with a record need
                        // touching.
                        if (!ServerVersion.getNms().isSectionEmpty(world, x, y, z))
                            return true;

                        return this.blockMemory.hasRecord(x, y, z);
                    }
            );
        }

        // restore blocks
        else if (this.phase == 1) {
            while (true) {
                // Waits across ticks until the memory is ready, without consuming any block.
                if (!this.blockMemory.isReady())
                    return;

                if (!this.blockIterator.hasNext())
                    break;

                final Block block = this.blockIterator.next();

                // update the block section
                {
                    // Shifting by 4 gives the 16-block section index, e.g. x = 37 gives 2 and x =
                    // -1 gives -1.
                    final int sectionX1 = block.getX() >> 4,
                            sectionZ1 = block.getZ() >> 4,
                            sectionY1 = block.getY() >> 4;

                    // Consecutive blocks usually share a section, so the lookup is repeated only
                    // when the section changes.
                    if (!(this.sectionX == sectionX1 && this.sectionZ == sectionZ1 && this.sectionY == sectionY1)) {
                        this.sectionX = sectionX1;
                        this.sectionZ = sectionZ1;
                        this.sectionY = sectionY1;
                        this.currentSection = this.blockMemory.getSection(sectionX1, sectionZ1, sectionY1);
                    }
                }

                final BlockRecord blockRecord = this.currentSection != null ?
                        this.currentSection.getRecord(block.getX(), block.getY(), block.getZ()) : null;

                // No record means the block is not part of the saved arena, so it is cleared to
                // air.
                if (blockRecord == null) {
                    // if possible, clear the inventory
                    if (block.getType() != Material.AIR) {
                        final BlockState blockState = block.getState();

                        // From minor version 12, containers expose a snapshot inventory that
                        // update writes back; older versions clear the InventoryHolder inventory
                        // directly.
                        if (ServerVersion.getCurrentHandler().getMinorVersion() >= 12) {
                            if (blockState instanceof Container) {
                                try {
                                    ((Container) blockState).getSnapshotInventory().clear();
                                } catch (NullPointerException e) { // the snapshot inventory may fail, fall back to the live one
                                    ((Container) blockState).getInventory().clear();
                                }

                                // Writes the cleared state back with force and without physics
                                // before the type change below.
                                blockState.update(true, false);
                            }
                        } else if (blockState instanceof InventoryHolder) {
                            ((InventoryHolder) blockState).getInventory().clear();
                            blockState.update(true, false);
                        }

                        // Passing false applies the change without physics updates, so
                        // neighbouring blocks are not triggered while the arena is half restored.
                        block.setType(Material.AIR, false);
                    }
                } else {
                    blockRecord.apply(this.arena.getGameWorld());
                }

                if (System.currentTimeMillis()-startTime >= this.timeBudgetMillis)
                    return;
            }

            // Mismatches reported by the block memory stop the task as failed with manual repair
            // steps, instead of moving on to entities.
            if (this.blockMemory.getMismatchCount() >= 1) {
                finish(false, "Your match blocks require manual fixing. Please do the following:" +
                        " \n1. Open config.yml and set \"regeneration-region-efficient\" to false" +
                        "\n2. Run /bw reload" +
                        "\n3. Run /bw arena regen " + this.arena.getName() +
                        "\n4. Run /bw arena saveblocks " + this.arena.getName() +
                        "\n5. Open config.yml and set \"regeneration-region-efficient\" to true" +
                        "\n6. Run /bw reload");
                return;
            }

            // next phase
            this.phase++;
        }

        // place entities
        else if (this.phase == 2) {
            // Here the time is checked before each spawn rather than after.
            while (System.currentTimeMillis() - startTime < this.timeBudgetMillis) {
                final int entityIndex = this.index++;

                // Running past the end of the list moves to phase 3 on the next tick.
                if (entityIndex >= this.arenaFile.entityRecords.size()) {
                    // next phase
                    this.phase++;
                    return;
                }

                final EntityRecord record = this.arenaFile.entityRecords.get(entityIndex);
                // A failing entity is logged and skipped so that one bad record does not abort the
                // whole regeneration; a null from spawn counts as a failure.
                try {
                    if (record.spawn(this.arena.getGameWorld()) == null)
                        throw new BedwarsException("Unknown hologram type");
                } catch (Throwable e) {
                    Logger.warn("[Regeneration] Skipped entity in arena " + this.arena.getName() + "(Error: " + e.getClass().getSimpleName() + ", Message: " + e.getMessage() + ")");
                }
            }
        }

        // complete
        else if (this.phase == 3) {
            // next phase
            this.phase++;
            // The phase is advanced before completing, so a further tick before cancellation falls
            // through every branch.
            complete(true);
        }
    }

    /**
     * True when both coordinates are multiples of 16; Java's % keeps the sign, so -16 counts as
     * aligned and -5 does not.
     */
    public static boolean isChunkAligned(int x, int z) {
        return x % 16 == 0 && z % 16 == 0;
    }
}
