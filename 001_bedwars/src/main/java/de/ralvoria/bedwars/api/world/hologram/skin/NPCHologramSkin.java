package de.ralvoria.bedwars.api.world.hologram.skin;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

/**
 * The skin of {@link de.ralvoria.bedwars.api.world.hologram.HologramSkinType#NPC}: a player-like
 * figure.
 */
public interface NPCHologramSkin extends EquippableSkin {
	
	/**
	 * Sets the look as the texture of a player's skin, with its signature.
	 */
	void setSkin(String texture, String signature);
	
	/**
	 * Clears texture and signature, after which hasSkin is false.
	 */
	void resetSkin();
	
	boolean hasSkin();
	
	/**
	 * Null while hasSkin is false.
	 */
	@Nullable String getSkinTexture();
	
	@Nullable String getSkinSignature();
	
	boolean isSneaking();
	
	void setSneaking(boolean sneaking);
}
