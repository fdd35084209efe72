// Stand-in for CraftBukkit 1.21.2-1.21.3's internals (org.bukkit.craftbukkit.v1_21_R2; compile only): sounds.
package org.bukkit.craftbukkit.v1_21_R2;

public class CraftSound {
    /**
     * Null for any arguments; CraftBukkit maps a Sound.
     */
    public static <T> T bukkitToMinecraftHolder(Object... args) {
        return null;
    }
}
