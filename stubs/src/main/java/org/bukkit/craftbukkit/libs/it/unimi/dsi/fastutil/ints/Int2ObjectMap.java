// Stand-in for CraftBukkit's relocated copy of fastutil (1.16 and earlier servers): the served fastutil type under that name.
package org.bukkit.craftbukkit.libs.it.unimi.dsi.fastutil.ints;

public interface Int2ObjectMap<V> extends it.unimi.dsi.fastutil.ints.Int2ObjectMap<V> {
}
