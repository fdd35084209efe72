// Stand-in for the Minecraft 1.16.5 server internals (net.minecraft.server.v1_16_R3), compile-only.
package net.minecraft.server.v1_16_R3;

public class PacketPlayOutOpenWindow implements Packet<Object> {
	public PacketPlayOutOpenWindow(int p0, Containers<?> p1, IChatBaseComponent p2) {}
}
