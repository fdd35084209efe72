// Stand-in for the Bukkit API (no registry here serves it): a legacy sign with the face it hangs on, from its data byte.
package org.bukkit.material;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public class Sign extends MaterialData {

    public Sign(Material type, byte data) {
        super(type, data);
    }

    public boolean isWallSign() {
        return getItemType() == Material.WALL_SIGN || getItemType().name().endsWith("_WALL_SIGN");
    }

    public BlockFace getAttachedFace() {
        if (isWallSign()) {
            switch (getData()) {
            case 0x2:
                return BlockFace.SOUTH;
            case 0x3:
                return BlockFace.NORTH;
            case 0x4:
                return BlockFace.EAST;
            case 0x5:
                return BlockFace.WEST;
            default:
                return null;
            }
        }
        return BlockFace.DOWN;
    }

    public BlockFace getFacing() {
        final BlockFace attached = getAttachedFace();
        // Standing signs give UP here, while Bukkit reads their direction from the data byte.
        return attached == null ? null : attached.getOppositeFace();
    }
}
