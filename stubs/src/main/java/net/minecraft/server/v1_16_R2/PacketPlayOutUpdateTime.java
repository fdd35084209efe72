// Stand-in for the Minecraft 1.16.3 server internals (net.minecraft.server.v1_16_R2), compile-only.
package net.minecraft.server.v1_16_R2;

public class PacketPlayOutUpdateTime implements Packet<Object> {
	public PacketPlayOutUpdateTime(long p0, long p1, boolean p2) {}
}
