// Stand-in for CraftBukkit 1.21.2-1.21.3's internals (org.bukkit.craftbukkit.v1_21_R2; compile only): the registries.
package org.bukkit.craftbukkit.v1_21_R2;

public class CraftRegistry {
    /**
     * Always null; CraftBukkit returns the registry access set at startup.
     */
    public static net.minecraft.core.IRegistryCustom getMinecraftRegistry() {
        return null;
    }
}
