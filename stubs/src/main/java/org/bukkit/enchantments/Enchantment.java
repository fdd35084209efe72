// Stand-in for the Bukkit API (no registry here serves it): the enchantments, by key and legacy name.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

public abstract class Enchantment implements Keyed {

    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();

    public static final Enchantment PROTECTION_ENVIRONMENTAL = of("protection", "PROTECTION_ENVIRONMENTAL", 4);
    public static final Enchantment PROTECTION_FIRE = of("fire_protection", "PROTECTION_FIRE", 4);
    public static final Enchantment PROTECTION_FALL = of("feather_falling", "PROTECTION_FALL", 4);
    public static final Enchantment PROTECTION_EXPLOSIONS = of("blast_protection", "PROTECTION_EXPLOSIONS", 4);
    public static final Enchantment PROTECTION_PROJECTILE = of("projectile_protection", "PROTECTION_PROJECTILE", 4);
    public static final Enchantment THORNS = of("thorns", "THORNS", 3);
    public static final Enchantment DAMAGE_ALL = of("sharpness", "DAMAGE_ALL", 5);
    public static final Enchantment KNOCKBACK = of("knockback", "KNOCKBACK", 2);
    public static final Enchantment FIRE_ASPECT = of("fire_aspect", "FIRE_ASPECT", 2);
    public static final Enchantment DIG_SPEED = of("efficiency", "DIG_SPEED", 5);
    public static final Enchantment DURABILITY = of("unbreaking", "DURABILITY", 3);
    public static final Enchantment ARROW_DAMAGE = of("power", "ARROW_DAMAGE", 5);
    public static final Enchantment ARROW_KNOCKBACK = of("punch", "ARROW_KNOCKBACK", 2);
    public static final Enchantment ARROW_FIRE = of("flame", "ARROW_FIRE", 1);
    public static final Enchantment ARROW_INFINITE = of("infinity", "ARROW_INFINITE", 1);
    public static final Enchantment PROTECTION = PROTECTION_ENVIRONMENTAL;
    public static final Enchantment FEATHER_FALLING = PROTECTION_FALL;
    public static final Enchantment PROJECTILE_PROTECTION = PROTECTION_PROJECTILE;
    public static final Enchantment SHARPNESS = DAMAGE_ALL;
    public static final Enchantment EFFICIENCY = DIG_SPEED;
    public static final Enchantment UNBREAKING = DURABILITY;
    public static final Enchantment POWER = ARROW_DAMAGE;
    public static final Enchantment PUNCH = ARROW_KNOCKBACK;
    public static final Enchantment FLAME = ARROW_FIRE;
    public static final Enchantment INFINITY = ARROW_INFINITE;

    private final NamespacedKey key;

    protected Enchantment(NamespacedKey key) {
        this.key = key;
    }

    private static Enchantment of(String key, String legacyName, int maxLevel) {
        final Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(key)) {

            @Override
            public String getName() {
                return legacyName;
            }

            @Override
            public int getMaxLevel() {
                return maxLevel;
            }
        };
        BY_KEY.put(enchantment.getKey(), enchantment);
        BY_NAME.put(legacyName, enchantment);
        return enchantment;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** The legacy name, such as DAMAGE_ALL. */
    @Deprecated
    public abstract String getName();

    public abstract int getMaxLevel();

    public int getStartLevel() {
        return 1;
    }

    /**
     * Always false in this stub, whereas Bukkit reports real conflicts, such as between protection
     * and fire protection.
     */
    public boolean conflictsWith(Enchantment other) {
        return false;
    }

    /**
     * Always true in this stub, so a sword passes even for power, whereas Bukkit checks whether
     * the item can take the enchantment.
     */
    public boolean canEnchantItem(ItemStack item) {
        return true;
    }

    public String getTranslationKey() {
        return "enchantment." + key.getNamespace() + "." + key.getKey();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Enchantment && ((Enchantment) obj).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + ", " + getName() + "]";
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /** Looks up by legacy name (DAMAGE_ALL), then by key (sharpness). */
    @Deprecated
    public static Enchantment getByName(String name) {
        if (name == null)
            return null;
        final Enchantment byName = BY_NAME.get(name.toUpperCase(Locale.ROOT));
        return byName != null ? byName : getByKey(NamespacedKey.fromString(name.toLowerCase(Locale.ROOT)));
    }

    /**
     * Holds only the fifteen enchantments declared above, in declaration order, because the
     * aliases reuse those objects; Bukkit lists every registered enchantment.
     */
    public static Enchantment[] values() {
        return BY_KEY.values().toArray(new Enchantment[0]);
    }
}
