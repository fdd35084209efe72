// Stand-in for the Minecraft 1.10.2 server internals (net.minecraft.server.v1_10_R1), compile-only.
package net.minecraft.server.v1_10_R1;

import com.mojang.authlib.GameProfile;

public abstract class EntityHuman extends EntityLiving {
	public PlayerAbilities abilities;
	public PlayerInventory inventory;
	public Container activeContainer;
	/**
	 * Null in this stub, unlike the real player's profile.
	 */
	public GameProfile getProfile() { return null; }
	public void openTrade(IMerchant p0) {}
	public float o(float p0) { return 0; }
	public void updateAbilities() {}
}
