// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): Containers.
package net.minecraft.world.inventory;

public class Containers<T> {
    public static Object i;
    public static Object h;
}
