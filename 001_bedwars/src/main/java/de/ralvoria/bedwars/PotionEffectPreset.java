/*
 * Fixed potion presets, each pairing a PotionType with a duration. A preset is identified by its
 * ordinal, and fromId maps an ordinal back to its preset.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import lombok.Getter;

import org.bukkit.potion.PotionType;

@Getter
public enum PotionEffectPreset {

	/**
	 * WATER has no potion type and a zero duration; the instant effects below also use zero.
	 */
	WATER(null, 0),

	REGEN(PotionType.REGEN, 900),

	SPEED(PotionType.SPEED, 3600),

	FIRE_RESISTANCE(PotionType.FIRE_RESISTANCE, 3600),

	POISON(PotionType.POISON, 900),

	INSTANT_HEAL(PotionType.INSTANT_HEAL, 0),

	NIGHT_VISION(PotionType.NIGHT_VISION, 3600),

	WEAKNESS(PotionType.WEAKNESS, 1800),

	STRENGTH(PotionType.STRENGTH, 3600),

	SLOWNESS(PotionType.SLOWNESS, 3600),

	JUMP(PotionType.JUMP, 3600),

	INSTANT_DAMAGE(PotionType.INSTANT_DAMAGE, 0),

	WATER_BREATHING(PotionType.WATER_BREATHING, 3600),

	INVISIBILITY(PotionType.INVISIBILITY, 3600);

	private final PotionType potionType;
	private final int duration;

	PotionEffectPreset(PotionType potionType, int duration) {
		this.potionType = potionType;
		this.duration = duration;
	}

	/**
	 * @return The potion identification odering id
	 */
	public int getId() {
		// The id is the ordinal, so reordering or inserting constants changes the id of every
		// preset after that point.
		return ordinal();
	}

	/**
	 * Fetches a potion preset from the potion identification odering id
	 */
	public static @Nullable PotionEffectPreset fromId(int id) {
		// Ids outside 0 to count minus one give null instead of an ArrayIndexOutOfBoundsException.
		if (id < 0 || id >= values().length)
			return null;

		return values()[id];
	}
}
