// Stand-in for the Bukkit API (no registry here serves it): a 3D vector with its math.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Bukkit's Vector also implements ConfigurationSerializable, but this stub does not and is not
 * Serializable either, so writing one to a BukkitObjectOutputStream fails here.
 */
public class Vector implements Cloneable {

    protected double x, y, z;

    public Vector() {
    }

    public Vector(int x, int y, int z) {
        this((double) x, y, z);
    }

    public Vector(float x, float y, float z) {
        this((double) x, y, z);
    }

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

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Vector setX(double x) {
        this.x = x;
        return this;
    }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    public Vector setZ(double z) {
        this.z = z;
        return this;
    }

    public Vector setX(int x) {
        return setX((double) x);
    }

    public Vector setY(int y) {
        return setY((double) y);
    }

    public Vector setZ(int z) {
        return setZ((double) z);
    }

    public Vector add(Vector v) {
        x += v.x;
        y += v.y;
        z += v.z;
        return this;
    }

    public Vector subtract(Vector v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }

    public Vector multiply(Vector v) {
        x *= v.x;
        y *= v.y;
        z *= v.z;
        return this;
    }

    public Vector divide(Vector v) {
        x /= v.x;
        y /= v.y;
        z /= v.z;
        return this;
    }

    public Vector multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    public Vector multiply(int m) {
        return multiply((double) m);
    }

    public Vector multiply(float m) {
        return multiply((double) m);
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public double distance(Vector o) {
        return Math.sqrt(distanceSquared(o));
    }

    public double distanceSquared(Vector o) {
        final double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float angle(Vector other) {
        final double dot = Math.min(Math.max(dot(other) / (length() * other.length()), -1), 1);
        return (float) Math.acos(dot);
    }

    public double dot(Vector other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public Vector crossProduct(Vector o) {
        final double nx = y * o.z - o.y * z;
        final double ny = z * o.x - o.z * x;
        final double nz = x * o.y - o.x * y;
        x = nx;
        y = ny;
        z = nz;
        return this;
    }

    public Vector getMidpoint(Vector other) {
        return new Vector((x + other.x) / 2, (y + other.y) / 2, (z + other.z) / 2);
    }

    public Vector midpoint(Vector other) {
        x = (x + other.x) / 2;
        y = (y + other.y) / 2;
        z = (z + other.z) / 2;
        return this;
    }

    public Vector normalize() {
        final double length = length();
        x /= length;
        y /= length;
        z /= length;
        return this;
    }

    public Vector zero() {
        x = y = z = 0;
        return this;
    }

    public boolean isZero() {
        return x == 0 && y == 0 && z == 0;
    }

    public boolean isInAABB(Vector min, Vector max) {
        return x >= min.x && x <= max.x && y >= min.y && y <= max.y && z >= min.z && z <= max.z;
    }

    public boolean isInSphere(Vector origin, double radius) {
        return distanceSquared(origin) <= radius * radius;
    }

    public Vector rotateAroundX(double angle) {
        final double cos = Math.cos(angle), sin = Math.sin(angle);
        final double ny = cos * y - sin * z;
        final double nz = sin * y + cos * z;
        return setY(ny).setZ(nz);
    }

    public Vector rotateAroundY(double angle) {
        final double cos = Math.cos(angle), sin = Math.sin(angle);
        final double nx = cos * x + sin * z;
        final double nz = -sin * x + cos * z;
        return setX(nx).setZ(nz);
    }

    public Vector rotateAroundZ(double angle) {
        final double cos = Math.cos(angle), sin = Math.sin(angle);
        final double nx = cos * x - sin * y;
        final double ny = sin * x + cos * y;
        return setX(nx).setY(ny);
    }

    public Location toLocation(World world) {
        return new Location(world, x, y, z);
    }

    public Location toLocation(World world, float yaw, float pitch) {
        return new Location(world, x, y, z, yaw, pitch);
    }

    public static Vector getMinimum(Vector a, Vector b) {
        return new Vector(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
    }

    public static Vector getMaximum(Vector a, Vector b) {
        return new Vector(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    public static Vector getRandom() {
        final java.util.Random random = new java.util.Random();
        return new Vector(random.nextDouble(), random.nextDouble(), random.nextDouble());
    }

    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Vector))
            return false;
        final Vector o = (Vector) obj;
        return Math.abs(x - o.x) < 1E-6 && Math.abs(y - o.y) < 1E-6 && Math.abs(z - o.z) < 1E-6;
    }

    @Override
    public int hashCode() {
        // This stub hashes each coordinate rounded to millionths, unlike Bukkit, whose hash uses
        // the raw doubleToLongBits of each coordinate.
        return java.util.Objects.hash(Math.round(x * 1E6), Math.round(y * 1E6), Math.round(z * 1E6));
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
