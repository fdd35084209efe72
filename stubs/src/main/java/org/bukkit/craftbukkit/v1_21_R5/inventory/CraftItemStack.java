// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): an item stack as CraftBukkit 1.21.6-1.21.8 converts it.
package org.bukkit.craftbukkit.v1_21_R5.inventory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.world.item.Item;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class CraftItemStack extends ItemStack {

    private CraftItemStack(Material type, int amount) {
        super(type, amount);
    }

    /** A Minecraft copy of the stack (empty for null or air). */
    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack stack) {
        if (stack == null || stack.getType() == null || stack.getType().isAir())
            return net.minecraft.world.item.ItemStack.l;

        final Item item = BuiltInRegistries.g.<Item>b(MinecraftKey.a(stack.getType().getKey().toString())).orElse(null);

        return item == null ? net.minecraft.world.item.ItemStack.l : new net.minecraft.world.item.ItemStack(item, stack.getAmount());
    }

    /** A Bukkit stack of the Minecraft one. */
    public static CraftItemStack asCraftMirror(net.minecraft.world.item.ItemStack stack) {
        if (stack == null || stack.f())
            return new CraftItemStack(Material.AIR, 0);

        final Material type = Material.matchMaterial(stack.h().key().toString());

        // Unlike CraftBukkit's mirror, changes to this stack never reach the Minecraft one.
        return new CraftItemStack(type != null ? type : Material.AIR, stack.M());
    }
}
