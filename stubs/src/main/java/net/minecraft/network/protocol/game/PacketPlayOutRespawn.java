// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packet that respawns a player (looked up by name).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * No fields or constructors here, unlike the server's packet.
 */
public class PacketPlayOutRespawn implements Packet<Object> {
}
