// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): ChunkCoordIntPair.
package net.minecraft.world.level;

public class ChunkCoordIntPair {
    public ChunkCoordIntPair(Object... args) {
    }
}
