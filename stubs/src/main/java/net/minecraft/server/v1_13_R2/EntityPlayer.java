// Stand-in for the Minecraft 1.13.2 server internals (net.minecraft.server.v1_13_R2), compile-only.
package net.minecraft.server.v1_13_R2;

import org.bukkit.craftbukkit.v1_13_R2.entity.CraftPlayer;

public class EntityPlayer extends EntityHuman implements ICrafting {
	public PlayerConnection playerConnection;
	/**
	 * Always 0 here; the server advances a per-player window counter.
	 */
	public int nextContainerCounter() { return 0; }
	public CraftPlayer getBukkitEntity() { return null; }
}
