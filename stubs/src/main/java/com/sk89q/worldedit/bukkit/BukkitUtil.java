// Stand-in for the WorldEdit API (not served here): what the plug-in and its WorldEdit libraries call.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.world.World;

import org.bukkit.Location;

/** Converts between Bukkit and WorldEdit types (WorldEdit 6). */
public final class BukkitUtil {

    private BukkitUtil() {
    }

    public static Vector toVector(Location location) {
        return new Vector(location.getX(), location.getY(), location.getZ());
    }

    public static World getLocalWorld(org.bukkit.World world) {
        return BukkitAdapter.adapt(world);
    }
}
