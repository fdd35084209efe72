// Stand-in for the Minecraft 1.11.2 server internals (net.minecraft.server.v1_11_R1), compile-only.
package net.minecraft.server.v1_11_R1;

public class MerchantRecipe {
	public MerchantRecipe(ItemStack p0, ItemStack p1, ItemStack p2, int p3, int p4) {}
}
