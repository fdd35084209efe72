// Stand-in for CraftBukkit 1.19.4's internals (org.bukkit.craftbukkit.v1_19_R3; compile only): an attribute value.
package org.bukkit.craftbukkit.v1_19_R3.attribute;

public abstract class CraftAttributeInstance implements org.bukkit.attribute.AttributeInstance {
}
