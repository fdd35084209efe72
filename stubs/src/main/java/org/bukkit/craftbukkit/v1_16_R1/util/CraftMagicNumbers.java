// Stand-in for the Minecraft 1.16.1 CraftBukkit internals (org.bukkit.craftbukkit.v1_16_R1), compile-only.
package org.bukkit.craftbukkit.v1_16_R1.util;

public class CraftMagicNumbers {
	/**
	 * INSTANCE is null in this stub, so calls through it throw; CraftBukkit holds a singleton.
	 */
	public static final CraftMagicNumbers INSTANCE = null;
	public org.bukkit.Material fromLegacy(org.bukkit.material.MaterialData p0) { return null; }
	public org.bukkit.Material toLegacy(org.bukkit.Material p0) { return null; }
}
