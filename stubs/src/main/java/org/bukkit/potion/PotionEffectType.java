// Stand-in for the Bukkit API (no registry here serves it): the potion effect kinds, by id, key and legacy name.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {

    private static final Map<Integer, PotionEffectType> BY_ID = new LinkedHashMap<>();
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    /**
     * Only the ids 1 to 25 are registered in this stub, so lookups by id, key or name for later
     * Bukkit effect types, such as LUCK, give null.
     */
    public static final PotionEffectType SPEED = of(1, "speed", "SPEED", false, 0x33EBFF);
    public static final PotionEffectType SLOW = of(2, "slowness", "SLOW", false, 0x8BAFE0);
    public static final PotionEffectType FAST_DIGGING = of(3, "haste", "FAST_DIGGING", false, 0xD9C043);
    public static final PotionEffectType SLOW_DIGGING = of(4, "mining_fatigue", "SLOW_DIGGING", false, 0x4A4217);
    public static final PotionEffectType INCREASE_DAMAGE = of(5, "strength", "INCREASE_DAMAGE", false, 0xFFC700);
    public static final PotionEffectType HEAL = of(6, "instant_health", "HEAL", true, 0xF82423);
    public static final PotionEffectType HARM = of(7, "instant_damage", "HARM", true, 0xA9656A);
    public static final PotionEffectType JUMP = of(8, "jump_boost", "JUMP", false, 0xFDFF84);
    public static final PotionEffectType CONFUSION = of(9, "nausea", "CONFUSION", false, 0x551D4A);
    public static final PotionEffectType REGENERATION = of(10, "regeneration", "REGENERATION", false, 0xCD5CAB);
    public static final PotionEffectType DAMAGE_RESISTANCE = of(11, "resistance", "DAMAGE_RESISTANCE", false, 0x9146F0);
    public static final PotionEffectType FIRE_RESISTANCE = of(12, "fire_resistance", "FIRE_RESISTANCE", false, 0xFF9900);
    public static final PotionEffectType WATER_BREATHING = of(13, "water_breathing", "WATER_BREATHING", false, 0x98DAC0);
    public static final PotionEffectType INVISIBILITY = of(14, "invisibility", "INVISIBILITY", false, 0xF6F6F6);
    public static final PotionEffectType BLINDNESS = of(15, "blindness", "BLINDNESS", false, 0x1F1F23);
    public static final PotionEffectType NIGHT_VISION = of(16, "night_vision", "NIGHT_VISION", false, 0xC2FF66);
    public static final PotionEffectType HUNGER = of(17, "hunger", "HUNGER", false, 0x587653);
    public static final PotionEffectType WEAKNESS = of(18, "weakness", "WEAKNESS", false, 0x484D48);
    public static final PotionEffectType POISON = of(19, "poison", "POISON", false, 0x87A363);
    public static final PotionEffectType WITHER = of(20, "wither", "WITHER", false, 0x736156);
    public static final PotionEffectType HEALTH_BOOST = of(21, "health_boost", "HEALTH_BOOST", false, 0xF87D23);
    public static final PotionEffectType ABSORPTION = of(22, "absorption", "ABSORPTION", false, 0x2552A5);
    public static final PotionEffectType SATURATION = of(23, "saturation", "SATURATION", true, 0xF82423);
    public static final PotionEffectType GLOWING = of(24, "glowing", "GLOWING", false, 0x94A061);
    public static final PotionEffectType LEVITATION = of(25, "levitation", "LEVITATION", false, 0xCEFFFF);

    private final int id;
    private final NamespacedKey key;

    protected PotionEffectType(int id, NamespacedKey key) {
        this.id = id;
        this.key = key;
    }

    private static PotionEffectType of(int id, String key, String legacyName, boolean instant, int rgb) {
        final PotionEffectType type = new PotionEffectType(id, NamespacedKey.minecraft(key)) {

            @Override
            public String getName() {
                return legacyName;
            }

            @Override
            public boolean isInstant() {
                return instant;
            }

            @Override
            public Color getColor() {
                return Color.fromRGB(rgb);
            }
        };
        BY_ID.put(id, type);
        BY_NAME.put(legacyName, type);
        return type;
    }

    public PotionEffect createEffect(int duration, int amplifier) {
        return new PotionEffect(this, isInstant() ? 1 : duration, amplifier);
    }

    @Deprecated
    public int getId() {
        return id;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** The legacy name, such as SLOW. */
    public abstract String getName();

    public abstract boolean isInstant();

    public abstract Color getColor();

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PotionEffectType && ((PotionEffectType) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + id + ", " + getName() + "]";
    }

    @Deprecated
    public static PotionEffectType getById(int id) {
        return BY_ID.get(id);
    }

    public static PotionEffectType getByKey(NamespacedKey key) {
        for (PotionEffectType type : BY_ID.values())
            if (type.key.equals(key))
                return type;
        return null;
    }

    /** Looks up by legacy name (SLOW), then by key (slowness). */
    public static PotionEffectType getByName(String name) {
        // A null name gives null here, unlike Bukkit, which rejects it with
        // IllegalArgumentException.
        if (name == null)
            return null;
        final PotionEffectType byName = BY_NAME.get(name.toUpperCase(Locale.ROOT));
        return byName != null ? byName : getByKey(NamespacedKey.fromString(name.toLowerCase(Locale.ROOT)));
    }

    public static PotionEffectType[] values() {
        return BY_ID.values().toArray(new PotionEffectType[0]);
    }
}
