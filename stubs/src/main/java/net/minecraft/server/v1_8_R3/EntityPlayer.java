// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;

public class EntityPlayer extends EntityHuman implements ICrafting {
	public PlayerConnection playerConnection;
	/**
	 * Returns 0; the real counter cycles from 1 to 100.
	 */
	public int nextContainerCounter() { return 0; }
	public int ping;
	public IChatBaseComponent getPlayerListName() { return null; }
	public CraftPlayer getBukkitEntity() { return null; }
}
