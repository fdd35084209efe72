/*
 * A shop page with a name, display text, icon, restriction, optional forced slot and list of shop
 * items, each item pointing back to this page. Cloning is deep for the item list: the clone copies
 * every item, points them at itself and records the page it came from, and getOriginalPage walks
 * that chain to the root. Adding keeps clones and originals apart: clone pages take only cloned
 * items and skip the id check. getVisiblePageItems filters items by arena restriction and expands
 * stacked buy groups into the items for the player's level.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ShopPage2 implements ShopPage, Cloneable {

    private final String name;
    private final MessageBuilder displayText;
    /**
     * Defaults to stone; the icon is copied on the way in and out, so callers never hold the
     * stored stack.
     */
    private ItemStack icon = new ItemStack(Material.STONE);
    public List<ShopItem2> items;
    /**
     * setRestriction stores EMPTY for null, and getRestriction resolves the holder on each call.
     */
    private LazyConditionParser restriction = LazyConditionParser.EMPTY;
    private Integer forceSlot = null;

    /**
     * Null on original pages; clone sets it to the page the copy was made from.
     */
    private ShopPage2 original;

    public ShopPage2(String name) {
        this.name = name;
        this.displayText = MessageBuilder.ofString(name);
        this.items = new ArrayList<>();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName(CommandSender sender) {
        return displayText.done(sender, false);
    }

    @Override
    public ItemStack getIcon() {
        return icon.clone();
    }

    @Override
    public void setIcon(ItemStack itemStack) {
        Validate.notNull(itemStack, "icon");

        this.icon = itemStack.clone();
    }

    @Override
    public List<? extends ShopItem> getItems() {
        return Collections.unmodifiableList(this.items);
    }

    @Override
    public List<? extends ShopItem> getVisiblePageItems(@Nullable Arena arena, @Nullable Player player) {
        // The API arena is unwrapped to the native arena only to read buy-group levels.
        final Arena2 nativeArena = arena != null
                ? ((Arena2) arena.getNative())
                : null;
        final List<ShopItem> items = new ArrayList<>();
        final List<BuyGroupImpl> stackedBuyGroups = new ArrayList<>(Registries.buyGroups.size());

        for (ShopItem item : this.items) {
            final ArenaConditionGroup restriction = item.getRestriction();
            final BuyGroupImpl buyGroup = item.getBuyGroup() != null
                    ? ((BuyGroupImpl) item.getBuyGroup()).getOriginal()
                    : null;

            // Restrictions are checked only when an arena is given; without one every item passes.
            if (restriction != null && arena != null && !restriction.check(arena))
                continue;

            // A stacked group shows once, where its first item sits, and later items of the same
            // original group are skipped. Its items are those for the player's level, or level 1
            // when arena or player is missing.
            if (buyGroup != null && buyGroup.isStacked()) {
                if (stackedBuyGroups.contains(buyGroup))
                    continue;

                if (nativeArena != null && player != null)
                    items.addAll(buyGroup.getItems(nativeArena.getBuyGroupLevel(player, buyGroup)));
                else
                    items.addAll(buyGroup.getItems(1));

                stackedBuyGroups.add(buyGroup);
            } else
                items.add(item);
        }

        return Collections.unmodifiableList(items);
    }

    @Override
    public boolean removeItem(ShopItem shopItem) {
        Validate.notNull(shopItem, "shopItem");

        final ShopItem2 casted = (ShopItem2) shopItem;

        // onRemove runs only if the item was actually in the list.
        if (!this.items.remove(casted))
            return false;

        casted.onRemove();
        return true;
    }

    @Override
    public int removeConnectedItems(ShopItem base) {
        Validate.notNull(base, "shopItem");

        final ShopItem baseOriginal = base.getOriginal();
        // Matches by identity of the original item, so the base and every copy of it on this page
        // go. Matches are collected first because removeItem changes this.items.
        final Collection<ShopItem2> candidates = this.items.stream()
                .filter(item -> item.getOriginal() == baseOriginal)
                .collect(Collectors.toList());

        candidates.forEach(this::removeItem);

        return candidates.size();
    }

    @Override
    public boolean addItem(ShopItem shopItem) {
        Validate.notNull(shopItem, "shopItem");
        // A clone page accepts only cloned items; an original page accepts either.
        Validate.isTrue(!isClone() || shopItem.isClone(), "shopItem must be cloned using ShopItem#clone() as this page is cloned." +
                "This is a safety measure to prevent further complications.");

        // Only original pages reject an id already present in Registries.shopItems; cloned
        // pages skip this check.
        if (!isClone() && Registries.shopItems.containsKey(shopItem.getId()))
            throw new IllegalStateException("ShopItem with id '" + shopItem.getId() + "' is already added for some page");

        {
            // The item is pointed at this page before onAdd runs.
            final ShopItem2 casted = (ShopItem2) shopItem;

            casted.page = this;
            this.items.add(casted);
            casted.onAdd();
        }
        return true;
    }

    @Override
    public ShopItem addItem(String id, ItemStack icon) {
        Validate.notNull(id, "name");
        Validate.notNull(icon, "icon");

        final String revisedId = ShopItem2.generateId(this, id, icon);
        // The new item is built against the root page. On a clone page it is cloned and pointed
        // here, and that copy is what gets added.
        final ShopItem2 shopItem = new ShopItem2(revisedId, true, this.getOriginalPage(), id);

        ShopItem2 shopItemFinal = shopItem;
        if (isClone()) {
            shopItemFinal = shopItem.clone();
            shopItemFinal.page = this;
        }

        this.items.add(shopItemFinal);
        shopItemFinal.onAdd();
        return shopItemFinal;
    }

    @Override
    public @Nullable
    ArenaConditionGroup getRestriction() {
        return restriction.resolve();
    }

    @Override
    public void setRestriction(@Nullable ArenaConditionGroup restriction) {
        if (restriction == null)
            this.restriction = LazyConditionParser.EMPTY;
        else
            this.restriction = new LazyConditionParser(restriction);
    }

    public void setRestrictionHolder(LazyConditionParser lazyConditionParser){
        restriction = lazyConditionParser;
    }

    @Override
    public Integer getForceSlot(){
        return forceSlot;
    }

    @Override
    public void setForceSlot(Integer i){
        forceSlot = i;
    }

    @Override
    public boolean isClone() {
        return this.original != null;
    }

    public ShopPage2 getOriginalPage() {
        // Recurses up the chain, so a clone of a clone returns the first page.
        return this.original != null
                ? this.original.getOriginalPage()
                : this;
    }

    @Override
    public ShopPage2 clone() {
        try {
            final ShopPage2 cloned = (ShopPage2) super.clone();

            // A fresh list is needed because super.clone would share this page's list; each item
            // is cloned and pointed at the new page.
            cloned.items = new ArrayList<>(this.items.size());

            for (ShopItem2 item : this.items) {
                final ShopItem2 clonedItem = item.clone();

                clonedItem.page = cloned;

                cloned.items.add(clonedItem);
            }

            // Points at this page, not the root, so clones form a chain that getOriginalPage
            // walks.
            cloned.original = this;

            return cloned;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public ShopPage getOriginal() {
        return this.getOriginalPage();
    }
}
