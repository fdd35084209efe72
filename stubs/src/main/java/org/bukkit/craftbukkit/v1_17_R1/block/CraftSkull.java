// Stand-in for CraftBukkit 1.17's internals (org.bukkit.craftbukkit.v1_17_R1; compile only): a skull block.
package org.bukkit.craftbukkit.v1_17_R1.block;

public abstract class CraftSkull implements org.bukkit.block.Skull {
}
