package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.DyeColor;

/**
 * A family of materials that only differ by their colour (wool, carpet, beds...). Each family
 * knows its MaterialMapping members, so a mapping can be swapped for the same family's mapping of
 * another colour.
 */
public enum VariantType {

    WOOL,
    CARPET,
    STAINED_GLASS,
    STAINED_GLASS_PANE,
    TERRACOTTA,
    GLAZED_TERRACOTTA,
    CONCRETE,
    CONCRETE_POWDER,
    SHULKER_BOX,
    BED_BLOCK,
    BED_ITEM,
    BANNER,
    WALL_BANNER,
    CANDLE;

    // filled by init(), in the declaration order of MaterialMapping
    private MaterialMapping[] mappings;
    private Map<DyeColor, MaterialMapping> byColor;

    /**
     * Collects the members of every family from MaterialMapping. Also runs on first use of a
     * family, so calling it early only moves the work to the start.
     */
    public static synchronized void init() {
        // Every reader goes through this synchronized method first, so no caller sees families
        // half filled by another thread.
        if (values()[0].mappings != null)
            return;

        final Map<VariantType, List<MaterialMapping>> members = new EnumMap<>(VariantType.class);

        for (VariantType type : values())
            members.put(type, new ArrayList<>());

        for (MaterialMapping mapping : MaterialMapping.VALUES) {
            final MaterialVariant variant = mapping.getVariant();

            // Mappings without a variant belong to no family.
            if (variant != null)
                members.get(variant.getType()).add(mapping);
        }

        for (VariantType type : values()) {
            final List<MaterialMapping> list = members.get(type);
            final Map<DyeColor, MaterialMapping> colors = new EnumMap<>(DyeColor.class);

            // the first supported mapping of a colour wins, an unsupported one only fills a gap
            for (MaterialMapping mapping : list) {
                final DyeColor color = mapping.getVariant().getColor();
                final MaterialMapping existing = colors.get(color);

                // E.g. for one colour: an unsupported A, then a supported B, gives B. A later
                // supported C doesn't replace B.
                if (existing == null || (!existing.isSupported() && mapping.isSupported()))
                    colors.put(color, mapping);
            }

            type.byColor = colors;
            type.mappings = list.toArray(new MaterialMapping[0]);
        }
    }

    /**
     * All mappings of this family, in their declaration order.
     */
    public MaterialMapping[] getMappings() {
        init();

        // A copy, so callers can't reorder the shared array.
        return this.mappings.clone();
    }

    /**
     * The member of this family with the given colour, or null if the family has none.
     */
    @Nullable
    public MaterialMapping byColor(DyeColor color) {
        init();

        return this.byColor.get(color);
    }
}
