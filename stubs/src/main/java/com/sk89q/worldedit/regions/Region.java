// Stand-in for the WorldEdit API (not served here): what the plug-in and its WorldEdit libraries call.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;

public interface Region {

    BlockVector3 getMinimumPoint();

    BlockVector3 getMaximumPoint();
}
