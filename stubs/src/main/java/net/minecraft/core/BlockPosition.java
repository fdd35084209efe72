// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the position of a block.
package net.minecraft.core;

public class BlockPosition {

    private final int x, y, z;

    public BlockPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPosition(double x, double y, double z) {
        this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int u() {
        return x;
    }

    public int v() {
        return y;
    }

    public int w() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPosition && ((BlockPosition) o).x == x && ((BlockPosition) o).y == y && ((BlockPosition) o).z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        // The game prints this in another form, with named x, y and z fields in braces.
        return "BlockPosition[" + x + ", " + y + ", " + z + "]";
    }
}
