// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): Bukkit materials to and from their legacy forms.
package org.bukkit.craftbukkit.v1_21_R5.util;

import org.bukkit.Material;
import org.bukkit.material.MaterialData;

public class CraftMagicNumbers {

    public static final CraftMagicNumbers INSTANCE = new CraftMagicNumbers();

    /** The legacy material of a modern one (this server has only one kind: unchanged). */
    public Material toLegacy(Material material) {
        return material;
    }

    /** The modern material of legacy material data (this server has only one kind: its type). */
    public Material fromLegacy(MaterialData data) {
        return data.getItemType();
    }
}
