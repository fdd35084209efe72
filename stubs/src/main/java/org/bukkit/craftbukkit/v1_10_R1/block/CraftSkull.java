// Stand-in for the Minecraft 1.10.2 CraftBukkit internals (org.bukkit.craftbukkit.v1_10_R1), compile-only.
package org.bukkit.craftbukkit.v1_10_R1.block;

public abstract class CraftSkull implements org.bukkit.block.Skull {
}
