// Stand-in for the Bukkit API (no registry here serves it): an axis-aligned box with its math.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.block.Block;

/**
 * Bukkit's BoundingBox also implements ConfigurationSerializable, but this stub does not, so a
 * BukkitObjectOutputStream cannot write it.
 */
public class BoundingBox implements Cloneable {

    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox() {
        resize(0, 0, 0, 0, 0, 0);
    }

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        resize(x1, y1, z1, x2, y2, z2);
    }

    public static BoundingBox of(Vector corner1, Vector corner2) {
        return new BoundingBox(corner1.getX(), corner1.getY(), corner1.getZ(), corner2.getX(), corner2.getY(), corner2.getZ());
    }

    public static BoundingBox of(Location corner1, Location corner2) {
        return new BoundingBox(corner1.getX(), corner1.getY(), corner1.getZ(), corner2.getX(), corner2.getY(), corner2.getZ());
    }

    public static BoundingBox of(Block corner1, Block corner2) {
        final int x1 = Math.min(corner1.getX(), corner2.getX()), y1 = Math.min(corner1.getY(), corner2.getY()),
                z1 = Math.min(corner1.getZ(), corner2.getZ());
        final int x2 = Math.max(corner1.getX(), corner2.getX()) + 1, y2 = Math.max(corner1.getY(), corner2.getY()) + 1,
                z2 = Math.max(corner1.getZ(), corner2.getZ()) + 1;
        return new BoundingBox(x1, y1, z1, x2, y2, z2);
    }

    public static BoundingBox of(Block block) {
        return new BoundingBox(block.getX(), block.getY(), block.getZ(), block.getX() + 1, block.getY() + 1, block.getZ() + 1);
    }

    public static BoundingBox of(Vector center, double x, double y, double z) {
        return new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z, center.getX() + x, center.getY() + y,
                center.getZ() + z);
    }

    public static BoundingBox of(Location center, double x, double y, double z) {
        return of(center.toVector(), x, y, z);
    }

    /**
     * Non-finite values such as NaN are stored as given in this stub, while Bukkit's resize
     * rejects them with an IllegalArgumentException.
     */
    public BoundingBox resize(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
        return this;
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMinZ() {
        return minZ;
    }

    public Vector getMin() {
        return new Vector(minX, minY, minZ);
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public double getMaxZ() {
        return maxZ;
    }

    public Vector getMax() {
        return new Vector(maxX, maxY, maxZ);
    }

    public double getWidthX() {
        return maxX - minX;
    }

    public double getWidthZ() {
        return maxZ - minZ;
    }

    public double getHeight() {
        return maxY - minY;
    }

    public double getVolume() {
        return getHeight() * getWidthX() * getWidthZ();
    }

    public double getCenterX() {
        return minX + getWidthX() * 0.5;
    }

    public double getCenterY() {
        return minY + getHeight() * 0.5;
    }

    public double getCenterZ() {
        return minZ + getWidthZ() * 0.5;
    }

    public Vector getCenter() {
        return new Vector(getCenterX(), getCenterY(), getCenterZ());
    }

    /**
     * In this stub, shrinking an axis past its width makes resize swap the bounds: x 0..2 with
     * expand(-3, 0, 0) gives x -1..3. Bukkit's expand collapses that axis to zero width instead.
     */
    public BoundingBox expand(double x, double y, double z) {
        return resize(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }

    public BoundingBox expand(double expansion) {
        return expand(expansion, expansion, expansion);
    }

    public BoundingBox shift(double x, double y, double z) {
        return resize(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }

    public BoundingBox shift(Vector shift) {
        return shift(shift.getX(), shift.getY(), shift.getZ());
    }

    public BoundingBox union(BoundingBox other) {
        return resize(Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ), Math.max(maxX, other.maxX),
                Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
    }

    public BoundingBox intersection(BoundingBox other) {
        if (!overlaps(other))
            throw new IllegalArgumentException("The boxes do not overlap");
        return resize(Math.max(minX, other.minX), Math.max(minY, other.minY), Math.max(minZ, other.minZ), Math.min(maxX, other.maxX),
                Math.min(maxY, other.maxY), Math.min(maxZ, other.maxZ));
    }

    public boolean overlaps(BoundingBox other) {
        return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY && minZ < other.maxZ && maxZ > other.minZ;
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(Vector position) {
        return contains(position.getX(), position.getY(), position.getZ());
    }

    public boolean contains(BoundingBox other) {
        return other.minX >= minX && other.maxX <= maxX && other.minY >= minY && other.maxY <= maxY && other.minZ >= minZ
                && other.maxZ <= maxZ;
    }

    @Override
    public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BoundingBox))
            return false;
        final BoundingBox o = (BoundingBox) obj;
        // Uses == where Bukkit compares Double.doubleToLongBits, so this stub treats 0.0 and -0.0
        // bounds as equal and Bukkit does not.
        return minX == o.minX && minY == o.minY && minZ == o.minZ && maxX == o.maxX && maxY == o.maxY && maxZ == o.maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ
                + "]";
    }
}
