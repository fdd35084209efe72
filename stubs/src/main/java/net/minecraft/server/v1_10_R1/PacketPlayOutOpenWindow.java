// Stand-in for the Minecraft 1.10.2 server internals (net.minecraft.server.v1_10_R1), compile-only.
package net.minecraft.server.v1_10_R1;

public class PacketPlayOutOpenWindow implements Packet<Object> {
	public PacketPlayOutOpenWindow(int p0, String p1, IChatBaseComponent p2) {}
}
