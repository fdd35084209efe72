// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.entity.HumanEntity;

public interface Merchant {

    List<MerchantRecipe> getRecipes();

    void setRecipes(List<MerchantRecipe> recipes);

    MerchantRecipe getRecipe(int i);

    void setRecipe(int i, MerchantRecipe recipe);

    int getRecipeCount();

    boolean isTrading();

    HumanEntity getTrader();
}
