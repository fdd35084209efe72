// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the causes of damage of a world.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.EntityHuman;

public class DamageSources {

    /**
     * One for all worlds, unlike the game's per-world sources.
     */
    public static final DamageSources INSTANCE = new DamageSources();

    private final DamageSource generic = new DamageSource("generic", null);

    /** Generic damage. */
    public DamageSource p() {
        return generic;
    }

    /** A player's attack. */
    public DamageSource a(EntityHuman attacker) {
        return new DamageSource("player", attacker);
    }

    public static <T> T h(Object... args) {
        return null;
    }

    public static <T> T o(Object... args) {
        return null;
    }
    public static <T> T n(Object... args) {
        return null;
    }
}
