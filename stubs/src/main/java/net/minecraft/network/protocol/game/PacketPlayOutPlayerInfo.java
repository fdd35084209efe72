// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): PacketPlayOutPlayerInfo (the members the 1.17-1.21.5 adapters call; plain bodies, compile only).
package net.minecraft.network.protocol.game;

public class PacketPlayOutPlayerInfo implements net.minecraft.network.protocol.Packet<Object> {
    public enum EnumPlayerInfoAction {
        a, b, c, d, e, ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LATENCY, UPDATE_DISPLAY_NAME, REMOVE_PLAYER
    }

    /**
     * Ignores its arguments and stores nothing, unlike the server's packet.
     */
    public PacketPlayOutPlayerInfo(Object... args) {
    }
}
