// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.generator;

import java.util.Random;

import org.bukkit.Chunk;
import org.bukkit.World;

public abstract class BlockPopulator {

    @Deprecated
    public void populate(World world, Random random, Chunk source) {
    }
}
