// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.block;

public enum BlockFace {

    /**
     * Only part of Bukkit's faces is listed in this stub, which lacks the sixteen-way ones such as
     * NORTH_NORTH_EAST.
     */
    NORTH(0, 0, -1), EAST(1, 0, 0), SOUTH(0, 0, 1), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0), NORTH_EAST(1, 0, -1), NORTH_WEST(-1, 0, -1), SOUTH_EAST(1, 0, 1), SOUTH_WEST(-1, 0, 1), SELF(0, 0, 0);

    private final int modX, modY, modZ;

    BlockFace(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    public int getModX() {
        return modX;
    }

    public int getModY() {
        return modY;
    }

    public int getModZ() {
        return modZ;
    }

    public org.bukkit.util.Vector getDirection() {
        final org.bukkit.util.Vector direction = new org.bukkit.util.Vector(modX, modY, modZ);
        if (modX != 0 || modY != 0 || modZ != 0)
            direction.normalize();
        return direction;
    }

    public BlockFace getOppositeFace() {
        for (BlockFace face : values())
            if (face.modX == -modX && face.modY == -modY && face.modZ == -modZ)
                return face;
        return SELF;
    }
}
