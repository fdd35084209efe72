/*
 * Converts between user strings, numeric ids and Bukkit Material values on old and new servers,
 * branching on the minor version reported by ServerVersion. At minor version 12 or lower ids and
 * the separate item and block constants are used directly. Above that, names resolve through
 * ItemType and through a lazily built table of LEGACY_ constants. parseMaterial tries a chain of
 * lookups in a fixed order and returns the first hit. The item/block converters and colour helpers
 * let callers handle both naming schemes the same way.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.cryptomorin.xseries.XMaterial;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.DyeColor;
import org.bukkit.Material;

public class MaterialNames {

    /**
     * Built once at class load from every Material constant, keyed by exact enum name, and
     * read-only afterwards.
     */
    public static final Map<String, Material> MATERIALS_BY_NAME = Collections.unmodifiableMap(new HashMap<String, Material>() {

        {
            for (Material material: Material.values())
                put(material.name(), material);
        }
    });

    @Nullable
    public static Material parseMaterial(final String string) {
        if (string == null || string.isEmpty()) return null;

        // try parsing a numeric id
        final Integer id = NumberUtil.parseInt(string);
        if (id != null) {
            // Above minor version 12 the id goes through the legacy table, and that result is
            // returned even when null, so a number never reaches the name matching on these
            // servers.
            if (ServerVersion.getCurrentHandler().getMinorVersion() > 12)
                return getLegacyMaterial(id, (byte) 0);

            final Material legacyMaterial = Material.getMaterial(id);

            // On older servers an unknown id falls through to name matching.
            if (legacyMaterial != null)
                return legacyMaterial;
        }

        if (string.equalsIgnoreCase("dye"))
            return ItemType.INK_SAC.getMaterial();

        // Exact match after upper-casing, e.g. "stone" gives STONE.
        Material material = Material.getMaterial(string.toUpperCase());

        if (material != null)
            return material;

        // compare against the versioned material names
        final String nameSimplified = string
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");

        // Compares against ItemType names with underscores removed, and skips entries that have no
        // Material on this server.
        for (ItemType m: ItemType.allValues) {
            if (m.name().replace("_", "").equalsIgnoreCase(nameSimplified)) {
                material = m.getMaterial();

                if (material != null)
                    return material;
            }
        }

        // try the legacy name lookup
        if (ServerVersion.getCurrentHandler().getMinorVersion() >= 13) {
            try {
                return (Material) Material.class.getMethod("getMaterial", String.class, boolean.class)
                        .invoke(null, string.toUpperCase(), true);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        final Optional<XMaterial> xmaterial = XMaterial.matchXMaterial(string);

        if (xmaterial.isPresent() && xmaterial.get().isSupported())
            return xmaterial.get().parseMaterial();

        // compare the names of the materials
        for (final Material m: MATERIALS_BY_NAME.values()) {
            if (m.name().replace("_ITEM", "").replace("_", "").equalsIgnoreCase(nameSimplified))
                return m;
        }

        return null;
    }

    public static String getLowerCaseName(final org.bukkit.Material material){
        return material.name().toLowerCase();
    }

    public static String getDisplayName(final org.bukkit.Material material){
        return NumberUtil.toDisplayName(material);
    }

    public static org.bukkit.Material toItemMaterial(final org.bukkit.Material material){
        // AIR and the TRIPWIRE-to-STRING mapping apply on every server version.
        switch (material){
            case AIR:
                return org.bukkit.Material.AIR;
            case TRIPWIRE:
                return org.bukkit.Material.STRING;
        }

        // From minor version 13 on the item and the block share one constant, so no further
        // mapping is needed.
        if (ServerVersion.getCurrentHandler().getMinorVersion() >= 13)
            return material;

        switch (material){
            case CAKE_BLOCK:
                return org.bukkit.Material.CAKE;
            case BED_BLOCK:
                return org.bukkit.Material.BED;
            case SUGAR_CANE_BLOCK:
                return org.bukkit.Material.SUGAR_CANE;
            case SKULL:
                return org.bukkit.Material.SKULL_ITEM;
            case FLOWER_POT:
                return org.bukkit.Material.FLOWER_POT_ITEM;
            case IRON_DOOR_BLOCK:
                return org.bukkit.Material.IRON_DOOR;
        }

        // A name already ending in "_ITEM" is kept, a name with a matching "_ITEM" constant maps
        // to that constant, and anything else is returned unchanged.
        final String name = material.name();

        if (name.endsWith("_ITEM"))
            return material;

        return MATERIALS_BY_NAME.getOrDefault(name + "_ITEM", material);
    }

    public static org.bukkit.Material toBlockMaterial(final org.bukkit.Material material){
        // Mirrors toItemMaterial in the opposite direction.
        switch (material){
            case AIR:
                return org.bukkit.Material.AIR;
            case STRING:
                return org.bukkit.Material.TRIPWIRE;
        }

        if (ServerVersion.getCurrentHandler().getMinorVersion() >= 13)
            return material;

        switch (material){
            case STRING:
                return org.bukkit.Material.TRIPWIRE;
            case CAKE:
                return org.bukkit.Material.CAKE_BLOCK;
            case BED:
                return org.bukkit.Material.BED_BLOCK;
            case SUGAR_CANE:
                return org.bukkit.Material.SUGAR_CANE_BLOCK;
            case SKULL_ITEM:
                return org.bukkit.Material.SKULL;
            case FLOWER_POT_ITEM:
                return org.bukkit.Material.FLOWER_POT;
            case IRON_DOOR:
                return org.bukkit.Material.IRON_DOOR_BLOCK;
        }

        // replace drops every "_ITEM" in the name, and the stripped name is used only if such a
        // constant exists.
        if (material.name().endsWith("_ITEM")){
            final String newName = material.name().replace("_ITEM", "");

            return MATERIALS_BY_NAME.getOrDefault(newName, material);
        }

        return material;
    }

    public static String getReadableName(final org.bukkit.Material material){
        return formatReadableName(material, false);
    }

    /**
     * Turns the enum name into words: the first letter of each underscore-separated word is kept,
     * the rest is lower-cased and underscores become spaces, so RED_WOOL gives "Red Wool".
     */
    public static String formatReadableName(final org.bukkit.Material material, final boolean shortenName){
        String name = material.name();

        // With shortening above minor version 12, the colour prefix of a coloured variant is
        // removed first, so RED_WOOL comes out as "Wool".
        if (shortenName && ServerVersion.getCurrentHandler().getMinorVersion() >= 13) {
            final ItemType versionedMaterial = ItemType.fromMaterial(material, ItemKind.BLOCK_AND_ITEM);

            if (versionedMaterial != null && versionedMaterial.getVariant() != null)
                name = name.replace(versionedMaterial.getVariant().getColor().name() + "_", "");
        }

        final char[] chars = name.toCharArray();
        // ignoreFirst marks the character at the start or right after an underscore, which is left
        // unchanged.
        boolean ignoreFirst = true;

        for (int i = 0; i < chars.length; i++) {
            final char c = chars[i];

            if (ignoreFirst) {
                ignoreFirst = false;
                continue;
            }

            if (c == '_') {
                chars[i] = ' ';
                ignoreFirst = true;
            } else {
                chars[i] = Character.toLowerCase(c);
            }
        }

        return new String(chars);
    }

    /**
     * At minor version 12 or lower the input is returned unchanged; otherwise the ItemType of the
     * same variant type in the given colour is looked up, and materials without a variant come
     * back unchanged.
     */
    public static org.bukkit.Material getColoredVariant(final org.bukkit.Material material, final DyeColor color){
        if (ServerVersion.getCurrentHandler().getMinorVersion() <= 12)
            return material;

        final ItemType versionedMaterial = ItemType.fromMaterial(material, ItemKind.BLOCK_AND_ITEM);

        // get variant
        if (versionedMaterial != null && versionedMaterial.getVariant() != null)
            return ItemType.getByColor(versionedMaterial.getVariant().getType(), color).getMaterial();

        // return same material
        return material;
    }

    @Nullable
    public static Material getLegacyMaterial(final int id, final byte meta){
        if (ServerVersion.getCurrentHandler().getMinorVersion() <= 12)
            return Material.getMaterial(id);

        final Material[] materialTable = getLegacyMaterials();

        // Ids index the table directly; a negative id, an id past the end or a gap in the table
        // all give null.
        if (id < 0 || id >= materialTable.length)
            return null;
        if (materialTable[id] == null)
            return null;

        // The server adapter then picks the concrete material for the table entry and the meta
        // value.
        return ((BlockDataVersionAdapter) ServerVersion.getNms()).getMaterialByData(materialTable[id], meta);
    }

    private static Material[] buildLegacyMaterialTable() {
        // Only meaningful above minor version 12; older servers get an exception instead of a
        // table.
        if (ServerVersion.getCurrentHandler().getMinorVersion() <= 12)
            throw new IllegalStateException("This map shouldn't be created");

        final Map<Integer, Material> materialMapping = new HashMap<>();
        int maxId = -1;

        try {
            for (Field field : Material.class.getDeclaredFields()) {
                // Collects each LEGACY_ constant by its id and tracks the highest id so the array
                // can be sized.
                if (field.getType() == Material.class && field.getName().startsWith("LEGACY_")) {
                    final Material material = (Material) field.get(null);

                    maxId = Math.max(maxId, material.getId());

                    materialMapping.put(material.getId(), material);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Length is maxId+1 so the highest id fits; ids never seen stay null, and if nothing was
        // read maxId stays -1 and the table is empty.
        final Material[] materialTable = new Material[maxId + 1];

        for (Map.Entry<Integer, Material> e: materialMapping.entrySet())
            materialTable[e.getKey()] = e.getValue();

        return materialTable;
    }

    public static boolean isBedMaterial(final Material material){
        if (material == null)
            return false;

        // Converts to the block form first, so on older servers the item constant BED is checked
        // as BED_BLOCK.
        final ItemType versioned = ItemType.fromMaterial(toBlockMaterial(material), ItemKind.BLOCK);

        return versioned != null && versioned.getVariant() != null && versioned.getVariant().getType() == VariantType.BED_BLOCK;
    }

    // lazily built table; the reference itself marks a missing table
    private static final AtomicReference<Object> legacyMaterialsCache = new AtomicReference<>();

    /**
     * Double-checked caching: the fast path reads without a lock, and the synchronized block reads
     * again so only one thread builds. Storing the reference itself marks "built, but no table",
     * which keeps null meaning "not built yet". If the build throws, nothing is stored and the
     * next call builds again.
     */
    public static Material[] getLegacyMaterials() {
        Object val = legacyMaterialsCache.get();

        if (val != null)
            return val == legacyMaterialsCache ? null : (Material[]) val;

        synchronized (legacyMaterialsCache) {
            val = legacyMaterialsCache.get();

            if (val != null)
                return val == legacyMaterialsCache ? null : (Material[]) val;

            final Material[] materials = buildLegacyMaterialTable();
            val = materials != null ? materials : legacyMaterialsCache;

            legacyMaterialsCache.set(val);
            return val == legacyMaterialsCache ? null : (Material[]) val;
        }
    }

    public enum ArmorSlot {
        HELMET, CHESTPLATE, LEGGINGS, BOOTS
    }
}
