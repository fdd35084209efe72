/*
 * Maps each enchantment to a one-byte numeric code and a set of name aliases, so user text
 * resolves to a constant and a constant resolves to a Bukkit Enchantment. fromString tries the
 * numeric code first and otherwise matches normalized text against every alias.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.enchantments.Enchantment;

public enum EnchantmentType {

    PROTECTION_ENVIRONMENTAL(0x0, "PROTECTION"),
    PROTECTION_FIRE(0x1, "FIRE_PROTECTION"),
    PROTECTION_FALL(0x2, "FEATHER_FALLING"),
    PROTECTION_EXPLOSIONS(0x3, "BLAST_PROTECTION"),
    PROTECTION_PROJECTILE(0x4, "PROJECTILE_PROTECTION"),
    OXYGEN(0x5, "RESPIRATION"),
    WATER_WORKER(0x6, "AQUA_AFFINITY"),
    THORNS(0x7),
    DEPTH_STRIDER(0x8),
    FROST_WALKER(0x9),
    BINDING_CURSE(0xA, "CURSE_OF_BINDING"),
    DAMAGE_ALL(0x10, "SHARPNESS"),
    DAMAGE_UNDEAD(0x11, "SMITE"),
    DAMAGE_ARTHROPODS(0x12, "BANE_OF_ARTHROPODS"),
    KNOCKBACK(0x13),
    FIRE_ASPECT(0x14),
    LOOT_BONUS_MOBS(0x15, "LOOTING"),
    SWEEPING_EDGE(0x16),
    DIG_SPEED(0x20, "EFFICIENCY"),
    SILK_TOUCH(0x21),
    DURABILITY(0x22, "UNBREAKING"),
    LOOT_BONUS_BLOCKS(0x23, "FORTUNE"),
    ARROW_DAMAGE(0x30, "POWER"),
    ARROW_KNOCKBACK(0x31, "PUNCH"),
    ARROW_FIRE(0x32, "FLAME"),
    ARROW_INFINITE(0x33, "INFINITY"),
    LUCK(0x3D, "LUCK_OF_THE_SEA"),
    LURE(0x3E),
    MENDING(0x46),
    VANISHING_CURSE(0x47, "CURSE_OF_VANISHING");

    /**
     * Cached once because values() returns a new array on every call, and fromString scans the
     * constants on each lookup.
     */
    private final static EnchantmentType[] ALL_VALUES = values();

    private final byte code;
    private final String[] aliases;

    EnchantmentType(final int code, final String... aliases) {
        this.code = (byte) code;
        // The enum's own name is always placed first, ahead of the extra aliases; toBukkit relies
        // on index 0 being that name.
        this.aliases = BedwarsGlobals.concatArrays(new String[] {this.name()}, aliases);
    }

    @Nullable
    public Enchantment toBukkit() {
        return Enchantment.getByName(this.aliases[0]);
    }

    @Nullable
    public static EnchantmentType fromString(final String s) {
        final Integer code = NumberUtil.parseInt(s);

        // numeric variant
        if (code != null) {
            // When the text parses as a number it is matched only against codes, e.g. "16" gives
            // 0x10 and so DAMAGE_ALL; a number with no matching code returns null without trying
            // names.
            for (final EnchantmentType e: ALL_VALUES)
                if (e.code == code)
                    return e;

            return null;
        }

        // normal variant
        final String name = s
                .replace(" ", "_")
                .toUpperCase();

        // Spaces become underscores and letters are uppercased before comparing, so "bane of
        // arthropods" matches DAMAGE_ARTHROPODS through its alias; the first match in declaration
        // order wins.
        for (final EnchantmentType e: ALL_VALUES) {
            for (final String alias: e.aliases) {
                if (alias.equals(name))
                    return e;
            }
        }

        return null;
    }
}
