// Stand-in server (no Minecraft server can be had here): a merchant that is no villager: a title and its trades.
package standin.server.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

public class StandInMerchant implements Merchant {

    private final String title;
    private final List<MerchantRecipe> recipes = new ArrayList<>();
    private HumanEntity trader;

    public StandInMerchant(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public List<MerchantRecipe> getRecipes() {
        return new ArrayList<>(recipes);
    }

    @Override
    public void setRecipes(List<MerchantRecipe> recipes) {
        this.recipes.clear();
        this.recipes.addAll(recipes);
    }

    @Override
    public MerchantRecipe getRecipe(int i) {
        return recipes.get(i);
    }

    @Override
    public void setRecipe(int i, MerchantRecipe recipe) {
        recipes.set(i, recipe);
    }

    @Override
    public int getRecipeCount() {
        return recipes.size();
    }

    /**
     * Reports only what setTrader last set; unlike the server, opening or closing a trade screen
     * doesn't change it here.
     */
    @Override
    public boolean isTrading() {
        return trader != null;
    }

    @Override
    public HumanEntity getTrader() {
        return trader;
    }

    public void setTrader(HumanEntity trader) {
        this.trader = trader;
    }
}
