// Stand-in for CraftBukkit 1.21.5's internals (org.bukkit.craftbukkit.v1_21_R4; compile only): an attribute value.
package org.bukkit.craftbukkit.v1_21_R4.attribute;

public abstract class CraftAttributeInstance implements org.bukkit.attribute.AttributeInstance {
}
