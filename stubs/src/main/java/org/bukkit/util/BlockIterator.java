// Stand-in for the Bukkit API (no registry here serves it): the blocks a ray passes through, in order, from
// its start up to maxDistance blocks (0: no limit is not supported here; the ray stops at 1000 blocks).
package org.bukkit.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bukkit.World;
import org.bukkit.block.Block;

public class BlockIterator implements Iterator<Block> {

    private static final int DEFAULT_LIMIT = 1000;

    private final World world;
    private final int maxDistance;
    private int x, y, z;
    private final int stepX, stepY, stepZ;
    private double tMaxX, tMaxY, tMaxZ;
    private final double tDeltaX, tDeltaY, tDeltaZ;
    private final double originX, originY, originZ;
    private Block next;
    private boolean first = true;

    public BlockIterator(World world, Vector start, Vector direction, double yOffset, int maxDistance) {
        this.world = world;
        this.maxDistance = maxDistance > 0 ? maxDistance : DEFAULT_LIMIT;
        originX = start.getX();
        originY = start.getY() + yOffset;
        originZ = start.getZ();
        double dx = direction.getX(), dy = direction.getY(), dz = direction.getZ();
        final double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length == 0)
            throw new IllegalArgumentException("direction must not be zero");
        dx /= length;
        dy /= length;
        dz /= length;
        x = (int) Math.floor(originX);
        y = (int) Math.floor(originY);
        z = (int) Math.floor(originZ);
        stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        tDeltaX = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dx);
        tDeltaY = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dy);
        tDeltaZ = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dz);
        tMaxX = dx == 0 ? Double.POSITIVE_INFINITY : ((dx > 0 ? (x + 1 - originX) : (originX - x)) / Math.abs(dx));
        tMaxY = dy == 0 ? Double.POSITIVE_INFINITY : ((dy > 0 ? (y + 1 - originY) : (originY - y)) / Math.abs(dy));
        tMaxZ = dz == 0 ? Double.POSITIVE_INFINITY : ((dz > 0 ? (z + 1 - originZ) : (originZ - z)) / Math.abs(dz));
        advance();
    }

    private void advance() {
        if (first) {
            first = false;
            next = world.getBlockAt(x, y, z);
            return;
        }
        final double t = Math.min(tMaxX, Math.min(tMaxY, tMaxZ));
        if (t > maxDistance) {
            next = null;
            return;
        }
        if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
            x += stepX;
            tMaxX += tDeltaX;
        } else if (tMaxY <= tMaxZ) {
            y += stepY;
            tMaxY += tDeltaY;
        } else {
            z += stepZ;
            tMaxZ += tDeltaZ;
        }
        next = world.getBlockAt(x, y, z);
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public Block next() {
        if (next == null)
            throw new NoSuchElementException("No more elements");
        final Block result = next;
        advance();
        return result;
    }
}
