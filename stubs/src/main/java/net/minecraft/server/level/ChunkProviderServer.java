// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): ChunkProviderServer (the members the 1.17-1.21.5 adapters call; plain bodies, compile only).
package net.minecraft.server.level;

public class ChunkProviderServer {
    /**
     * Never assigned here, so it stays null. The server sets its chunk map when the chunk source
     * is built.
     */
    public PlayerChunkMap a;
}
