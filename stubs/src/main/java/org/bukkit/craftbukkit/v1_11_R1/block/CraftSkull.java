// Stand-in for the Minecraft 1.11.2 CraftBukkit internals (org.bukkit.craftbukkit.v1_11_R1), compile-only.
package org.bukkit.craftbukkit.v1_11_R1.block;

public abstract class CraftSkull implements org.bukkit.block.Skull {
}
