// Stand-in for CraftBukkit 1.17's internals (org.bukkit.craftbukkit.v1_17_R1; compile only): an attribute value.
package org.bukkit.craftbukkit.v1_17_R1.attribute;

public abstract class CraftAttributeInstance implements org.bukkit.attribute.AttributeInstance {
}
