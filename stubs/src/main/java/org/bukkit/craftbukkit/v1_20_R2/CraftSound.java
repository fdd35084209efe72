// Stand-in for CraftBukkit 1.20.2's internals (org.bukkit.craftbukkit.v1_20_R2; compile only): sounds.
package org.bukkit.craftbukkit.v1_20_R2;

public class CraftSound {
    /**
     * Null for any arguments; CraftBukkit maps a Sound.
     */
    public static <T> T bukkitToMinecraftHolder(Object... args) {
        return null;
    }
}
