// Stand-in for the Bukkit API (no registry here serves it): an armor stand pose, angles in radians.
package org.bukkit.util;

public class EulerAngle {

    public static final EulerAngle ZERO = new EulerAngle(0, 0, 0);

    private final double x;
    private final double y;
    private final double z;

    public EulerAngle(double x, double y, double z) {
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

    public EulerAngle setX(double x) {
        return new EulerAngle(x, y, z);
    }

    public EulerAngle setY(double y) {
        return new EulerAngle(x, y, z);
    }

    public EulerAngle setZ(double z) {
        return new EulerAngle(x, y, z);
    }

    public EulerAngle add(double x, double y, double z) {
        return new EulerAngle(this.x + x, this.y + y, this.z + z);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EulerAngle))
            return false;
        final EulerAngle other = (EulerAngle) o;
        return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0 && Double.compare(z, other.z) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(x, y, z);
    }
}
