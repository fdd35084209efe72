// Stand-in for the Minecraft 1.16.5 server internals (net.minecraft.server.v1_16_R3), compile-only.
package net.minecraft.server.v1_16_R3;

public class PacketPlayOutGameStateChange implements Packet<Object> {
	public static final PacketPlayOutGameStateChange.a l = null;
	public PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.a p0, float p1) {}
	public static class a {
	}
}
