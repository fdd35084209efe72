package de.ralvoria.bedwars.api.world.hologram;

/**
 * What a hologram looks like.
 */
public enum HologramSkinType {
	/** Lines of text */
	HOLOGRAM,
	/**
	 * Its skin is an ArmorStandHologramSkin.
	 */
	ARMOR_STAND,
	/** A player-like figure */
	NPC,
	VILLAGER,
	/** Any other living entity */
	LIVING;
}
