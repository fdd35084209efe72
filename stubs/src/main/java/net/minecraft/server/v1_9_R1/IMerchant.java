// Stand-in for the Minecraft 1.9 server internals (net.minecraft.server.v1_9_R1), compile-only.
package net.minecraft.server.v1_9_R1;

public interface IMerchant {
	void setTradingPlayer(EntityHuman p0);
	EntityHuman t_();
	MerchantRecipeList getOffers(EntityHuman p0);
	void a(MerchantRecipe p0);
	void a(ItemStack p0);
	IChatBaseComponent getScoreboardDisplayName();
}
