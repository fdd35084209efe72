/*
 * Maps numeric potion IDs to Bukkit potion types and durations, using each constant's position as
 * its ID.
 */
package de.ralvoria.bedwars.versions;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.potion.PotionType;

public enum PotionEffectMapping {

	// Default ID order

	WATER(null, 0),
	/**
	 * WATER has no potion type, and the instant effects and WATER have a duration of 0.
	 */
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

	PotionEffectMapping(PotionType potionType, int duration){
		this.potionType = potionType;
		this.duration = duration;
	}

	public int getId(){
		return ordinal();
	}

	@Nullable
	public static PotionEffectMapping fromId(int id){
		// Out-of-range IDs return null instead of throwing. For example, 13 gives INVISIBILITY
		// while 14 or -1 gives null.
		return id < 0 || id >= values().length ? null : values()[id];
	}

	public PotionType getPotionType(){
		return potionType;
	}

	public int getDuration(){
		return duration;
	}
}
