// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

public interface IMerchant {
	void a_(EntityHuman p0);
	EntityHuman v_();
	MerchantRecipeList getOffers(EntityHuman p0);
	void a(MerchantRecipe p0);
	void a_(ItemStack p0);
	IChatBaseComponent getScoreboardDisplayName();
}
