// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the effects of enchantments.
package net.minecraft.world.item.enchantment;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class EnchantmentManager {

    /** The damage as changed by the item's enchantments (the stand-in's items carry no enchantment effects). */
    public static float a(WorldServer level, ItemStack item, Entity target, DamageSource source, float damage) {
        // Gives the damage unchanged; the server applies enchantment effects.
        return damage;
    }

    public static <T> T a(Object... args) {
        return null;
    }

    /** The extra damage of the item against that kind of mob (older versions; none for plain items). */
    public static float a(ItemStack item, net.minecraft.world.entity.EnumMonsterType type) {
        return 0;
    }

    /** The extra damage of the item against that kind of entity (none for plain items). */
    public static float a(ItemStack item, net.minecraft.world.entity.EntityTypes<?> type) {
        return 0;
    }
}
