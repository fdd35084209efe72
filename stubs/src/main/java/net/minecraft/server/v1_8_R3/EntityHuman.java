// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

import com.mojang.authlib.GameProfile;

public abstract class EntityHuman extends EntityLiving {
	public PlayerAbilities abilities;
	public PlayerInventory inventory;
	public Container activeContainer;
	/**
	 * Null here; the real method returns the player's profile.
	 */
	public GameProfile getProfile() { return null; }
	public void openTrade(IMerchant p0) {}
	public void updateAbilities() {}
}
