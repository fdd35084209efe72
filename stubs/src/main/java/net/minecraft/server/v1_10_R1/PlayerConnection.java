// Stand-in for the Minecraft 1.10.2 server internals (net.minecraft.server.v1_10_R1), compile-only.
package net.minecraft.server.v1_10_R1;

public class PlayerConnection {
	public void a(PacketPlayInClientCommand p0) {}
	/**
	 * Does nothing here, while the server sends the packet to the client.
	 */
	public void sendPacket(Packet<?> p0) {}
	public void teleport(org.bukkit.Location p0) {}
}
