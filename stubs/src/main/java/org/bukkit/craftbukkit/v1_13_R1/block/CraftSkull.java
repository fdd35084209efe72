// Stand-in for the Minecraft 1.13 CraftBukkit internals (org.bukkit.craftbukkit.v1_13_R1), compile-only.
package org.bukkit.craftbukkit.v1_13_R1.block;

public abstract class CraftSkull implements org.bukkit.block.Skull {
}
