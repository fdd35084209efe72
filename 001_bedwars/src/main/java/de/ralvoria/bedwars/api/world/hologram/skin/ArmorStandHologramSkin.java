package de.ralvoria.bedwars.api.world.hologram.skin;

import de.ralvoria.bedwars.api.world.hologram.HologramSkin;

/**
 * The skin of {@link de.ralvoria.bedwars.api.world.hologram.HologramSkinType#ARMOR_STAND}.
 */
public interface ArmorStandHologramSkin extends HologramSkin {
}
