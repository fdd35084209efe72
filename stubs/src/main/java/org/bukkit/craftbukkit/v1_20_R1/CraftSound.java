// Stand-in for CraftBukkit 1.20-1.20.1's internals (org.bukkit.craftbukkit.v1_20_R1; compile only): sounds.
package org.bukkit.craftbukkit.v1_20_R1;

public class CraftSound {
    /**
     * Null for any arguments; CraftBukkit maps a Sound.
     */
    public static net.minecraft.sounds.SoundEffect getSoundEffect(Object... args) {
        return null;
    }
}
