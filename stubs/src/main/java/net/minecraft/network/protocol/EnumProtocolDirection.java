// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the direction of a connection.
package net.minecraft.network.protocol;

public enum EnumProtocolDirection {
    a, // serverbound
    b  // clientbound
}
