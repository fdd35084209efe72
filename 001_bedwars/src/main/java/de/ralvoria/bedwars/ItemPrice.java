/*
 * Prices a shop item as one stored item stack: the stack's count is the general price, and stacks
 * like it are counted in, and taken from, either the player's own items or a given array. Each
 * per-player amount comes from Price.getAmount, so a permitted override replaces the stack's count
 * in holding, missing and take. Copies start as Price's shallow clone, and then the stack is
 * swapped for a clone, so copies never share it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.shop.price.ItemShopPrice;
import de.ralvoria.bedwars.api.game.shop.price.ShopPriceType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ItemPrice extends Price implements ItemShopPrice, Cloneable {

    /**
     * Stored only as a copy by setItemStack, and handed out only as clones, but setGeneralAmount
     * changes this stack in place.
     */
    public ItemStack item;

    public ItemPrice(ShopItem2 shopItem){
        super(shopItem);
    }

    @Override
    public ShopPriceType getType(){
        return ShopPriceType.ITEM;
    }

    @Override
    public String getDisplayName(CommandSender viewer){
        return MaterialUtil.getMaterialName(this.item.getType(), false);
    }

    @Override
    public String getDisplayName(@Nullable CommandSender viewer, int size){
        return MaterialUtil.getMaterialName(this.item.getType(), false);
    }

    @Override
    public ItemStack getDisplayItem(Player viewer){
        return this.item.clone();
    }

    @Override
    public int getGeneralAmount(){
        return this.item.getAmount();
    }

    @Override
    public boolean setGeneralAmount(int amount){
        this.item.setAmount(amount);
        return true;
    }

    @Override
    public ItemStack[] getItemStacks(){
        return new ItemStack[]{ this.item.clone() };
    }

    @Override
    public void setItemStack(ItemStack stack){
        Validate.notNull(stack, "itemStack");
        // Only stacks that can carry ItemMeta (any but air) are accepted, and a copy is stored.
        Validate.isTrue(stack.getItemMeta() != null, "No ItemMeta");

        this.item = stack.clone();
    }

    @Override
    public int getHoldingAmount(Player player, @Nullable ItemStack[] items){
        // A null array means the player's own items are looked up; otherwise only the given array
        // is counted.
        final ItemStack[] craftItems = items != null ? items : BukkitLookup.getAllItems(player);
        final int requiredItemAmount = getAmount(player);
        int bestAmount = Integer.MAX_VALUE;

        for(ItemStack stack:getItemStacks()){
            // Counts whole purchases by integer division: 7 similar items at a per-player price of
            // 3 give 2. A zero for any stack returns 0 at once.
            final int itemAmount = (BukkitLookup.countSimilar(craftItems, stack) / requiredItemAmount);

            if(itemAmount == 0)
                return 0;

            bestAmount = Math.min(bestAmount, itemAmount);
        }

        // With no stacks to check, the loop leaves MAX_VALUE, which is reported as 0.
        return bestAmount != Integer.MAX_VALUE ? bestAmount : 0;
    }

    @Override
    public int getMissingAmount(Player player, @Nullable ItemStack[] items){
        final ItemStack[] craftItems = items != null ? items : BukkitLookup.getAllItems(player);
        final int requiredItemAmount = getAmount(player);
        int missingAmount = 0;

        for(ItemStack stack:getItemStacks()){
            // Keeps the largest shortfall over all stacks, floored at 0: a price of 5 with 3 held
            // gives 2, and 8 held gives 0.
            missingAmount = Math.max(missingAmount, Math.max(0, requiredItemAmount - BukkitLookup.countSimilar(craftItems, stack)));
        }

        return missingAmount;
    }

    @Override
    public boolean take(Player player, int amount, @Nullable ItemStack[] items){
        // Each stack needs purchases times the per-player price, e.g. 2 purchases at 3 takes 6.
        // The first nonzero result from a take call returns false.
        if(items == null){
            for(ItemStack stack:getItemStacks()){
                if(BukkitLookup.takeItems(player, stack, (amount * getAmount(player))) != 0)
                    return false;
            }
        }else{
            for(ItemStack stack:getItemStacks()){
                if(BukkitLookup.takeItemsFromContents(items, stack, (amount * getAmount(player))) != 0)
                    return false;
            }
        }

        return true;
    }

    public ItemPrice copyItemPrice(){
        final ItemPrice price = (ItemPrice) super.copyPrice();

        // The shallow copy from Price still points at this stack, so it gets its own clone; a null
        // stack stays null.
        price.item = this.item != null ? this.item.clone() : null;

        return price;
    }

    /**
     * Both copy paths go through copyItemPrice, so every copy gets its own stack.
     */
    @Override
    public Price copyPrice(){
        return copyItemPrice();
    }

    @Override
    public Object clone(){
        return copyItemPrice();
    }
}
