// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): EnumProtocol (the members the 1.17-1.21.5 adapters call; plain bodies, compile only).
package net.minecraft.network;

public enum EnumProtocol {
    a, b, c, d;

    /** The protocol's packets in that direction. */
    public Object b(net.minecraft.network.protocol.EnumProtocolDirection direction) {
        return null;
    }
}
