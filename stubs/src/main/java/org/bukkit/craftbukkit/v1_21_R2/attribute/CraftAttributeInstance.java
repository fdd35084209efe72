// Stand-in for CraftBukkit 1.21.2-1.21.3's internals (org.bukkit.craftbukkit.v1_21_R2; compile only): an attribute value.
package org.bukkit.craftbukkit.v1_21_R2.attribute;

public abstract class CraftAttributeInstance implements org.bukkit.attribute.AttributeInstance {
}
