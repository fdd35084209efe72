// Stand-in for CraftBukkit 1.18.2's internals (org.bukkit.craftbukkit.v1_18_R2; compile only): an attribute value.
package org.bukkit.craftbukkit.v1_18_R2.attribute;

public abstract class CraftAttributeInstance implements org.bukkit.attribute.AttributeInstance {
}
