// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a packet sent to or from a client.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
