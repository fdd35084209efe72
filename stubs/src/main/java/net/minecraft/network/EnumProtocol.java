// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): EnumProtocol.
package net.minecraft.network;

public enum EnumProtocol {
    a, b, c, d;

    /** The protocol's packets in that direction. */
    public Object b(net.minecraft.network.protocol.EnumProtocolDirection direction) {
        return null;
    }
}
