// Stand-in for the Minecraft 1.16.5 CraftBukkit internals (org.bukkit.craftbukkit.v1_16_R3), compile-only.
package org.bukkit.craftbukkit.v1_16_R3.block;

public abstract class CraftSkull implements org.bukkit.block.Skull {
}
