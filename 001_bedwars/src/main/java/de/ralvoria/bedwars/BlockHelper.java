/*
 * Block helpers that bridge the pre-1.13 and later material models, plus a walk over every block
 * in a cuboid. The walk clamps Y to the world's height range, steps through 16×16×16 sections,
 * lets a BlockFilter skip whole sections, and only then visits the blocks of each accepted one.
 * Both levels are driven by iterateCoordinates, a lazy odometer over inclusive bounds whose first
 * index changes fastest.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.material.Sign;

public class BlockHelper {

    public static Block setWoolColor(Block block, @Nullable DyeColor color) {
        final Material type = block.getType();

        // Up to 1.12 the colour is stored as a data value on the coloured materials listed here.
        // Other types, and a null colour, are left unchanged.
        if (ServerVersion.getCurrentHandler().getMinorVersion() <= 12) {
            if (color != null && (type == Material.WOOL || type == Material.STAINED_CLAY || type == Material.STAINED_GLASS || type == Material.STAINED_GLASS_PANE))
                block.setData(color.getWoolData());
        } else {
            Material target;

            // From 1.13 the colour is part of the material itself, so the coloured variant is
            // looked up and the block's type is set only when that variant differs from the
            // current one.
            target = MaterialUtil.getColored(type, color);
            
            if (target != type)
                block.setType(target);
        }

        return block;
    }

    public static Block getSignSupport(Block block) {
        // Signs that are not wall signs stand on the block below. A 1.13+ WallSign faces away from
        // its wall, so its support lies on the opposite face; legacy wall signs report the
        // attached face through the old material data.
        BlockFace face = BlockFace.DOWN;

        if (ServerVersion.getCurrentHandler().getMinorVersion() >= 13) {
            final BlockData data = ((BlockDataVersionAdapter) ServerVersion.getNms()).getBlockDataOf(block);

            if (data instanceof WallSign)
                face = ((WallSign) data).getFacing().getOppositeFace();
        } else if (block.getType() == Material.WALL_SIGN)
            face = ((Sign) block.getState().getData()).getAttachedFace();

        return block.getRelative(face);
    }

    public static boolean isSign(Block block) {
        // Matches by name, so standing and wall sign types both count, as does any other material
        // whose name contains SIGN.
        return block.getType().name().contains("SIGN");
    }

    public static boolean isSkull(Block block) {
        final String key = block.getType().name();

        // From 1.13 only player heads count; older versions accept any type whose name contains
        // SKULL.
        if (ServerVersion.getCurrentHandler().getMinorVersion() >= 13)
            return key.equals("PLAYER_HEAD") || key.equals("PLAYER_WALL_HEAD");
        else
            return key.contains("SKULL");
    }

    /**
     * Sizes are inclusive offsets from the start, so a size of 0 on every axis yields just the
     * start block and sizeX 2 covers three columns.
     */
    public static Iterator<Block> iterateBlocks(final Location start, final int sizeX, final int sizeY, final int sizeZ) {
        return iterateBlocksFiltered(start, sizeX, sizeY, sizeZ, BlockFilter.matchAll());
    }

    public static Iterator<Block> iterateUnprotectedBlocks(final Location start, final int sizeX, final int sizeY, final int sizeZ) {
        // Skips sections the server reports as empty; the lambda names its arguments x, z, y to
        // match BlockFilter's chunkX, chunkZ, sectionY order.
        return iterateBlocksFiltered(start, sizeX, sizeY, sizeZ, (world, x, z, y) -> !ServerVersion.getNms().isSectionEmpty(world, x, z, y));
    }

    public static Iterator<Block> iterateBlocksFiltered(final Location location, final int sizeX, final int sizeY, final int sizeZ, final BlockFilter filter) {
        Validate.isTrue(sizeX >= 0, "sizeX less than 0");
        Validate.isTrue(sizeY >= 0, "sizeY less than 0");
        Validate.isTrue(sizeZ >= 0, "sizeZ less than 0");

        final int minHeight = BukkitLookup.getMinHeight(location.getWorld());
        final int maxHeight = BukkitLookup.getMaxHeight(location.getWorld());

        Location start2 = location;
        int sizeY2 = sizeY;

        // A start below the world's floor is raised to the floor on a clone, leaving the caller's
        // Location unchanged.
        if (location.getBlockY() < minHeight) {
            start2 = location.clone();
            start2.setY(minHeight);
        }
        // Keeps the top inside the world: with maxHeight 256, start Y 250 and sizeY 10, 260
        // reaches the limit, so sizeY becomes 256 - 250 - 1 = 5 and the last row visited is Y 255.
        if (start2.getBlockY() + sizeY2 >= maxHeight)
            sizeY2 = maxHeight - start2.getBlockY() - 1;

        final Location start = start2;
        final int clampedSizeY = sizeY2;

        return new Iterator<Block>() {

            // Shifting right by 4 floors the division by 16, so negative coordinates land in the
            // right section: block X -1 gives chunk -1, not 0.
            private final int minChunkX = start.getBlockX() >> 4;
            private final int minChunkY = start.getBlockY() >> 4;
            private final int minChunkZ = start.getBlockZ() >> 4;
            private final int maxChunkX = (start.getBlockX() + sizeX) >> 4;
            private final int maxChunkY = (start.getBlockY() + clampedSizeY) >> 4;
            private final int maxChunkZ = (start.getBlockZ() + sizeZ) >> 4;

            final Iterator<int[]> chunkIterator = iterateCoordinates(new int[] { this.minChunkX, this.minChunkY, this.minChunkZ }, new int[] { this.maxChunkX, this.maxChunkY, this.maxChunkZ });
            Iterator<int[]> blockIterator = null;

            int[] chunkCoords = null;
            int[] blockCoords = null;
            // True while blockCoords holds an element that advance has found but next has not yet
            // returned, so repeated hasNext calls do not skip blocks; next clears it to move on.
            boolean started = false;

            @Override
            public boolean hasNext() {
                return advance();
            }

            @Override
            public Block next() {
                if (!advance())
                    throw new NoSuchElementException();

                this.started = false;

                // Section-local offsets are turned back into world coordinates: local X 3 in chunk
                // -1 gives 3 + (-16) = -13.
                return start.getWorld().getBlockAt(
                    blockCoords[0] + (chunkCoords[0] << 4),
                    blockCoords[1] + (chunkCoords[1] << 4),
                    blockCoords[2] + (chunkCoords[2] << 4)
                );
            }

            private boolean advance() {
                if (this.started)
                    return blockCoords != null;

                this.started = true;

                // check for more blocks in the chunk
                if (blockIterator != null && blockIterator.hasNext()) {
                    blockCoords = blockIterator.next();
                    return true;
                }

                // iterate chunks
                while (this.chunkIterator.hasNext()) {
                    this.chunkCoords = this.chunkIterator.next();

                    // The filter takes x, z, then section Y, while chunkCoords is ordered x, y, z.
                    if (filter.test(start.getWorld(), this.chunkCoords[0], this.chunkCoords[2], this.chunkCoords[1])) {
                        int minX = 0;
                        int minY = 0;
                        int minZ = 0;
                        int maxX = 15;
                        int maxY = 15;
                        int maxZ = 15;

                        // Edge sections narrow the 0..15 range to the region; floorMod keeps
                        // offsets non-negative, so start X -13 in chunk -1 gives minX 3.
                        if (this.chunkCoords[0] == this.minChunkX)
                            minX = Math.floorMod(start.getBlockX(), 16);
                        if (this.chunkCoords[1] == this.minChunkY)
                            minY = Math.floorMod(start.getBlockY(), 16);
                        if (this.chunkCoords[2] == this.minChunkZ)
                            minZ = Math.floorMod(start.getBlockZ(), 16);

                        if (this.chunkCoords[0] == this.maxChunkX)
                            maxX = Math.floorMod(start.getBlockX() + sizeX, 16);
                        if (this.chunkCoords[1] == this.maxChunkY)
                            maxY = Math.floorMod(start.getBlockY() + clampedSizeY, 16);
                        if (this.chunkCoords[2] == this.maxChunkZ)
                            maxZ = Math.floorMod(start.getBlockZ() + sizeZ, 16);

                        // iterateCoordinates always yields its start first, so next is called at
                        // once without a hasNext check.
                        blockIterator = iterateCoordinates(new int[] { minX, minY, minZ }, new int[] { maxX, maxY, maxZ });
                        blockCoords = blockIterator.next();
                        return true;
                    }
                }

                // With no section left, blockCoords stays null and later hasNext calls return
                // false through the started shortcut.
                blockCoords = null;
                return false;
            }
        };
    }

    private static Iterator<int[]> iterateCoordinates(int[] start, int[] end) {
        return new Iterator<int[]>() {

            // started begins true, so the first next returns start itself without incrementing.
            private final int[] current = start.clone();
            private boolean hasMore = true;
            private boolean started = true;

            @Override
            public boolean hasNext() {
                return advance();
            }

            @Override
            public int[] next() {
                if (!advance())
                    throw new NoSuchElementException();

                this.started = false;
                return current.clone();
            }

            private boolean advance() {
                if (this.started)
                    return this.hasMore;

                this.started = true;

                // Odometer step: bump index 0 and, when it passes its end, reset it and carry into
                // the next index. For start {0,0,0} and end {1,1,0} this gives {0,0,0}, {1,0,0},
                // {0,1,0}, {1,1,0}, then every index overflows and iteration ends.
                for (int i = 0; i < current.length; i++) {
                    if (++current[i] <= end[i]) {
                        this.hasMore = true;
                        return true;
                    }

                    // reset this coordinate and continue to next coordinate.
                    current[i] = start[i];
                }

                this.hasMore = false;
                return false;
            }
        };
    }
}
