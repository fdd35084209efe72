// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a vector of three doubles.
package net.minecraft.world.phys;

public class Vec3D {

    public static final Vec3D c = new Vec3D(0, 0, 0);

    public final double x, y, z;

    public Vec3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
