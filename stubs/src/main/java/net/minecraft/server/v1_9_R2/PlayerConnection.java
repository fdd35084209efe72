// Stand-in for the Minecraft 1.9.4 server internals (net.minecraft.server.v1_9_R2), compile-only.
package net.minecraft.server.v1_9_R2;

public class PlayerConnection {
	public void a(PacketPlayInClientCommand p0) {}
	/**
	 * Sends nothing; the game's connection writes the packet out.
	 */
	public void sendPacket(Packet<?> p0) {}
	public void teleport(org.bukkit.Location p0) {}
}
