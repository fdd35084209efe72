// Stand-in for the Minecraft 1.12.2 server internals (net.minecraft.server.v1_12_R1), compile-only.
package net.minecraft.server.v1_12_R1;

public class PacketPlayOutOpenWindow implements Packet<Object> {
	public PacketPlayOutOpenWindow(int p0, String p1, IChatBaseComponent p2) {}
}
