// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.event.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final DamageCause cause;
    private final DamageSource damageSource;
    private final Map<DamageModifier, Double> modifiers = new EnumMap<>(DamageModifier.class);

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        this(damagee, cause, null, damage);
    }

    public EntityDamageEvent(Entity damagee, DamageCause cause, DamageSource damageSource, double damage) {
        super(damagee);
        this.cause = cause;
        this.damageSource = damageSource;
        modifiers.put(DamageModifier.BASE, damage);
    }

    /** The old form: damage by modifier (the functions are not kept). */
    @Deprecated
    public EntityDamageEvent(Entity damagee, DamageCause cause, Map<DamageModifier, Double> modifiers,
            Map<DamageModifier, ? extends Function<? super Double, Double>> modifierFunctions) {
        super(damagee);
        this.cause = cause;
        this.damageSource = null;
        this.modifiers.putAll(modifiers);
    }

    public DamageCause getCause() {
        return cause;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    public double getDamage() {
        return getDamage(DamageModifier.BASE);
    }

    /**
     * Only replaces BASE; Bukkit also recomputes the other applicable modifiers through their
     * functions.
     */
    public void setDamage(double damage) {
        modifiers.put(DamageModifier.BASE, damage);
    }

    public double getDamage(DamageModifier type) {
        return modifiers.getOrDefault(type, 0D);
    }

    /**
     * Stores a value for any modifier; Bukkit instead throws UnsupportedOperationException when
     * the modifier is not applicable.
     */
    public void setDamage(DamageModifier type, double damage) {
        modifiers.put(type, damage);
    }

    public boolean isApplicable(DamageModifier type) {
        return modifiers.containsKey(type);
    }

    /**
     * Returns the current value, unlike Bukkit, which returns the value the event was created
     * with.
     */
    public double getOriginalDamage(DamageModifier type) {
        return getDamage(type);
    }

    /** The damage after all modifiers. */
    public double getFinalDamage() {
        double sum = 0;
        for (double d : modifiers.values())
            sum += d;
        return Math.max(0, sum);
    }

    public enum DamageModifier {
        BASE, HARD_HAT, BLOCKING, ARMOR, RESISTANCE, MAGIC, ABSORPTION
    }

    public enum DamageCause {
        KILL, WORLD_BORDER, CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, FIRE_TICK, MELTING, LAVA,
        DROWNING, BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, LIGHTNING, SUICIDE, STARVATION, POISON, MAGIC, WITHER, FALLING_BLOCK,
        THORNS, DRAGON_BREATH, CUSTOM, FLY_INTO_WALL, HOT_FLOOR, CAMPFIRE, CRAMMING, DRYOUT, FREEZE, SONIC_BOOM
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
