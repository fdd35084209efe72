// Stand-in for the Minecraft 1.9 server internals (net.minecraft.server.v1_9_R1), compile-only.
package net.minecraft.server.v1_9_R1;

public class EnchantmentManager {
	public static float a(ItemStack p0, EnumMonsterType p1) { return 0; }
}
