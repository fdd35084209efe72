// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): PacketPlayInClientCommand (the members the 1.17-1.21.5 adapters call; plain bodies, compile only).
package net.minecraft.network.protocol.game;

public class PacketPlayInClientCommand implements net.minecraft.network.protocol.Packet<Object> {
    /**
     * This enum has no constants, unlike the server's.
     */
    public enum EnumClientCommand {
    }

    public PacketPlayInClientCommand(Object... args) {
    }
}
