// Stand-in for the Minecraft 1.10.2 CraftBukkit internals (org.bukkit.craftbukkit.v1_10_R1), compile-only.
package org.bukkit.craftbukkit.v1_10_R1.event;

import net.minecraft.server.v1_10_R1.World;

public class CraftEventFactory {
	/**
	 * Does nothing in this stub; CraftBukkit fires and returns a BlockRedstoneEvent.
	 */
	public static void callRedstoneChange(World p0, int p1, int p2, int p3, int p4, int p5) {}
}
