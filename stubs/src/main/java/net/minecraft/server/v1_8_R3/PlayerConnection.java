// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

public class PlayerConnection {
	public void a(PacketPlayInClientCommand p0) {}
	/**
	 * Sends nothing in this stub.
	 */
	public void sendPacket(Packet<?> p0) {}
	public void teleport(org.bukkit.Location p0) {}
}
