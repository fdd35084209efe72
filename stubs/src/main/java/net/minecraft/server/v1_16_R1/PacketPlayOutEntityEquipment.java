// Stand-in for the Minecraft 1.16.1 server internals (net.minecraft.server.v1_16_R1), compile-only.
package net.minecraft.server.v1_16_R1;

import com.mojang.datafixers.util.Pair;
import java.util.List;

public class PacketPlayOutEntityEquipment implements Packet<Object> {
	public PacketPlayOutEntityEquipment(int p0, List<Pair<EnumItemSlot, ItemStack>> p1) {}
}
