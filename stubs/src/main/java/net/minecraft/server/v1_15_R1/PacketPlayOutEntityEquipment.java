// Stand-in for the Minecraft 1.15.2 server internals (net.minecraft.server.v1_15_R1), compile-only.
package net.minecraft.server.v1_15_R1;

public class PacketPlayOutEntityEquipment implements Packet<Object> {
	public PacketPlayOutEntityEquipment(int p0, EnumItemSlot p1, ItemStack p2) {}
}
