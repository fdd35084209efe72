// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): ChunkProviderServer.
package net.minecraft.server.level;

public class ChunkProviderServer {
    public PlayerChunkMap a;
}
