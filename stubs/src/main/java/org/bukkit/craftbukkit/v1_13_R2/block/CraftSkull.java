// Stand-in for the Minecraft 1.13.2 CraftBukkit internals (org.bukkit.craftbukkit.v1_13_R2), compile-only.
package org.bukkit.craftbukkit.v1_13_R2.block;

public abstract class CraftSkull implements org.bukkit.block.Skull {
}
