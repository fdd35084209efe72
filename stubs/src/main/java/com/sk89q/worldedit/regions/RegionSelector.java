// Stand-in for the WorldEdit API (not served here): what the plug-in and its WorldEdit libraries call.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.selector.limit.SelectorLimits;
import com.sk89q.worldedit.world.World;

/** Makes a region from the points a player selects. */
public interface RegionSelector {

    World getWorld();

    boolean selectPrimary(BlockVector3 position, SelectorLimits limits);

    boolean selectSecondary(BlockVector3 position, SelectorLimits limits);

    /** WorldEdit 6's form. */
    default boolean selectPrimary(Vector position, SelectorLimits limits) {
        return selectPrimary(BlockVector3.at(position.getX(), position.getY(), position.getZ()), limits);
    }

    /** WorldEdit 6's form. */
    default boolean selectSecondary(Vector position, SelectorLimits limits) {
        return selectSecondary(BlockVector3.at(position.getX(), position.getY(), position.getZ()), limits);
    }

    boolean isDefined();

    Region getRegion() throws IncompleteRegionException;
}
