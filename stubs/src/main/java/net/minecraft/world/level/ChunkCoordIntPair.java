// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): ChunkCoordIntPair (the members the 1.17-1.21.5 adapters call; plain bodies, compile only).
package net.minecraft.world.level;

public class ChunkCoordIntPair {
    /**
     * Arguments ignored; the server's pair keeps the chunk x and z.
     */
    public ChunkCoordIntPair(Object... args) {
    }
}
