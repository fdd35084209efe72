// Stand-in for CraftBukkit 1.21-1.21.1's internals (org.bukkit.craftbukkit.v1_21_R1; compile only): namespaced keys.
package org.bukkit.craftbukkit.v1_21_R1.util;

public class CraftNamespacedKey {
    /**
     * Always null; CraftBukkit builds a NamespacedKey.
     */
    public static org.bukkit.NamespacedKey fromMinecraft(net.minecraft.resources.MinecraftKey key) {
        return null;
    }
}
