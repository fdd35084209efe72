// Stand-in for CraftBukkit 1.21.4's internals (org.bukkit.craftbukkit.v1_21_R3; compile only): the registries.
package org.bukkit.craftbukkit.v1_21_R3;

public class CraftRegistry {
    /**
     * Always null; CraftBukkit returns the registry access set at startup.
     */
    public static net.minecraft.core.IRegistryCustom getMinecraftRegistry() {
        return null;
    }
}
