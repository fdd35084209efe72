// Stand-in for CraftBukkit 1.21-1.21.1's internals (org.bukkit.craftbukkit.v1_21_R1; compile only): materials and ids.
package org.bukkit.craftbukkit.v1_21_R1.util;

public class CraftMagicNumbers {
    public static final CraftMagicNumbers INSTANCE = new CraftMagicNumbers();

    /**
     * Both return null here; CraftBukkit returns a material.
     */
    public org.bukkit.Material toLegacy(org.bukkit.Material material) {
        return null;
    }

    public org.bukkit.Material fromLegacy(org.bukkit.material.MaterialData data) {
        return null;
    }
}
