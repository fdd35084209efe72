// Stand-in for the Minecraft 1.9 server internals (net.minecraft.server.v1_9_R1), compile-only.
package net.minecraft.server.v1_9_R1;

public class MerchantRecipe {
	public MerchantRecipe(ItemStack p0, ItemStack p1, ItemStack p2, int p3, int p4) {}
}
