// Stand-in server (no Minecraft server can be had here): a world's border, as data.
package standin.server.world;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

public class StandInWorldBorder implements WorldBorder {

    private final World world;
    private double size = 5.9999968E7;
    private double centerX, centerZ;
    private double damageBuffer = 5, damageAmount = 0.2;
    private int warningTime = 15, warningDistance = 5;

    public StandInWorldBorder(World world) {
        this.world = world;
    }

    @Override
    public void reset() {
        size = 5.9999968E7;
        centerX = centerZ = 0;
        damageBuffer = 5;
        damageAmount = 0.2;
        warningTime = 15;
        warningDistance = 5;
    }

    @Override
    public double getSize() {
        return size;
    }

    @Override
    public void setSize(double newSize) {
        size = newSize;
    }

    /**
     * The seconds are ignored and the size changes at once, unlike Bukkit's border, which grows or
     * shrinks to the new size over that many seconds.
     */
    @Override
    public void setSize(double newSize, long seconds) {
        size = newSize;
    }

    @Override
    public Location getCenter() {
        return new Location(world, centerX, 0, centerZ);
    }

    @Override
    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    @Override
    public void setCenter(Location location) {
        setCenter(location.getX(), location.getZ());
    }

    @Override
    public double getDamageBuffer() {
        return damageBuffer;
    }

    @Override
    public void setDamageBuffer(double blocks) {
        damageBuffer = blocks;
    }

    @Override
    public double getDamageAmount() {
        return damageAmount;
    }

    @Override
    public void setDamageAmount(double damage) {
        damageAmount = damage;
    }

    @Override
    public int getWarningTime() {
        return warningTime;
    }

    @Override
    public void setWarningTime(int seconds) {
        warningTime = seconds;
    }

    @Override
    public int getWarningDistance() {
        return warningDistance;
    }

    @Override
    public void setWarningDistance(int distance) {
        warningDistance = distance;
    }

    @Override
    public boolean isInside(Location location) {
        final double half = size / 2;
        return location.getWorld() == world && Math.abs(location.getX() - centerX) <= half && Math.abs(location.getZ() - centerZ) <= half;
    }
}
