/*
 * Holds two picked points for one player and derives an axis-aligned box whose corners take the
 * smaller and larger value on each axis. The setters only store a point and set the dirty flag.
 * Each corner getter calls recalculate, which rebuilds the corners lazily and yields null while a
 * point is missing or lies outside the player's current world.
 */
package de.ralvoria.bedwars;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class BasicRegionSelection extends RegionSelection {

    private Location pos1, pos2;
    private Location minCorner, maxCorner;
    /**
     * True means the corners must be rebuilt; it starts true and each setter sets it again.
     */
    private boolean dirty = true;

    public BasicRegionSelection(Player player) {
        super(player);
    }

    @Override
    public void setPos1(Location loc) {
        this.pos1 = loc;
        this.dirty = true;
    }

    @Override
    public void setPos2(Location loc) {
        this.pos2 = loc;
        this.dirty = true;
    }

    @Override
    public Location getMinCorner() {
        recalculate();
        return this.minCorner;
    }

    @Override
    public Location getMaxCorner() {
        recalculate();
        return this.maxCorner;
    }

    private void recalculate() {
        if (this.pos1 == null || this.pos2 == null) {
            this.minCorner = null;
            this.maxCorner = null;
            return;
        }

        // Points outside the player's current world yield no selection. Dirty is set, so the
        // corners are rebuilt when the player returns.
        if (this.pos1.getWorld() != this.getPlayer().getWorld()
                || this.pos2.getWorld() != this.getPlayer().getWorld()) {
            this.minCorner = null;
            this.maxCorner = null;
            this.dirty = true;
            return;
        }

        if (!this.dirty)
            return;

        this.dirty = false;

        // recalculate

        final double
                minX = Math.min(this.pos1.getX(), this.pos2.getX()),
                minY = Math.min(this.pos1.getY(), this.pos2.getY()),
                minZ = Math.min(this.pos1.getZ(), this.pos2.getZ()),
                maxX = Math.max(this.pos1.getX(), this.pos2.getX()),
                maxY = Math.max(this.pos1.getY(), this.pos2.getY()),
                maxZ = Math.max(this.pos1.getZ(), this.pos2.getZ());

        // Example: pos1 (10, 64, -5) and pos2 (2, 70, 3) give min (2, 64, -5) and max (10, 70, 3).
        // Later rebuilds mutate the existing Locations through zero().add, so a corner returned
        // earlier shows the new bounds.
        if (this.minCorner == null) {
            this.minCorner = new Location(this.getPlayer().getWorld(), minX, minY, minZ);
            this.maxCorner = new Location(this.getPlayer().getWorld(), maxX, maxY, maxZ);
        } else {
            this.minCorner.zero().add(minX, minY, minZ);
            this.maxCorner.zero().add(maxX, maxY, maxZ);
        }
    }
}
