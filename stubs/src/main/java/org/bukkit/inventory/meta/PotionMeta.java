// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {

    void setBasePotionType(PotionType type);

    PotionType getBasePotionType();

    boolean hasCustomEffects();

    List<PotionEffect> getCustomEffects();

    boolean addCustomEffect(PotionEffect effect, boolean overwrite);

    boolean removeCustomEffect(PotionEffectType type);

    boolean hasCustomEffect(PotionEffectType type);

    boolean clearCustomEffects();

    boolean hasColor();

    Color getColor();

    void setColor(Color color);

    @Override
    PotionMeta clone();
}
