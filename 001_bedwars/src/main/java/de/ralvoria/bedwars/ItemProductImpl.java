/*
 * Shop product that hands out one configured ItemStack. createGivingEvent turns that stack into
 * the items to give: team dye, amount scaling, display name, unbreakable flag, team upgrade
 * enchantments and a metadata tag holding the product id, then fires the event. The id tag lets
 * fromMeta map an item back to its product through Registries.shopProducts, and applyTo stamps the
 * same tag onto an existing stack. The spawner and special-item subclasses reuse this pipeline
 * with their own stacks.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerShopProductGivingDetermineEvent;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.product.ItemShopProduct;
import de.ralvoria.bedwars.api.game.shop.product.ShopProductType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemProductImpl extends AbstractShopProduct implements ItemShopProduct, Cloneable {

    private static final String ID_KEY = "mbw-shop-product-id";
    public ItemStack item;

    public ItemProductImpl(final ShopItem2 shopItem) { super(shopItem); }

    public ItemProductImpl(final ShopItem2 shopItem, final UUID id) {
        super(shopItem, id);
    }

    @Override
    public ShopProductType getType() { return ShopProductType.ITEM; }

    @Override
    public int getAmount() {
        return this.item.getAmount();
    }

    @Override
    public boolean setAmount(final int amount) {
        this.item.setAmount(amount);
        return true;
    }

    @Override
    public ItemStack[] getItemStacks() { return new ItemStack[] { this.item.clone() }; }

    @Override
    public void setItemStack(final ItemStack stack) {
        Validate.notNull(stack, "itemStack");
        Validate.isTrue(stack.getItemMeta() != null, "No ItemMeta");

        // unregister runs while the old stack is still set, so its materials are removed from
        // itemsByMaterial; register then indexes the new stack's materials.
        unregister();

        this.item = stack.clone();

        register();
    }

    @Override
    protected String resolveDisplayName(@Nullable final CommandSender sender) { return MaterialUtil.getMaterialName(this.item.getType(), false); }

    @Override
    protected PlayerShopProductGivingDetermineEvent createGivingEvent(final Player player, @Nullable final Team team, @Nullable final Arena arena, final int amount) {
        final ItemStack[] baseGivingItems;

        // A zero or negative amount yields no items, but the event is still built and fired.
        if (amount <= 0)
            baseGivingItems = new ItemStack[0];
        else {
            final Arena2 arenaImpl = arena != null ? (Arena2) arena.getNative() : null;
            final ItemStack[] baseStacks = getItemStacks();

            baseGivingItems = new ItemStack[baseStacks.length];

            for (int i = 0; i < baseStacks.length; i++) {
                ItemStack stack = baseStacks[i];

                // Dyeing comes first; then the stack amount is multiplied by the purchase count,
                // so a stack of 16 bought twice gives 32.
                if (Config2.dye_block && team != null)
                    stack = ItemUtils.applyTeamColor(stack, team);

                // set amount
                stack.setAmount(stack.getAmount() * amount);

                // update id
                final ShopItem shopItem = getItem();
                final UUID id = getId();
                final ItemMeta meta = stack.getItemMeta();

                // set the display name
                if (!meta.hasDisplayName()) {
                    // A name already on the stack is kept; otherwise the shop item's name for this
                    // player is used, unless it is empty.
                    final String displayName = shopItem.getDisplayName(player);

                    if (!displayName.isEmpty())
                        meta.setDisplayName(ChatColor.WHITE + displayName);
                }

                // make unbreakable
                if (isUnbreakable())
                    ItemUtils.setUnbreakable(meta, true);

                // check for upgrades
                if (team != null && arenaImpl != null) {
                    // Upgrade enchantments are looked up only when both the team and the arena are
                    // known.
                    final Map<Enchantment, Integer> enchants = arenaImpl.getUpgradeEnchantHandler().getEnchantmentsForMaterial(team, stack.getType());

                    if (!enchants.isEmpty()) {
                        // Upgrade levels add to the stack's existing level: Sharpness 1 plus an
                        // upgrade of 1 becomes Sharpness 2.
                        for (Entry<Enchantment, Integer> entry : enchants.entrySet())
                            meta.addEnchant(entry.getKey(), entry.getValue() + meta.getEnchantLevel(entry.getKey()), true);

                        // Stores the applies enchants so we can check for the correct ones later
                        applyEnchants(meta, enchants);
                    }
                }

                // Items built here for spawner-item products carry no id tag.
                if (getType() != ShopProductType.SPAWNER_ITEM)
                    ServerVersion.getNms().setMetaData(meta, ID_KEY, new IntArrayTag2(id.getMostSignificantBits(), id.getLeastSignificantBits()));

                stack.setItemMeta(meta);
                baseGivingItems[i] = stack;
            }
        }

        final PlayerShopProductGivingDetermineEvent event = new PlayerShopProductGivingDetermineEvent(
                player, team, arena, amount, this, baseGivingItems, new PlayerShopProductGivingDetermineEvent.ExecutableCommand[0], null);

        // The fired event is returned, so callers read its items after listeners have run.
        Bukkit.getPluginManager().callEvent(event);

        return event;
    }

    public ItemProductImpl copyItem() {
        // super.copy is called explicitly to reach AbstractShopProduct's Object.clone, not the
        // overriding copy, which would loop back into copyItem; the stack is then cloned so the
        // copy can change independently.
        final ItemProductImpl product = (ItemProductImpl) super.copy();
        product.item = this.item != null ? this.item.clone() : null;
        return product;
    }

    /**
     * Unlike createGivingEvent, this re-dyes only when redye_blocks_onpickup is also set,
     * overwrites any existing display name when the shop name is non-empty, and writes the id tag
     * for spawner items too.
     */
    public ItemStack applyTo(ItemStack stack, final Player player, @Nullable final Team team) {
        final ShopItem item = getItem();
        final UUID id = getId();

        if (Config2.dye_block && Config2.redye_blocks_onpickup && team != null)
            stack = ItemUtils.applyTeamColor(stack, team);

        // update id
        final ItemMeta meta = stack.getItemMeta();

        // set the display name
        final String displayName = item.getDisplayName(player);

        if (!displayName.isEmpty())
            meta.setDisplayName(ChatColor.WHITE + displayName);

        // add id
        ServerVersion.getNms().setMetaData(meta, ID_KEY, new IntArrayTag2(id.getMostSignificantBits(), id.getLeastSignificantBits()));
        stack.setItemMeta(meta);

        return stack;
    }

    private static final String UPGRADE_ENCHANTS_NBT_KEY = "mbw-upgrade-enchants";

    /**
     * Stores each applied upgrade enchantment's name and level under mbw-upgrade-enchants, the key
     * that AbstractShopProduct.readEnchants reads back.
     */
    public static void applyEnchants(final ItemMeta meta, final Map<Enchantment, Integer> enchants) {
        final CompoundTag2 tag = new CompoundTag2();

        for (Entry<Enchantment, Integer> entry : enchants.entrySet()) {
            final Enchantment ench = entry.getKey();
            final int lvl = entry.getValue();

            tag.getValue().add(new CompoundEntry(ench.getName(), new IntTag2(lvl)));
        }

        ServerVersion.getNms().setMetaData(meta, UPGRADE_ENCHANTS_NBT_KEY, tag);
    }

    @Nullable
    public static ItemProductImpl fromMeta(final ItemMeta meta) {
        // Returns null for an item without an id tag; otherwise it rebuilds the UUID from the
        // tag's two longs and returns the product registered under it, or null if none is.
        final IntArrayTag2 tag = (IntArrayTag2) ServerVersion.getNms().getMetaData(meta, ID_KEY);

        if (tag == null)
            return null;

        final long[] arr = tag.getLongArray();
        final UUID id = new UUID(arr[0], arr[1]);

        return (ItemProductImpl) Registries.shopProducts.find(id).orElse(null);
    }

    @Override
    public AbstractShopProduct copy() {
        return copyItem();
    }

    @Override
    public Object clone() {
        return copyItem();
    }
}
