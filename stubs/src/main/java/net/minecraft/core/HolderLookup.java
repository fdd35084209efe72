// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): lookups of registry values.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public interface HolderLookup {

    /** The lookups of all registries. */
    interface a {

        /** The format as used with these registries. */
        default <T> DynamicOps<T> a(DynamicOps<T> ops) {
            // Returns the ops as given, while the game wraps them so they can reach these
            // registries.
            return ops;
        }
    }
}
