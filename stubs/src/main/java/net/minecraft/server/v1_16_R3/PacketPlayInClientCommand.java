// Stand-in for the Minecraft 1.16.5 server internals (net.minecraft.server.v1_16_R3), compile-only.
package net.minecraft.server.v1_16_R3;

public class PacketPlayInClientCommand implements Packet<Object> {
	public PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand p0) {}
	public enum EnumClientCommand {
		PERFORM_RESPAWN;
	}
}
