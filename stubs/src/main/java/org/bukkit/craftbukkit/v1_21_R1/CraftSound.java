// Stand-in for CraftBukkit 1.21-1.21.1's internals (org.bukkit.craftbukkit.v1_21_R1; compile only): sounds.
package org.bukkit.craftbukkit.v1_21_R1;

public class CraftSound {
    /**
     * Null for any arguments; CraftBukkit maps a Sound.
     */
    public static <T> T bukkitToMinecraftHolder(Object... args) {
        return null;
    }
}
