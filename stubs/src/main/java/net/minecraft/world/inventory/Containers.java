// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): Containers (the members the 1.17-1.21.5 adapters call; plain bodies, compile only).
package net.minecraft.world.inventory;

public class Containers<T> {
    public static Object i;
    public static Object h;
}
