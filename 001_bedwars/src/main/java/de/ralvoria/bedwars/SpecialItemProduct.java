/*
 * Shop product for a special item that is looked up by id in Registries.specialItems on each use
 * instead of being held directly. Its stack comes from the special item with this product's amount
 * and then runs through the giving pipeline inherited from ItemProductImpl. applyTo also marks the
 * stack with the special item id. An id with no registered item yields no stacks and a placeholder
 * name.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.shop.product.ShopProductType;
import de.ralvoria.bedwars.api.game.shop.product.SpecialItemShopProduct;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItem;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class SpecialItemProduct extends ItemProductImpl implements SpecialItemShopProduct, Cloneable {

    public String specialItemId;
    /**
     * Clamped to at least 1 by setAmount.
     */
    public int amount = 1;

    public SpecialItemProduct(final ShopItem2 shopItem) {
        super(shopItem);
    }

    public SpecialItemProduct(final ShopItem2 shopItem, final UUID id) {
        super(shopItem, id);
    }

    @Override
    public ShopProductType getType() {
        return ShopProductType.SPECIAL_ITEM;
    }

    @Override
    public int getAmount() {
        return this.amount;
    }

    @Override
    public boolean setAmount(final int amount) {
        this.amount = Integer.max(1, amount);
        return true;
    }

    @Override
    public ItemStack[] getItemStacks() {
        final SpecialItem item = getSpecialItem();

        // An unknown id gives an empty array, so nothing is given and no materials are indexed.
        if (item == null)
            return new ItemStack[0];

        final ItemStack stack = item.getItemStack();

        // Sets the amount on the stack returned by getItemStack; the purchase count multiplies it
        // later.
        stack.setAmount(this.amount);

        return new ItemStack[] { stack };
    }

    @Override
    public void setItemStack(final ItemStack stack) {
        throw new UnsupportedOperationException("You may not change the ItemStack of a " + getType().name());
    }

    @Override
    protected String resolveDisplayName(@Nullable final CommandSender sender) {
        final SpecialItem specialItem = getSpecialItem();

        return specialItem != null ? specialItem.getName(sender) : "No special item under id";
    }

    @Override
    public SpecialItem getSpecialItem() {
        final Optional<?> entry = Registries.specialItems.find(this.specialItemId);

        // The registry entry's get result is cast to SpecialItem; an absent entry gives null.
        return entry.isPresent() ? (SpecialItem) ((Registries.RegistryEntry) entry.get()).get() : null;
    }

    @Override
    public String getSpecialItemId() {
        return this.specialItemId;
    }

    @Override
    public void setSpecialItem(final SpecialItem specialItem) {
        Validate.notNull(specialItem, "item");

        // Only the id is kept, so the product follows whatever item is registered under it at
        // lookup time.
        this.specialItemId = specialItem.getId();
    }

    @Override
    public void setSpecialItemId(final String specialItemId) {
        Validate.notNull(specialItemId, "specialItemId");

        this.specialItemId = specialItemId;
    }

    @Override
    public ItemStack applyTo(ItemStack stack, final Player player, @Nullable final Team team) {
        final SpecialItem specialItem = getSpecialItem();

        // The base id tagging runs first; the special-item mark is added to the returned stack
        // only when the id resolves.
        stack = super.applyTo(stack, player, team);

        // add id for tracking the upgrade
        if (specialItem != null)
            stack = SpecialItemImpl.markStack(stack, getSpecialItemId());

        return stack;
    }

    public SpecialItemProduct copySpecial() {
        // The shallow copy keeps specialItemId and amount, and the inherited copyItem clones the
        // stack.
        return (SpecialItemProduct) super.copyItem();
    }

    @Override
    public ItemProductImpl copyItem() {
        return copySpecial();
    }

    @Override
    public AbstractShopProduct copy() {
        return copySpecial();
    }

    @Override
    public Object clone() {
        return copySpecial();
    }
}
