// Stand-in for the Minecraft 1.16.3 server internals (net.minecraft.server.v1_16_R2), compile-only.
package net.minecraft.server.v1_16_R2;

import com.mojang.authlib.GameProfile;

public abstract class EntityHuman extends EntityLiving {
	public PlayerAbilities abilities;
	public PlayerInventory inventory;
	public Container activeContainer;
	/**
	 * Null here; the server returns the player's profile.
	 */
	public GameProfile getProfile() { return null; }
	public float getAttackCooldown(float p0) { return 0; }
	public void updateAbilities() {}
}
