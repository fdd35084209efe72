// Stand-in for the Bukkit API (no registry here serves it): the base potion kinds with their effects.
package org.bukkit.potion;

public enum PotionType {

    WATER(null, 0, false), FIRE_RESISTANCE(PotionEffectType.FIRE_RESISTANCE, 3, false), INSTANT_DAMAGE(PotionEffectType.HARM, 12, true),
    INSTANT_HEAL(PotionEffectType.HEAL, 5, true), INVISIBILITY(PotionEffectType.INVISIBILITY, 14, false), JUMP(PotionEffectType.JUMP, 11, false),
    NIGHT_VISION(PotionEffectType.NIGHT_VISION, 6, false), POISON(PotionEffectType.POISON, 4, false), REGEN(PotionEffectType.REGENERATION, 1, false),
    SLOWNESS(PotionEffectType.SLOW, 10, false), SPEED(PotionEffectType.SPEED, 2, false), STRENGTH(PotionEffectType.INCREASE_DAMAGE, 9, false),
    WATER_BREATHING(PotionEffectType.WATER_BREATHING, 13, false), WEAKNESS(PotionEffectType.WEAKNESS, 8, false);

    private final PotionEffectType effect;
    private final int damageValue;
    private final boolean instant;

    PotionType(PotionEffectType effect, int damageValue, boolean instant) {
        this.effect = effect;
        this.damageValue = damageValue;
        this.instant = instant;
    }

    public PotionEffectType getEffectType() {
        return effect;
    }

    /** The legacy potion data value. */
    @Deprecated
    public int getDamageValue() {
        return damageValue;
    }

    public boolean isInstant() {
        return instant;
    }

    /**
     * Every type with an effect has a maximum level of 2 and is upgradeable in this stub, whereas
     * Bukkit makes some, such as FIRE_RESISTANCE, not upgradeable, with a maximum level of 1.
     */
    public int getMaxLevel() {
        return effect == null ? 0 : 2;
    }

    public boolean isExtendable() {
        return effect != null && !instant;
    }

    public boolean isUpgradeable() {
        return effect != null;
    }

    @Deprecated
    public static PotionType getByEffect(PotionEffectType effectType) {
        if (effectType == null)
            return WATER;
        for (PotionType type : values())
            if (effectType.equals(type.effect))
                return type;
        return null;
    }

    @Deprecated
    public static PotionType getByDamageValue(int damage) {
        for (PotionType type : values())
            if (type.damageValue == damage)
                return type;
        return null;
    }
}
