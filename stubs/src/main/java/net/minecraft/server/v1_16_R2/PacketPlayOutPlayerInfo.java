// Stand-in for the Minecraft 1.16.3 server internals (net.minecraft.server.v1_16_R2), compile-only.
package net.minecraft.server.v1_16_R2;

public class PacketPlayOutPlayerInfo implements Packet<Object> {
	public PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction p0, EntityPlayer... p1) {}
	public enum EnumPlayerInfoAction {
		UPDATE_GAME_MODE;
	}
}
