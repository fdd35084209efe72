// Stand-in for the WorldEdit API (not served here): what the plug-in and its WorldEdit libraries call.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

/** Converts between Bukkit and WorldEdit types (WorldEdit 7). */
public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    public static World adapt(org.bukkit.World world) {
        return new World(world);
    }
}
