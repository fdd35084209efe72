// Stand-in for the WorldEdit API (not served here): what the plug-in and its WorldEdit libraries call.
package com.sk89q.worldedit.regions.selector;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.regions.RegionSelector;
import com.sk89q.worldedit.regions.selector.limit.SelectorLimits;
import com.sk89q.worldedit.world.World;

/** Selects the box between a primary and a secondary corner. */
public class CuboidRegionSelector implements RegionSelector {

    private final World world;
    private BlockVector3 position1, position2;

    public CuboidRegionSelector(World world) {
        this.world = world;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean selectPrimary(BlockVector3 position, SelectorLimits limits) {
        final boolean changed = !position.equals(position1);
        position1 = position;
        return changed;
    }

    @Override
    public boolean selectSecondary(BlockVector3 position, SelectorLimits limits) {
        final boolean changed = !position.equals(position2);
        position2 = position;
        return changed;
    }

    @Override
    public boolean isDefined() {
        return position1 != null && position2 != null;
    }

    @Override
    public Region getRegion() throws IncompleteRegionException {
        if (!isDefined())
            throw new IncompleteRegionException();
        // Each call builds a new box from the current corners, unlike WorldEdit, whose selector
        // returns one region it keeps updating as corners change.
        return new CuboidRegion(position1, position2);
    }
}
