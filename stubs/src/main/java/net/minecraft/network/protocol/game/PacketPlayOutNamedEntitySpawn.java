// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): PacketPlayOutNamedEntitySpawn.
package net.minecraft.network.protocol.game;

public class PacketPlayOutNamedEntitySpawn implements net.minecraft.network.protocol.Packet<Object> {
    public PacketPlayOutNamedEntitySpawn(Object... args) {
    }
}
