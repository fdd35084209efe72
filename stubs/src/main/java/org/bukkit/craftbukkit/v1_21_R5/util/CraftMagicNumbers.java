// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): Bukkit materials to and from their legacy forms.
package org.bukkit.craftbukkit.v1_21_R5.util;

import org.bukkit.Material;
import org.bukkit.UnsafeValues;
import org.bukkit.material.MaterialData;

public class CraftMagicNumbers implements UnsafeValues {

    public static final UnsafeValues INSTANCE = new CraftMagicNumbers();

    /** The colours in the order of the legacy data byte (0 white ... 15 black). */
    private static final String[] COLORS = {
            "WHITE", "ORANGE", "MAGENTA", "LIGHT_BLUE", "YELLOW", "LIME", "PINK", "GRAY",
            "LIGHT_GRAY", "CYAN", "PURPLE", "BLUE", "BROWN", "GREEN", "RED", "BLACK"
    };
    /** Legacy coloured types and the suffix of their modern names (WOOL and RED_WOOL ...). */
    private static final String[][] COLORED = {
            {"WOOL", "_WOOL"},
            {"STAINED_GLASS", "_STAINED_GLASS"},
            {"STAINED_GLASS_PANE", "_STAINED_GLASS_PANE"},
            {"STAINED_CLAY", "_TERRACOTTA"},
            {"CARPET", "_CARPET"}
    };

    /** The legacy material of a modern one: a coloured block gives its legacy family; others stay as they are (this server keeps both kinds in one enum). */
    @Override
    public Material toLegacy(Material material) {
        if (material == null || material.isLegacy())
            return material;

        for (String[] family : COLORED) {
            for (String color : COLORS) {
                if (material.name().equals(color + family[1])) {
                    final Material legacy = Material.getMaterial(family[0]);

                    return legacy != null ? legacy : material;
                }
            }
        }

        return material;
    }

    /** The modern material of legacy material data: a coloured family takes the colour of the data byte; others are their type. */
    @Override
    public Material fromLegacy(MaterialData data) {
        final Material type = data.getItemType();

        if (type == null || !type.isLegacy())
            return type;

        for (String[] family : COLORED) {
            if (type.name().equals(family[0])) {
                final int color = data.getData() & 0xF;
                final Material modern = Material.getMaterial(COLORS[color] + family[1]);

                return modern != null ? modern : type;
            }
        }

        // Other legacy types come back as they are here; CraftBukkit turns them into modern ones.
        return type;
    }
}
