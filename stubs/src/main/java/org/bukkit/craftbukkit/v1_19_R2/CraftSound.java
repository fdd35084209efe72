// Stand-in for CraftBukkit 1.19.3's internals (org.bukkit.craftbukkit.v1_19_R2; compile only): sounds.
package org.bukkit.craftbukkit.v1_19_R2;

public class CraftSound {
    /**
     * Accepts any arguments and returns null; the real method maps a sound.
     */
    public static net.minecraft.sounds.SoundEffect getSoundEffect(Object... args) {
        return null;
    }
}
