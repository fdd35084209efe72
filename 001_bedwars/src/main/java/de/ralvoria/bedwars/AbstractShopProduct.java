/*
 * Base shop product holding a shop item reference, a fixed UUID and the auto-wear and unbreakable
 * flags. Subclasses supply the fallback display name and build a
 * PlayerShopProductGivingDetermineEvent. getGivingItems and give both obtain that event through
 * createGivingEvent; give then hands out its items, runs its commands and calls its drop handler.
 * register and unregister keep two shared registries in step: shopProducts, keyed by id, and
 * itemsByMaterial, which maps each material of the product's stacks to the products that use it.
 * Copies are shallow clones that keep the same id and shop item.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerShopProductGivingDetermineEvent;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.product.ShopProduct;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Common base for shop products. The id is fixed for the product's lifetime and is the key in
 * Registries.shopProducts.
 */
public abstract class AbstractShopProduct implements ShopProduct, Cloneable {

    public ShopItem2 shopItem;
    /**
     * The id is copied unchanged into clones, and ItemProductImpl writes it into item metadata so
     * stacks can be traced back to this product.
     */
    private final UUID id;
    private boolean autoWear = false;
    private boolean unbreakable = false;
    /**
     * When null, getDisplayName falls back to the subclass's resolveDisplayName.
     */
    public String displayName;

    public AbstractShopProduct(final ShopItem2 shopItem) {
        // A product created without an explicit id gets a fresh random UUID.
        this(shopItem, UUID.randomUUID());
    }

    public AbstractShopProduct(final ShopItem2 shopItem, final UUID id) {
        this.shopItem = shopItem;
        this.id = id;
    }

    protected abstract String resolveDisplayName(@Nullable CommandSender sender);

    protected abstract PlayerShopProductGivingDetermineEvent createGivingEvent(final Player player, @Nullable final Team team, @Nullable final Arena arena, final int amount);

    @Override
    public ShopItem getItem() {
        return this.shopItem;
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    @Override
    public String getDisplayName(@Nullable final CommandSender sender) {
        return this.displayName == null
                ? resolveDisplayName(sender)
                : MessageBuilder.ofString(this.displayName).done(sender);
    }

    @Override
    public boolean isAutoWear() {
        return this.autoWear;
    }

    @Override
    public void setAutoWear(final boolean state) {
        this.autoWear = state;
    }

    @Override
    public boolean isUnbreakable() {
        return this.unbreakable;
    }

    @Override
    public void setUnbreakable(final boolean state) {
        this.unbreakable = state;
    }

    @Override
    public ItemStack[] getGivingItems(final Player player, @Nullable final Team team, @Nullable final Arena arena, final int amount) {
        // Builds a fresh event and returns only its items; nothing is given to the player.
        return createGivingEvent(player, team, arena, amount).getGivingItems();
    }

    @Override
    public void give(final Player player, @Nullable final Team team, @Nullable final Arena arena, final int amount) {
        // A null hotbar slot becomes -1 in the five-argument give.
        give(player, team, arena, amount, null);
    }

    @Override
    public void give(final Player player, @Nullable final Team team, @Nullable final Arena arena, final int amount, @Nullable final Integer hotbarSlot) {
        // The event is built once, so the items, commands and drop handler all come from the same
        // event.
        final PlayerShopProductGivingDetermineEvent event = createGivingEvent(player, team, arena, amount);

        // give given items
        for (ItemStack stack : event.getGivingItems()) {
            // With auto-wear on, a stack that equipArmor accepts is not also added to the
            // inventory; stacks it rejects fall through to giveItems.
            if (isAutoWear() && BukkitLookup.equipArmor(player, stack, true))
                continue;

            BukkitLookup.giveItems(player, stack, true, hotbarSlot != null ? hotbarSlot : -1);
        }

        // execute commands
        for (int i = 0; i < amount; i++) {
            for (PlayerShopProductGivingDetermineEvent.ExecutableCommand command : event.getExecutingCommands()) {
                if (command.isAsConsole())
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.getCommand());
                else
                    Bukkit.dispatchCommand(player, command.getCommand());
            }
        }

        // give drop
        if (event.getCallingDropTypeHandler() != null) {
            // Exceptions from the drop handler are printed and swallowed, so items and commands
            // already handed out stay given.
            try {
                event.getCallingDropTypeHandler().give(player, amount);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    void forEachMaterial(final Consumer<Material> consumer) {
        // Only ItemProductImpl and its subclasses report materials; any other product type is
        // never added to itemsByMaterial.
        if (!(this instanceof ItemProductImpl))
            return;

        for (ItemStack stack : ((ItemProductImpl) this).getItemStacks()) {
            consumer.accept(stack.getType());

            // On minor version 13 and later, every other mapping in the material's variant group
            // is reported too, skipping the mapping found for the stack itself.
            if (ServerVersion.getCurrentHandler().getMinorVersion() >= 13) {
                // include the other variants of the material
                final MaterialMapping mapping = MaterialMapping.findByMaterial(stack.getType(), ItemKind.ITEM, MaterialMapping.AIR);

                if (mapping != null && mapping.getVariant() != null) {
                    for (MaterialMapping variant : mapping.getVariant().getGroup().getMappings()) {
                        if (variant == mapping)
                            continue;

                        consumer.accept(variant.getMaterial());
                    }
                }
            }
        }
    }

    public void register() {
        // A cloned or non-existent shop item is skipped by both register and unregister, so the
        // two stay symmetric.
        if (this.shopItem.isClone() || !this.shopItem.exists())
            return; // don't add clone to cache

        Registries.shopProducts.store(this.id, this);

        // A missing list is created, and each material's list holds this product at most once.
        forEachMaterial(mat ->
                Registries.itemsByMaterial.update(mat, products -> {
                    if (products == null)
                        products = new ArrayList<>();
                    else if (products.contains(this))
                        return products;

                    products.add(this);
                    return products;
                }));
    }

    public void unregister() {
        if (this.shopItem.isClone() || !this.shopItem.exists())
            return; // don't remove clone from cache

        Registries.shopProducts.removeEntry(this.id, this);

        // Removes the product from each material's list and returns null for a list left empty
        // instead of keeping an empty list.
        forEachMaterial(mat ->
                Registries.itemsByMaterial.update(mat, products -> {
                    if (products == null)
                        return null;

                    products.remove(this);
                    return products.isEmpty() ? null : products;
                }));
    }

    public AbstractShopProduct copy() {
        try {
            // Object.clone makes a shallow copy that shares the id, shop item and display name
            // with the original; on CloneNotSupportedException, null is returned.
            return (AbstractShopProduct) super.clone();
        } catch (final CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static Map<Enchantment, Integer> readEnchants(final ItemMeta meta) {
        final CompoundTag2 tag = (CompoundTag2) ServerVersion.getNms().getMetaData(meta, "mbw-upgrade-enchants");

        if (tag == null)
            return null;

        final Map<Enchantment, Integer> enchants = new HashMap<>();

        for (CompoundEntry entry : tag.getValue()) {
            final Enchantment ench = Enchantment.getByName(entry.getKey());
            final Integer lvl = (Integer) entry.getValue().getValue();

            enchants.put(ench, lvl);
        }

        return enchants;
    }

    @Override
    public Object clone() {
        // Delegates to copy, so subclass overrides of copy also decide what clone returns.
        return copy();
    }
}
