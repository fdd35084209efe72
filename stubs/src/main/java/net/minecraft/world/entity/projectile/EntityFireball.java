// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): EntityFireball (the members the 1.17-1.21.5 adapters call; plain bodies, compile only).
package net.minecraft.world.entity.projectile;

public class EntityFireball extends net.minecraft.world.entity.Entity {

    public EntityFireball(net.minecraft.world.entity.EntityTypes<?> type, net.minecraft.world.level.World level) {
        super(type, level);
    }

    public static <T> T setDirection(Object... args) {
        return null;
    }
    public double b;
    public double c;
    public double d;
    public static Object C;
    public static Object D;
    public static Object S;
    public static Object T;
    public double e;
    public double f;
    public static Object U;

    public static <T> T setMot(Object... args) {
        return null;
    }
}
