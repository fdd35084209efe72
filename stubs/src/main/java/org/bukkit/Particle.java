// Stand-in for the Bukkit API (no registry here serves it): the particle kinds, each with the data type it takes.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public enum Particle implements Keyed {

    POOF, EXPLOSION, EXPLOSION_EMITTER, FIREWORK, BUBBLE, SPLASH, FISHING, UNDERWATER, CRIT, ENCHANTED_HIT, SMOKE, LARGE_SMOKE, EFFECT,
    INSTANT_EFFECT, ENTITY_EFFECT(Color.class), WITCH, DRIPPING_WATER, DRIPPING_LAVA, ANGRY_VILLAGER, HAPPY_VILLAGER, MYCELIUM, NOTE, PORTAL,
    ENCHANT, FLAME, LAVA, CLOUD, DUST(Particle.DustOptions.class), ITEM_SNOWBALL, ITEM_SLIME, HEART, ITEM(ItemStack.class),
    BLOCK(BlockData.class), FALLING_DUST(BlockData.class), RAIN, ELDER_GUARDIAN, TOTEM_OF_UNDYING, SPIT, END_ROD, DRAGON_BREATH,
    DAMAGE_INDICATOR, SWEEP_ATTACK, SQUID_INK, SNEEZE, CAMPFIRE_COSY_SMOKE, SOUL_FIRE_FLAME, SOUL, SNOWFLAKE, GLOW, SCRAPE, WAX_ON,
    WAX_OFF, ELECTRIC_SPARK, SONIC_BOOM, TRIAL_SPAWNER_DETECTION;

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    /** The type of the data spawnParticle takes for this particle (Void when none). */
    public Class<?> getDataType() {
        return dataType;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT));
    }

    /** The colour and size of a dust particle. */
    public static class DustOptions {

        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null)
                throw new IllegalArgumentException("color");
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
