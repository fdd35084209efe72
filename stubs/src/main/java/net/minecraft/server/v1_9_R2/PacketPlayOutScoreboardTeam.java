// Stand-in for the Minecraft 1.9.4 server internals (net.minecraft.server.v1_9_R2), compile-only.
package net.minecraft.server.v1_9_R2;

public class PacketPlayOutScoreboardTeam implements Packet<Object> {
	public PacketPlayOutScoreboardTeam() {}
}
