// Stand-in for the Minecraft 1.15.2 server internals (net.minecraft.server.v1_15_R1), compile-only.
package net.minecraft.server.v1_15_R1;

import com.mojang.authlib.GameProfile;

public abstract class EntityHuman extends EntityLiving {
	public EntityHuman(World p0, GameProfile p1) {}
	public boolean isSpectator() { return false; }
	public boolean isCreative() { return false; }
	public PlayerAbilities abilities;
	public PlayerInventory inventory;
	public Container activeContainer;
	/**
	 * Gives null here, while the server returns the player's profile.
	 */
	public GameProfile getProfile() { return null; }
	public float s(float p0) { return 0; }
	public void updateAbilities() {}
	protected EntityHuman() {}
}
