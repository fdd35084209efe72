// Stand-in for the WorldEdit API (not served here): what the plug-in and its WorldEdit libraries call.
package com.sk89q.worldedit;

import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.regions.RegionSelector;
import com.sk89q.worldedit.regions.selector.CuboidRegionSelector;
import com.sk89q.worldedit.world.World;

/** A player's WorldEdit session: holds the player's region selection. */
public class LocalSession {

    private RegionSelector selector;

    /** The selector for that world; a selector of another world is replaced by an empty one. */
    public RegionSelector getRegionSelector(World world) {
        if (selector == null || !selector.getWorld().equals(world))
            selector = new CuboidRegionSelector(world);
        return selector;
    }

    public World getSelectionWorld() {
        return selector != null ? selector.getWorld() : null;
    }

    public boolean isSelectionDefined(World world) {
        return world != null && world.equals(getSelectionWorld()) && selector.isDefined();
    }

    public Region getSelection(World world) throws IncompleteRegionException {
        if (world == null || !world.equals(getSelectionWorld()))
            throw new IncompleteRegionException();
        return selector.getRegion();
    }
}
