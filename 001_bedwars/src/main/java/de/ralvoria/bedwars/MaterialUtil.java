package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.cryptomorin.xseries.XMaterial;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.DyeColor;
import org.bukkit.Material;

/**
 * Static helpers around Bukkit's Material: lookups by name, block and item forms of a material,
 * colour variants and readable names. Works on every server version, so legacy names are only
 * looked up through the name map and never as enum constants.
 */
public class MaterialUtil {

    /**
     * Every Material of the running server, keyed by its exact name(). Read-only.
     */
    public static final Map<String, Material> materials;

    // block form -> item form, only used before 1.13
    private static final Map<String, String> LEGACY_ITEM_FORMS = new HashMap<>();

    // blocks a player can open or operate by right-clicking them
    private static final Set<Material> interactableMaterials;

    static {
        final Map<String, Material> map = new HashMap<>();

        // On 1.13+ this also holds the LEGACY_ constants, which the lookups below skip or strip.
        for (Material material : Material.values())
            map.put(material.name(), material);

        materials = Collections.unmodifiableMap(map);

        // Pre-1.13 names. Several blocks can share one item, such as DIODE_BLOCK_OFF and
        // DIODE_BLOCK_ON. toBlockMaterial needs at most one key per item once _ON keys and
        // BURNING_FURNACE are left out.
        LEGACY_ITEM_FORMS.put("CAKE_BLOCK", "CAKE");
        LEGACY_ITEM_FORMS.put("BED_BLOCK", "BED");
        LEGACY_ITEM_FORMS.put("SUGAR_CANE_BLOCK", "SUGAR_CANE");
        LEGACY_ITEM_FORMS.put("SKULL", "SKULL_ITEM");
        LEGACY_ITEM_FORMS.put("FLOWER_POT", "FLOWER_POT_ITEM");
        LEGACY_ITEM_FORMS.put("IRON_DOOR_BLOCK", "IRON_DOOR");
        LEGACY_ITEM_FORMS.put("WOODEN_DOOR", "WOOD_DOOR");
        LEGACY_ITEM_FORMS.put("BURNING_FURNACE", "FURNACE");
        LEGACY_ITEM_FORMS.put("REDSTONE_WIRE", "REDSTONE");
        LEGACY_ITEM_FORMS.put("DIODE_BLOCK_OFF", "DIODE");
        LEGACY_ITEM_FORMS.put("DIODE_BLOCK_ON", "DIODE");
        LEGACY_ITEM_FORMS.put("REDSTONE_COMPARATOR_OFF", "REDSTONE_COMPARATOR");
        LEGACY_ITEM_FORMS.put("REDSTONE_COMPARATOR_ON", "REDSTONE_COMPARATOR");
        LEGACY_ITEM_FORMS.put("BREWING_STAND", "BREWING_STAND_ITEM");
        LEGACY_ITEM_FORMS.put("CAULDRON", "CAULDRON_ITEM");

        final Set<Material> interactable = EnumSet.noneOf(Material.class);

        for (Material material : Material.values()) {
            // The LEGACY_ prefix is stripped inside, so on 1.13+ both LEGACY_CHEST and CHEST are
            // added.
            if (isInteractableName(material.name()))
                interactable.add(material);
        }

        interactableMaterials = Collections.unmodifiableSet(interactable);
    }

    private static int minorVersion() {
        return ServerVersion.getCurrentHandler().getMinorVersion();
    }

    private static boolean isInteractableName(String name) {
        if (name.startsWith("LEGACY_"))
            name = name.substring("LEGACY_".length());

        // iron doors and trapdoors only react to redstone
        if (name.startsWith("IRON_") && (name.endsWith("DOOR") || name.endsWith("DOOR_BLOCK")))
            return false;

        // The suffixes cover wood and colour variants, e.g. OAK_DOOR, RED_BED, CHIPPED_ANVIL.
        if (name.endsWith("_BUTTON") || name.endsWith("_DOOR") || name.endsWith("DOOR_BLOCK")
                || name.endsWith("TRAPDOOR") || name.endsWith("TRAP_DOOR")
                || name.endsWith("FENCE_GATE") || name.endsWith("_BED") || name.endsWith("SHULKER_BOX")
                || name.endsWith("_SIGN") || name.endsWith("ANVIL"))
            return true;

        // This lists names from every server version. A name the running server lacks simply never
        // matches.
        switch (name) {
            case "CHEST":
            case "TRAPPED_CHEST":
            case "ENDER_CHEST":
            case "FURNACE":
            case "BURNING_FURNACE":
            case "BLAST_FURNACE":
            case "SMOKER":
            case "WORKBENCH":
            case "CRAFTING_TABLE":
            case "ENCHANTMENT_TABLE":
            case "ENCHANTING_TABLE":
            case "BREWING_STAND":
            case "CAULDRON":
            case "HOPPER":
            case "DROPPER":
            case "DISPENSER":
            case "BEACON":
            case "LEVER":
            case "BED_BLOCK":
            case "NOTE_BLOCK":
            case "JUKEBOX":
            case "DIODE_BLOCK_OFF":
            case "DIODE_BLOCK_ON":
            case "REPEATER":
            case "REDSTONE_COMPARATOR_OFF":
            case "REDSTONE_COMPARATOR_ON":
            case "COMPARATOR":
            case "DAYLIGHT_DETECTOR":
            case "DAYLIGHT_DETECTOR_INVERTED":
            case "FLOWER_POT":
            case "BARREL":
            case "CARTOGRAPHY_TABLE":
            case "FLETCHING_TABLE":
            case "SMITHING_TABLE":
            case "GRINDSTONE":
            case "LOOM":
            case "STONECUTTER":
            case "LECTERN":
            case "BELL":
            case "COMPOSTER":
            case "CAKE":
            case "CAKE_BLOCK":
            case "COMMAND":
            case "COMMAND_BLOCK":
            case "CHISELED_BOOKSHELF":
            case "DECORATED_POT":
            case "CRAFTER":
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads a material from a user-given string. Tries in this order: a numeric id (servers
     * before 1.13), "dye", the exact upper-cased name, the names of MaterialMapping, legacy names
     * (1.13+), XMaterial, and at last every Material name with separators ignored. Null or empty
     * input gives null.
     */
    @Nullable
    public static Material parseMaterial(@Nullable String name) {
        if (name == null || name.isEmpty())
            return null;

        name = name.trim();

        // numeric id
        if (isInteger(name)) {
            // On 1.13+ a number gives null at once, without trying it as a name.
            if (minorVersion() > 12)
                return null;

            final int id = Integer.parseInt(name);

            // The first material with that id wins.
            for (Material material : materials.values()) {
                if (material.getId() == id)
                    return material;
            }

            return null;
        }

        if (name.equalsIgnoreCase("dye"))
            return MaterialMapping.INK_SAC.getMaterial();

        // Exact lookup after normalising, e.g. "light blue-wool" becomes LIGHT_BLUE_WOOL.
        Material material = materials.get(name.toUpperCase().replace(' ', '_').replace('-', '_'));

        if (material != null)
            return material;

        // the names of the material mappings (modern names on every version)
        final MaterialMapping mapping = MaterialMapping.fromName(name);

        if (mapping != null && mapping.getMaterial() != null)
            return mapping.getMaterial();

        // legacy names on 1.13+
        if (minorVersion() >= 13) {
            // A legacy name is accepted only through its mapping, so a LEGACY_ constant is never
            // returned.
            material = materials.get("LEGACY_" + name.toUpperCase().replace(' ', '_').replace('-', '_'));

            if (material != null) {
                final MaterialMapping legacy = MaterialMapping.fromName(material.name().substring("LEGACY_".length()));

                if (legacy != null && legacy.getMaterial() != null)
                    return legacy.getMaterial();
            }
        }

        // Throwable is caught so that errors from XMaterial, not only exceptions, still let the
        // loose match run.
        try {
            final Optional<XMaterial> xMaterial = XMaterial.matchXMaterial(name);

            if (xMaterial.isPresent() && xMaterial.get().isSupported())
                return xMaterial.get().parseMaterial();
        } catch (Throwable t) {
            // XMaterial could not read this server's materials; fall through to the loose match
        }

        // loose match, e.g. "light blue wool" for LIGHT_BLUE_WOOL or "flower pot" for FLOWER_POT_ITEM
        final String simplified = name.replace("_", "").replace("-", "").replace(" ", "");

        // LEGACY_ constants are skipped, and "_ITEM", separators and case are ignored. If several
        // names simplify alike, e.g. FLOWER_POT and FLOWER_POT_ITEM both to FLOWERPOT, HashMap
        // order decides which one is returned.
        for (Material m : materials.values()) {
            if (m.name().startsWith("LEGACY_"))
                continue;

            if (m.name().replace("_ITEM", "").replace("_", "").equalsIgnoreCase(simplified))
                return m;
        }

        return null;
    }

    private static boolean isInteger(String str) {
        // The 9-digit cap keeps Integer.parseInt from overflowing: 999999999 is below
        // Integer.MAX_VALUE.
        if (str.isEmpty() || str.length() > 9)
            return false;

        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i)))
                return false;
        }

        return true;
    }

    /**
     * The name to store the material with; parseMaterial reads it back.
     */
    public static String toName(Material material) {
        // parseMaterial finds this name through its exact lookup on the same server.
        return material.name();
    }

    /**
     * A readable name, e.g. "Light Blue Wool" for LIGHT_BLUE_WOOL. With shorten set, the colour
     * of a coloured material is left out (1.13+), so it gives "Wool".
     */
    public static String getMaterialName(Material material, boolean shorten) {
        String name = material.name();

        // Only 1.13+ names carry the colour. E.g. LIGHT_BLUE_WOOL without "LIGHT_BLUE_" gives
        // WOOL, shown as "Wool".
        if (shorten && minorVersion() >= 13) {
            final MaterialMapping mapping = findMapping(material);

            if (mapping != null && mapping.getVariant() != null)
                name = name.replace(mapping.getVariant().getColor().name() + "_", "");
        }

        final char[] chars = name.toCharArray();
        boolean keep = true;

        // The first character and each one after '_' keep their case. '_' becomes a space and
        // everything else is lower-cased: "LIGHT_BLUE_WOOL" gives "Light Blue Wool".
        for (int i = 0; i < chars.length; i++) {
            final char c = chars[i];

            if (keep) {
                keep = false;
                continue;
            }

            if (c == '_') {
                chars[i] = ' ';
                keep = true;
            } else {
                chars[i] = Character.toLowerCase(c);
            }
        }

        return new String(chars);
    }

    @Nullable
    private static MaterialMapping findMapping(Material material) {
        // Item mappings take precedence over block ones.
        MaterialMapping mapping = MaterialMapping.findByMaterial(material, ItemKind.ITEM);

        if (mapping == null)
            mapping = MaterialMapping.findByMaterial(material, ItemKind.BLOCK);

        return mapping;
    }

    /**
     * Whether the running server knows the material as a block (block = true) or as an item.
     */
    public static boolean isSupported(Material material, boolean block) {
        // LEGACY_ constants count as unsupported. Null gives false.
        if (material == null || material.name().startsWith("LEGACY_"))
            return false;

        return block ? material.isBlock() : material.isItem();
    }

    /**
     * The form of the material that an inventory holds, e.g. the cake item for a placed cake or
     * string for tripwire. From 1.13 on only AIR and TRIPWIRE differ.
     */
    public static Material toItemMaterial(Material material) {
        // Tripwire is placed from string on every version. getOrDefault hands the input back when
        // the name is missing.
        if (material.name().equals("TRIPWIRE"))
            return materials.getOrDefault("STRING", material);

        if (minorVersion() >= 13)
            return material;

        final String itemName = LEGACY_ITEM_FORMS.get(material.name());

        if (itemName != null)
            return materials.getOrDefault(itemName, material);

        if (material.name().endsWith("_ITEM"))
            return material;

        // Any other pre-1.13 block X becomes X_ITEM when such a material exists, else stays X.
        return materials.getOrDefault(material.name() + "_ITEM", material);
    }

    /**
     * The reverse of toItemMaterial: the form of the material that is placed in the world.
     */
    public static Material toBlockMaterial(Material material) {
        if (material.name().equals("STRING"))
            return materials.getOrDefault("TRIPWIRE", material);

        if (minorVersion() >= 13)
            return material;

        // HashMap order is not fixed, so the filter must leave at most one key per item. DIODE
        // maps back to DIODE_BLOCK_OFF, while FURNACE has only the skipped key and falls through
        // unchanged.
        for (Map.Entry<String, String> e : LEGACY_ITEM_FORMS.entrySet()) {
            // the first block form of an item that has several (diodes, comparators) is the unpowered one
            if (e.getValue().equals(material.name()) && !e.getKey().endsWith("_ON") && !e.getKey().equals("BURNING_FURNACE"))
                return materials.getOrDefault(e.getKey(), material);
        }

        // X_ITEM gives X when that material exists. Names with an entry in the table are handled
        // above.
        if (material.name().endsWith("_ITEM"))
            return materials.getOrDefault(material.name().replace("_ITEM", ""), material);

        return material;
    }

    /**
     * The same family's material of the given colour, e.g. RED_WOOL for WHITE_WOOL and RED. Up to
     * 1.12 the colour is a data value, so the material is returned unchanged, as it is for a
     * material without colours.
     */
    public static Material getColored(Material material, DyeColor color) {
        if (minorVersion() <= 12)
            return material;

        final MaterialMapping mapping = findMapping(material);

        if (mapping == null || mapping.getVariant() == null)
            return material;

        // The colour is looked up within the same family, so a material of another family is never
        // returned.
        final MaterialMapping colored = mapping.getVariant().getGroup().byColor(color);

        if (colored == null || colored.getMaterial() == null)
            return material;

        return colored.getMaterial();
    }

    /**
     * Whether the material is a bed. With block set, it is looked at as a placed block, otherwise
     * as an item. Null gives false.
     */
    public static boolean isBed(@Nullable Material material, boolean block) {
        if (material == null)
            return false;

        final String name = material.name();

        // The LEGACY_ check keeps legacy constants out of this name shortcut. They can still match
        // through their mapping below.
        if (name.equals("BED_BLOCK") || name.equals("BED") || (name.endsWith("_BED") && !name.startsWith("LEGACY_")))
            return true;

        // With block set, the material is first turned into its placed form, so BED on 1.12 is
        // looked up as BED_BLOCK.
        final MaterialMapping mapping = MaterialMapping.findByMaterial(block ? toBlockMaterial(material) : material, block ? ItemKind.BLOCK : ItemKind.ITEM);

        return mapping != null && mapping.getVariant() != null
                && (mapping.getVariant().getType() == VariantType.BED_BLOCK || mapping.getVariant().getType() == VariantType.BED_ITEM);
    }

    /**
     * Blocks that open an inventory or do something when right-clicked (chests, doors, buttons,
     * workbenches...).
     */
    public static Set<Material> getInteractableMaterials() {
        // Unmodifiable and built once at class load.
        return interactableMaterials;
    }

    public enum ArmorSlot {
        HELMET, CHESTPLATE, LEGGINGS, BOOTS
    }
}
