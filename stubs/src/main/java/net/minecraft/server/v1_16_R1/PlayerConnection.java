// Stand-in for the Minecraft 1.16.1 server internals (net.minecraft.server.v1_16_R1), compile-only.
package net.minecraft.server.v1_16_R1;

public class PlayerConnection {
	public void a(PacketPlayInClientCommand p0) {}
	public void sendPacket(Packet<?> p0) {}
	public void teleport(org.bukkit.Location p0) {}
}
