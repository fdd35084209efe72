// Stand-in for the WorldEdit API (not served here): what the plug-in and its WorldEdit libraries call.
package com.sk89q.worldedit.bukkit.selections;

import org.bukkit.Location;
import org.bukkit.World;

/** A player's selection in Bukkit terms (WorldEdit 6). */
public interface Selection {

    Location getMinimumPoint();

    Location getMaximumPoint();

    World getWorld();
}
