/*
 * Reports world height bounds straight from Bukkit's World and marks removeScheduledTick as
 * unsupported; VoidVersionAdapter builds on it.
 */
package de.ralvoria.bedwars;

import org.bukkit.World;

public abstract class HeightVersionAdapter extends ServerAdapter {

    public HeightVersionAdapter(int threadPoolThreads) {
        super(threadPoolThreads);
    }

    /**
     * The minimum can be negative, so loops over a column should start here rather than at zero.
     */
    public int getMinHeight(World world){
        return world.getMinHeight();
    }

    public int getMaxHeight(World world){
        return world.getMaxHeight();
    }

    @Override
    public boolean removeScheduledTick(World world, int x, int y, int z){
        // Every call throws, so nothing at this level may reach removeScheduledTick.
        throw new IllegalStateException("Not supported");
    }
}
