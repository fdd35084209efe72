// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): PacketPlayOutOpenWindow.
package net.minecraft.network.protocol.game;

public class PacketPlayOutOpenWindow implements net.minecraft.network.protocol.Packet<Object> {
    public PacketPlayOutOpenWindow(Object... args) {
    }
}
