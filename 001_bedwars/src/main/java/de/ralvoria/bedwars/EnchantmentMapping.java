/*
 * Maps each enchantment constant to a numeric id and a list of text aliases, and resolves user
 * input to one of them. parse first tries the input as a number and compares it only with the ids.
 * Otherwise it normalises the text and checks every alias of every constant in declaration order.
 * getBukkitEnchantment asks Bukkit for the enchantment by the constant's own name.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.enchantments.Enchantment;

public enum EnchantmentMapping {

    // Armor enchantments
    PROTECTION_ENVIRONMENTAL(0, "PROTECTION"),
    PROTECTION_FIRE(1, "FIRE_PROTECTION"),
    PROTECTION_FALL(2, "FEATHER_FALLING"),
    PROTECTION_EXPLOSIONS(3, "BLAST_PROTECTION"),
    PROTECTION_PROJECTILE(4, "PROJECTILE_PROTECTION"),
    OXYGEN(5, "RESPIRATION"),
    WATER_WORKER(6, "AQUA_AFFINITY"),
    THORNS(7),
    DEPTH_STRIDER(8),
    FROST_WALKER(9),
    BINDING_CURSE(10, "CURSE_OF_BINDING"),

    // Weapon enchantments
    DAMAGE_ALL(16, "SHARPNESS"),
    DAMAGE_UNDEAD(17, "SMITE"),
    DAMAGE_ARTHROPODS(18, "BANE_OF_ARTHROPODS"),
    KNOCKBACK(19),
    FIRE_ASPECT(20),
    LOOT_BONUS_MOBS(21, "LOOTING"),
    SWEEPING_EDGE(22),

    // Tool enchantments
    DIG_SPEED(32, "EFFICIENCY"),
    SILK_TOUCH(33),
    DURABILITY(34, "UNBREAKING"),
    LOOT_BONUS_BLOCKS(35, "FORTUNE"),

    // Bow enchantments
    ARROW_DAMAGE(48, "POWER"),
    ARROW_KNOCKBACK(49, "PUNCH"),
    ARROW_FIRE(50, "FLAME"),
    ARROW_INFINITE(51, "INFINITY"),

    // Rod enchantments
    LUCK(61, "LUCK_OF_THE_SEA"),
    LURE(62),

    // Generic enchantments
    MENDING(70),
    VANISHING_CURSE(71, "CURSE_OF_VANISHING");

    /**
     * Cached once because values() builds a new array on every call, and parse walks this array
     * for each query.
     */
    private static final EnchantmentMapping[] ALL_VALUES = EnchantmentMapping.values();

    private final byte numericId;
    private final String[] aliases;

    EnchantmentMapping(int numericId, String... aliases) {
        this.numericId = (byte) numericId;
        // The constant's name is passed first, so aliases[0] is that name and parse accepts it
        // too, e.g. both DAMAGE_ALL and SHARPNESS.
        this.aliases = ConfigUtil.concatArrays(new String[]{this.name()}, aliases);
    }

    @Nullable
    public Enchantment getBukkitEnchantment() {
        return Enchantment.getByName(aliases[0]);
    }

    @Nullable
    public static EnchantmentMapping parse(final String query) {
        final Integer id = NumberUtil.parseInt(query);

        // A numeric query never falls through to the text search: "16" yields DAMAGE_ALL, while an
        // id no constant holds, such as "99", yields null.
        if (id != null) {
            for (EnchantmentMapping entry : ALL_VALUES)
                if (entry.numericId == id)
                    return entry;

            return null;
        }

        // Spaces become underscores and letters are upper-cased, so "bane of arthropods" matches
        // the BANE_OF_ARTHROPODS alias of DAMAGE_ARTHROPODS.
        final String search = query.replace(" ", "_")
                .toUpperCase();

        // text search
        for (EnchantmentMapping entry : ALL_VALUES)
            for (String alias : entry.aliases)
                if (alias.equals(search))
                    return entry;

        return null;
    }
}
