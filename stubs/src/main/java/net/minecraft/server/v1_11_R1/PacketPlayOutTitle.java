// Stand-in for the Minecraft 1.11.2 server internals (net.minecraft.server.v1_11_R1), compile-only.
package net.minecraft.server.v1_11_R1;

public class PacketPlayOutTitle implements Packet<Object> {
	public PacketPlayOutTitle(int p0, int p1, int p2) {}
}
