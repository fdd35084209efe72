// Stand-in for CraftBukkit 1.20.3-1.20.4's internals (org.bukkit.craftbukkit.v1_20_R3; compile only): sounds.
package org.bukkit.craftbukkit.v1_20_R3;

public class CraftSound {
    /**
     * Null for any arguments; CraftBukkit maps a Sound.
     */
    public static <T> T bukkitToMinecraftHolder(Object... args) {
        return null;
    }
}
