// Stand-in for the Minecraft 1.11.2 server internals (net.minecraft.server.v1_11_R1), compile-only.
package net.minecraft.server.v1_11_R1;

public class PacketPlayOutEntityEquipment implements Packet<Object> {
	public PacketPlayOutEntityEquipment(int p0, EnumItemSlot p1, ItemStack p2) {}
}
