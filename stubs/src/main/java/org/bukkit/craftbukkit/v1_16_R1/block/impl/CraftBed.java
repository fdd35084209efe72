// Stand-in for the Minecraft 1.16.1 CraftBukkit internals (org.bukkit.craftbukkit.v1_16_R1), compile-only.
package org.bukkit.craftbukkit.v1_16_R1.block.impl;

import org.bukkit.craftbukkit.v1_16_R1.block.data.CraftBlockData;

public abstract class CraftBed extends CraftBlockData implements org.bukkit.block.data.type.Bed {
}
