// Stand-in for CraftBukkit 1.19.4's internals (org.bukkit.craftbukkit.v1_19_R3; compile only): sounds.
package org.bukkit.craftbukkit.v1_19_R3;

public class CraftSound {
    /**
     * Accepts any arguments and returns null; the real method maps a sound.
     */
    public static net.minecraft.sounds.SoundEffect getSoundEffect(Object... args) {
        return null;
    }
}
