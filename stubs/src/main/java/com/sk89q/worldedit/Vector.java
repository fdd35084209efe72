// Stand-in for the WorldEdit API (not served here): what the plug-in and its WorldEdit libraries call.
package com.sk89q.worldedit;

/** A point with double coordinates (WorldEdit 6). */
public class Vector {

    private final double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
