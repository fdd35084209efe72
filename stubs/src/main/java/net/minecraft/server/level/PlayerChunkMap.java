// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): PlayerChunkMap (the members the 1.17-1.21.5 adapters call; plain bodies, compile only).
package net.minecraft.server.level;

public class PlayerChunkMap {
    public static java.util.List<net.minecraft.server.level.EntityPlayer> a(Object... args) {
        return null;
    }
}
