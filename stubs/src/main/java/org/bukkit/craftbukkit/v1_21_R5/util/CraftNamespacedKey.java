// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): Minecraft ids to Bukkit keys.
package org.bukkit.craftbukkit.v1_21_R5.util;

import net.minecraft.resources.MinecraftKey;

import org.bukkit.NamespacedKey;

public class CraftNamespacedKey {

    public static NamespacedKey fromMinecraft(MinecraftKey key) {
        return new NamespacedKey(key.b(), key.a());
    }
}
