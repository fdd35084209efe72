// Stand-in for CraftBukkit 1.20-1.20.1's internals (org.bukkit.craftbukkit.v1_20_R1; compile only): an attribute value.
package org.bukkit.craftbukkit.v1_20_R1.attribute;

public abstract class CraftAttributeInstance implements org.bukkit.attribute.AttributeInstance {
}
