// Stand-in for CraftBukkit 1.20.3-1.20.4's internals (org.bukkit.craftbukkit.v1_20_R3; compile only): an attribute value.
package org.bukkit.craftbukkit.v1_20_R3.attribute;

public abstract class CraftAttributeInstance implements org.bukkit.attribute.AttributeInstance {
}
