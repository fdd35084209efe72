// Stand-in for the Minecraft 1.9.4 server internals (net.minecraft.server.v1_9_R2), compile-only.
package net.minecraft.server.v1_9_R2;

import org.bukkit.craftbukkit.v1_9_R2.entity.CraftPlayer;

public class EntityPlayer extends EntityHuman implements ICrafting {
	public PlayerConnection playerConnection;
	/**
	 * Always 0 here; the real counter advances per call and cycles through 1 to 100.
	 */
	public int nextContainerCounter() { return 0; }
	public CraftPlayer getBukkitEntity() { return null; }
}
