// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

import org.bukkit.block.BlockFace;

public interface Hanging extends Entity {

    BlockFace getAttachedFace();

    boolean setFacingDirection(BlockFace face, boolean force);
}
