// Stand-in for CraftBukkit 1.19-1.19.2's internals (org.bukkit.craftbukkit.v1_19_R1; compile only): an attribute value.
package org.bukkit.craftbukkit.v1_19_R1.attribute;

public abstract class CraftAttributeInstance implements org.bukkit.attribute.AttributeInstance {
}
