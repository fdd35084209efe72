// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): PacketPlayOutCustomSoundEffect (the members the 1.17-1.21.5 adapters call; plain bodies, compile only).
package net.minecraft.network.protocol.game;

public class PacketPlayOutCustomSoundEffect implements net.minecraft.network.protocol.Packet<Object> {
    /**
     * Ignores its arguments and stores nothing, unlike the server's packet.
     */
    public PacketPlayOutCustomSoundEffect(Object... args) {
    }
}
