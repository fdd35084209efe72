// Stand-in for CraftBukkit 1.20.5-1.20.6's internals (org.bukkit.craftbukkit.v1_20_R4; compile only): an attribute value.
package org.bukkit.craftbukkit.v1_20_R4.attribute;

public abstract class CraftAttributeInstance implements org.bukkit.attribute.AttributeInstance {
}
