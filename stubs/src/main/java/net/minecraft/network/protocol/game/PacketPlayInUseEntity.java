// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packet of a player using (hitting or clicking) an entity (looked up by name).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class PacketPlayInUseEntity implements Packet<Object> {
}
