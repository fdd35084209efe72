// Stand-in for the Minecraft 1.16.1 CraftBukkit internals (org.bukkit.craftbukkit.v1_16_R1), compile-only.
package org.bukkit.craftbukkit.v1_16_R1.attribute;

public abstract class CraftAttributeInstance implements org.bukkit.attribute.AttributeInstance {
}
