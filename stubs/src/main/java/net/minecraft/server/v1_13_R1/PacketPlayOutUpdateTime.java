// Stand-in for the Minecraft 1.13 server internals (net.minecraft.server.v1_13_R1), compile-only.
package net.minecraft.server.v1_13_R1;

public class PacketPlayOutUpdateTime implements Packet<Object> {
	/**
	 * Arguments are dropped here; the server's packet keeps them to send.
	 */
	public PacketPlayOutUpdateTime(long p0, long p1, boolean p2) {}
}
