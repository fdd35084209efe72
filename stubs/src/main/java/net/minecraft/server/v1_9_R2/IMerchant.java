// Stand-in for the Minecraft 1.9.4 server internals (net.minecraft.server.v1_9_R2), compile-only.
package net.minecraft.server.v1_9_R2;

public interface IMerchant {
	void setTradingPlayer(EntityHuman p0);
	EntityHuman getTrader();
	MerchantRecipeList getOffers(EntityHuman p0);
	void a(MerchantRecipe p0);
	void a(ItemStack p0);
	IChatBaseComponent getScoreboardDisplayName();
}
