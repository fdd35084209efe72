// Stand-in for the Minecraft 1.14.4 CraftBukkit internals (org.bukkit.craftbukkit.v1_14_R1), compile-only.
package org.bukkit.craftbukkit.v1_14_R1.block;

public abstract class CraftSkull implements org.bukkit.block.Skull {
}
