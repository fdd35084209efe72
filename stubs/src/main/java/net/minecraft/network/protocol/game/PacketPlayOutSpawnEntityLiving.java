// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): PacketPlayOutSpawnEntityLiving.
package net.minecraft.network.protocol.game;

public class PacketPlayOutSpawnEntityLiving implements net.minecraft.network.protocol.Packet<Object> {
    public PacketPlayOutSpawnEntityLiving(Object... args) {
    }
}
