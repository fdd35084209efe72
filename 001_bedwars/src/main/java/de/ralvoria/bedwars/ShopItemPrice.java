/*
 * Prices a shop item as a count of a spawner drop type instead of a stored stack. Display text and
 * icon come from the drop type, and the items counted and taken are the type's dropping materials,
 * each multiplied by the count. When the drop type has a custom handler, holding, missing and take
 * ask that handler instead of any inventory. An exception from it is printed and read as 0 or as
 * failure. The stack can't be set, and copies reuse ItemPrice's copy path.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.shop.price.ShopPriceType;
import de.ralvoria.bedwars.api.game.shop.price.SpawnerItemShopPrice;
import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ShopItemPrice extends ItemPrice implements SpawnerItemShopPrice, Cloneable {

    public DropType dropType;
    public int amount;

    public ShopItemPrice(ShopItem2 shopItem){
        super(shopItem);
    }

    @Override
    public ShopPriceType getType(){
        return ShopPriceType.SPAWNER_ITEM;
    }

    @Override
    public String getDisplayName(CommandSender viewer){
        return this.dropType.getName(viewer);
    }

    @Override
    public String getDisplayName(@Nullable CommandSender viewer, int size){
        return this.dropType.getName(viewer, size);
    }

    @Override
    public ItemStack getDisplayItem(Player viewer){
        final ItemStack stack = this.dropType.getIcon();

        stack.setAmount(this.amount);

        return stack;
    }

    @Override
    public int getGeneralAmount(){
        return this.amount;
    }

    @Override
    public boolean setGeneralAmount(int amount){
        // Counts below 1 become 1, so 0 or -3 both give 1.
        this.amount = Integer.max(1, amount);
        return true;
    }

    @Override
    public ItemStack[] getItemStacks(){
        final ItemStack[] stacks = this.dropType.getDroppingMaterials();

        // Scales the stacks the drop type returned in place: a material stack of 2 at count 3
        // becomes 6.
        for(ItemStack stack:stacks)
            stack.setAmount(stack.getAmount() * this.amount);

        return stacks;
    }

    @Override
    public void setItemStack(ItemStack stack){
        throw new UnsupportedOperationException("You may not change the ItemStack of a " + getType().name());
    }

    @Override
    public int getHoldingAmount(Player player, @Nullable ItemStack[] items){
        if(this.dropType.getCustomHandler() != null){
            try{
                // The handler's count is divided by the per-player price, e.g. 10 held at a price
                // of 4 gives 2. Any failure gives 0.
                return Math.max(0, (this.dropType.getCustomHandler().getHoldingAmount(player) / getAmount(player)));
            }catch(Exception e){
                e.printStackTrace();
                return 0;
            }
        }

        return super.getHoldingAmount(player, items);
    }

    @Override
    public int getMissingAmount(Player player, @Nullable ItemStack[] items){
        if(this.dropType.getCustomHandler() != null){
            try{
                // Price minus what the handler reports, floored at 0: a price of 5 with 2 held
                // gives 3.
                return Math.max(0, (getAmount(player) - this.dropType.getCustomHandler().getHoldingAmount(player)));
            }catch(Exception e){
                e.printStackTrace();
                return 0;
            }
        }

        return super.getMissingAmount(player, items);
    }

    @Override
    public boolean take(Player player, int amount, @Nullable ItemStack[] items){
        if(this.dropType.getCustomHandler() != null){
            try{
                // The handler gets the full total, purchases times price. Success is assumed
                // unless it throws.
                this.dropType.getCustomHandler().take(player, (amount * getAmount(player)));
                return true;
            }catch(Exception e){
                e.printStackTrace();
                return false;
            }
        }

        return super.take(player, amount, items);
    }

    @Override
    public DropType getDropType(){
        return this.dropType;
    }

    @Override
    public void setDropType(DropType dropType){
        Validate.notNull(dropType, "dropType");

        this.dropType = dropType;
    }

    public ShopItemPrice copySpawnerPrice(){
        // ItemPrice's copy clones the inherited stack field; dropType and count are carried over
        // by the shallow clone, so the drop type object is shared.
        return (ShopItemPrice) super.copyItemPrice();
    }

    @Override
    public ItemPrice copyItemPrice(){
        return copySpawnerPrice();
    }

    @Override
    public Price copyPrice(){
        return copySpawnerPrice();
    }

    @Override
    public Object clone(){
        return copySpawnerPrice();
    }
}
