// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): the registries as CraftBukkit 1.21.6-1.21.8 reaches them.
package org.bukkit.craftbukkit.v1_21_R5;

import net.minecraft.core.IRegistryCustom;

public class CraftRegistry {

    /** The server's registries. */
    public static IRegistryCustom getMinecraftRegistry() {
        return IRegistryCustom.b;
    }
}
