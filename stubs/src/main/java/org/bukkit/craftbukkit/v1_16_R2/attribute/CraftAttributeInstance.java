// Stand-in for the Minecraft 1.16.3 CraftBukkit internals (org.bukkit.craftbukkit.v1_16_R2), compile-only.
package org.bukkit.craftbukkit.v1_16_R2.attribute;

public abstract class CraftAttributeInstance implements org.bukkit.attribute.AttributeInstance {
}
