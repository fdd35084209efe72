// Stand-in for the Minecraft 1.15.2 CraftBukkit internals (org.bukkit.craftbukkit.v1_15_R1), compile-only.
package org.bukkit.craftbukkit.v1_15_R1.block;

public abstract class CraftSkull implements org.bukkit.block.Skull {
}
