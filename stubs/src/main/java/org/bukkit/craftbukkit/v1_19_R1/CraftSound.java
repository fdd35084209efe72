// Stand-in for CraftBukkit 1.19-1.19.2's internals (org.bukkit.craftbukkit.v1_19_R1; compile only): sounds.
package org.bukkit.craftbukkit.v1_19_R1;

public class CraftSound {
    /**
     * Accepts any arguments and returns null; the real method maps a sound.
     */
    public static <T> T getSoundEffect(Object... args) {
        return null;
    }
}
