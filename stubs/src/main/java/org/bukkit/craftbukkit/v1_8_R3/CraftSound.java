// Stand-in for the Minecraft 1.8.8 CraftBukkit internals (org.bukkit.craftbukkit.v1_8_R3), compile-only.
package org.bukkit.craftbukkit.v1_8_R3;

public class CraftSound {
	/**
	 * Always null here; CraftBukkit returns the sound's Minecraft name.
	 */
	public static String getSound(org.bukkit.Sound p0) { return null; }
}
