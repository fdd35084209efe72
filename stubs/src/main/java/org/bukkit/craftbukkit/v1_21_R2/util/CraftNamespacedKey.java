// Stand-in for CraftBukkit 1.21.2-1.21.3's internals (org.bukkit.craftbukkit.v1_21_R2; compile only): namespaced keys.
package org.bukkit.craftbukkit.v1_21_R2.util;

public class CraftNamespacedKey {
    /**
     * Always null; CraftBukkit builds a NamespacedKey.
     */
    public static org.bukkit.NamespacedKey fromMinecraft(net.minecraft.resources.MinecraftKey key) {
        return null;
    }
}
