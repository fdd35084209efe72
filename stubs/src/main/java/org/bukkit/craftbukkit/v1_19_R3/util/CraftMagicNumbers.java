// Stand-in for CraftBukkit 1.19.4's internals (org.bukkit.craftbukkit.v1_19_R3; compile only): materials and ids.
package org.bukkit.craftbukkit.v1_19_R3.util;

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
