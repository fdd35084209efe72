// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): Position.
package net.minecraft.core;

public class Position {
    public Position(Object... args) {
    }
}
