// Stand-in for the WorldEdit API (not served here): what the plug-in and its WorldEdit libraries call.
package com.sk89q.worldedit.bukkit.selections;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.regions.RegionSelector;

import org.bukkit.Location;
import org.bukkit.World;

/** A selection backed by a WorldEdit region (WorldEdit 6). */
public abstract class RegionSelection implements Selection {

    private final World world;
    private final Region region;

    /**
     * The selector is ignored here; WorldEdit 6 keeps it for getRegionSelector.
     */
    public RegionSelection(World world, RegionSelector selector, Region region) {
        this.world = world;
        this.region = region;
    }

    @Override
    public Location getMinimumPoint() {
        return toLocation(region.getMinimumPoint());
    }

    @Override
    public Location getMaximumPoint() {
        return toLocation(region.getMaximumPoint());
    }

    @Override
    public World getWorld() {
        return world;
    }

    private Location toLocation(BlockVector3 vector) {
        return new Location(world, vector.getX(), vector.getY(), vector.getZ());
    }
}
