// Stand-in for the Bukkit API (no registry here serves it): a stack of items (type, amount, damage, meta), as data.
package org.bukkit.inventory;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;

import standin.server.world.StandInItemFactory;

public class ItemStack implements Cloneable {

    private Material type = Material.AIR;
    private int amount;
    /**
     * The damage is kept in this field, apart from the meta; in Bukkit, getDurability and
     * setDurability read and write the damage held in the item's meta.
     */
    private short durability;
    private ItemMeta meta;

    protected ItemStack() {
    }

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this(type, amount, (short) 0);
    }

    @Deprecated
    public ItemStack(Material type, int amount, short damage) {
        // A null type becomes air in this stub, where Bukkit rejects it with an
        // IllegalArgumentException.
        this.type = type == null ? Material.AIR : type;
        this.amount = amount;
        this.durability = damage;
    }

    @Deprecated
    public ItemStack(Material type, int amount, short damage, Byte data) {
        this(type, amount, damage);
    }

    public ItemStack(ItemStack stack) {
        this.type = stack.getType();
        this.amount = stack.getAmount();
        this.durability = stack.getDurability();
        if (stack.hasItemMeta())
            this.meta = stack.getItemMeta();
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        // As in the constructor, null turns into air here, unlike Bukkit, which throws
        // IllegalArgumentException.
        this.type = type == null ? Material.AIR : type;
        if (meta != null)
            meta = StandInItemFactory.INSTANCE.asMetaFor(meta, this.type);
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    @Deprecated
    public MaterialData getData() {
        return new MaterialData(type, (byte) durability);
    }

    @Deprecated
    public void setData(MaterialData data) {
        if (data != null)
            durability = data.getData();
    }

    @Deprecated
    public short getDurability() {
        return durability;
    }

    @Deprecated
    public void setDurability(short durability) {
        this.durability = durability;
    }

    public int getMaxStackSize() {
        // Bukkit first returns the meta's own maximum stack size when the meta sets one; this stub
        // always takes the type's.
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !StandInItemFactory.INSTANCE.isEmpty(meta);
    }

    /** A copy of this stack's meta (a fresh one when it has none); null for air. */
    public ItemMeta getItemMeta() {
        if (meta != null)
            return meta.clone();
        return StandInItemFactory.INSTANCE.getItemMeta(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (!StandInItemFactory.INSTANCE.isApplicable(itemMeta, type))
            return false;
        meta = StandInItemFactory.INSTANCE.asMetaFor(itemMeta, type);
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Collections.emptyMap() : meta.getEnchants();
    }

    public boolean containsEnchantment(Enchantment ench) {
        return meta != null && meta.hasEnchant(ench);
    }

    public int getEnchantmentLevel(Enchantment ench) {
        return meta == null ? 0 : meta.getEnchantLevel(ench);
    }

    public void addEnchantment(Enchantment ench, int level) {
        if (level < ench.getStartLevel() || level > ench.getMaxLevel())
            throw new IllegalArgumentException("Enchantment level is either too low or too high (given " + level + ", bounds are "
                    + ench.getStartLevel() + " to " + ench.getMaxLevel() + ")");
        addUnsafeEnchantment(ench, level);
    }

    public void addEnchantments(Map<Enchantment, Integer> enchantments) {
        enchantments.forEach(this::addEnchantment);
    }

    public void addUnsafeEnchantment(Enchantment ench, int level) {
        final ItemMeta itemMeta = getItemMeta();
        if (itemMeta == null)
            return;
        itemMeta.addEnchant(ench, level, true);
        setItemMeta(itemMeta);
    }

    public void addUnsafeEnchantments(Map<Enchantment, Integer> enchantments) {
        enchantments.forEach(this::addUnsafeEnchantment);
    }

    public int removeEnchantment(Enchantment ench) {
        final int level = getEnchantmentLevel(ench);
        if (level == 0 || meta == null)
            return level;
        final ItemMeta itemMeta = getItemMeta();
        itemMeta.removeEnchant(ench);
        setItemMeta(itemMeta);
        return level;
    }

    /** Same item apart from the amount. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null)
            return false;
        if (stack == this)
            return true;
        return type == stack.getType() && durability == stack.getDurability() && hasItemMeta() == stack.hasItemMeta()
                && (!hasItemMeta() || meta.equals(stack.meta));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ItemStack))
            return false;
        final ItemStack stack = (ItemStack) obj;
        return amount == stack.getAmount() && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, durability, hasItemMeta() ? meta : null);
    }

    @Override
    public ItemStack clone() {
        try {
            final ItemStack stack = (ItemStack) super.clone();
            if (meta != null)
                stack.meta = meta.clone();
            return stack;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        // The damage part is added only by this stub; Bukkit's text holds type, amount and meta.
        return "ItemStack{" + type.name() + " x " + amount + (durability != 0 ? ", damage " + durability : "")
                + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
