// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

public class MerchantRecipe {
	public MerchantRecipe(ItemStack p0, ItemStack p1, ItemStack p2, int p3, int p4) {}
}
