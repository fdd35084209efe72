// Stand-in for the Minecraft 1.16.5 CraftBukkit internals (org.bukkit.craftbukkit.v1_16_R3), compile-only.
package org.bukkit.craftbukkit.v1_16_R3.block.impl;

import org.bukkit.craftbukkit.v1_16_R3.block.data.CraftBlockData;

public abstract class CraftBed extends CraftBlockData implements org.bukkit.block.data.type.Bed {
}
