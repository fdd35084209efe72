// Stand-in for CraftBukkit 1.20.2's internals (org.bukkit.craftbukkit.v1_20_R2; compile only): an attribute value.
package org.bukkit.craftbukkit.v1_20_R2.attribute;

public abstract class CraftAttributeInstance implements org.bukkit.attribute.AttributeInstance {
}
