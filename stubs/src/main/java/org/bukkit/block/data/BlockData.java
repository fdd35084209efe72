// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.Block;

public interface BlockData extends Cloneable {

    Material getMaterial();

    String getAsString();

    String getAsString(boolean hideUnspecified);

    BlockData merge(BlockData data);

    boolean matches(BlockData data);

    BlockData clone();

    void place(Block block, boolean applyPhysics);
}
