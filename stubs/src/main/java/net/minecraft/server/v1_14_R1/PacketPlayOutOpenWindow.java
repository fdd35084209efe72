// Stand-in for the Minecraft 1.14.4 server internals (net.minecraft.server.v1_14_R1), compile-only.
package net.minecraft.server.v1_14_R1;

public class PacketPlayOutOpenWindow implements Packet<Object> {
	public PacketPlayOutOpenWindow(int p0, Containers<?> p1, IChatBaseComponent p2) {}
}
