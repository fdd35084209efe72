// Stand-in for CraftBukkit 1.20.5-1.20.6's internals (org.bukkit.craftbukkit.v1_20_R4; compile only): the registries.
package org.bukkit.craftbukkit.v1_20_R4;

public class CraftRegistry {
    /**
     * Always null; CraftBukkit returns the registry access set at startup.
     */
    public static net.minecraft.core.IRegistryCustom getMinecraftRegistry() {
        return null;
    }
}
