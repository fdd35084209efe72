// Stand-in server (no Minecraft server can be had here): a merchant's trade screen: two payment slots and the result slot, which shows what the payment buys.
package standin.server.world;

import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

public class StandInMerchantInventory extends StandInInventory {

    private final Merchant merchant;
    private int selected;

    public StandInMerchantInventory(Merchant merchant, String title) {
        super(null, InventoryType.MERCHANT, 3, title);
        this.merchant = merchant;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    /** A payment slot that changes changes the result: that of the picked trade, else of the first that the payment pays for. */
    @Override
    public void setItem(int index, ItemStack item) {
        super.setItem(index, item);
        if (index != 2)
            super.setItem(2, result());
    }

    private ItemStack result() {
        // Uses and max uses go unchecked here, while in the game a trade that is out of stock
        // gives no result.
        if (selected < merchant.getRecipeCount() && paysFor(merchant.getRecipe(selected)))
            return merchant.getRecipe(selected).getResult().clone();
        for (MerchantRecipe recipe : merchant.getRecipes())
            if (paysFor(recipe))
                return recipe.getResult().clone();
        return null;
    }

    private boolean paysFor(MerchantRecipe recipe) {
        final List<ItemStack> price = recipe.getIngredients();
        for (int i = 0; i < 2; i++) {
            final ItemStack need = i < price.size() ? price.get(i) : null, given = getItem(i);
            if (need != null && (given == null || !given.isSimilar(need) || given.getAmount() < need.getAmount()))
                return false;
        }
        return true;
    }

    /**
     * The client picks trade i: what lies in the payment slots goes back to the player, and his items of the trade's
     * price move into them (up to a stack each).
     */
    public void select(int i, HumanEntity player) {
        giveBack(player);
        selected = i;
        final List<ItemStack> price = merchant.getRecipe(i).getIngredients();
        for (int slot = 0; slot < price.size() && slot < 2; slot++) {
            final ItemStack need = price.get(slot);
            int amount = 0;
            for (ItemStack own : player.getInventory().getStorageContents())
                if (own != null && own.isSimilar(need))
                    amount += own.getAmount();
            amount = Math.min(amount, need.getMaxStackSize());
            if (amount == 0)
                continue;
            final ItemStack moved = need.clone();
            moved.setAmount(amount);
            player.getInventory().removeItem(moved.clone());
            setItem(slot, moved);
        }
    }

    /** Closed, the screen gives the payment slots back to the player. */
    @Override
    public void onClose(HumanEntity who) {
        giveBack(who);
        super.onClose(who);
    }

    private void giveBack(HumanEntity player) {
        for (int slot = 0; slot < 2; slot++) {
            final ItemStack given = getItem(slot);
            if (given != null) {
                setItem(slot, null);
                player.getInventory().addItem(given);
            }
        }
    }
}
