// Stand-in for the Minecraft 1.12.2 server internals (net.minecraft.server.v1_12_R1), compile-only.
package net.minecraft.server.v1_12_R1;

public class PacketPlayOutPlayerInfo implements Packet<Object> {
	public PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction p0, EntityPlayer... p1) {}
	public enum EnumPlayerInfoAction {
		UPDATE_GAME_MODE;
	}
}
