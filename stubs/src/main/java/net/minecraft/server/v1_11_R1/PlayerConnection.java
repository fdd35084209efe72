// Stand-in for the Minecraft 1.11.2 server internals (net.minecraft.server.v1_11_R1), compile-only.
package net.minecraft.server.v1_11_R1;

public class PlayerConnection {
	public void a(PacketPlayInClientCommand p0) {}
	/**
	 * Sends nothing here; the real connection sends the packet to the client.
	 */
	public void sendPacket(Packet<?> p0) {}
	public void teleport(org.bukkit.Location p0) {}
}
