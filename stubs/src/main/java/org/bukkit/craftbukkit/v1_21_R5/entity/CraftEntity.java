// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): an entity as CraftBukkit 1.21.6-1.21.8 presents it (with its Minecraft entity).
package org.bukkit.craftbukkit.v1_21_R5.entity;

/**
 * An interface here; CraftBukkit's is an abstract class.
 */
public interface CraftEntity extends org.bukkit.entity.Entity {

    /** The Minecraft entity behind this one. */
    default net.minecraft.world.entity.Entity getHandle() {
        return EntityHandles.handleOf(this);
    }
}
