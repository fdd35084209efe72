// Stand-in for the Minecraft 1.9.4 CraftBukkit internals (org.bukkit.craftbukkit.v1_9_R2), compile-only.
package org.bukkit.craftbukkit.v1_9_R2.block;

public abstract class CraftSkull implements org.bukkit.block.Skull {
}
