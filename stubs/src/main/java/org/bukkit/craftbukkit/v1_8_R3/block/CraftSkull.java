// Stand-in for the Minecraft 1.8.8 CraftBukkit internals (org.bukkit.craftbukkit.v1_8_R3), compile-only.
package org.bukkit.craftbukkit.v1_8_R3.block;

public abstract class CraftSkull implements org.bukkit.block.Skull {
}
