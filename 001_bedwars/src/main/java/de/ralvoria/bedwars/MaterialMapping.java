/*
 * Resolves one fixed list of block and item constants to the Bukkit Material, and legacy data
 * value, that the running server offers. Servers below minor version 13 use legacy names plus a
 * numeric data value, while newer servers give each variant its own name. Each constant's
 * constructor reads the current minor version from ServerVersion, looks up the matching name in
 * MaterialUtil.materials and keeps the result in a Wrapper, or null when the server lacks it.
 * After all constants are built, a static block builds a reverse table from Material ordinal to
 * the constants that resolved to it, and findByMaterial and fromBlock scan that table in
 * declaration order. The remaining methods classify constants (armor slot, tool type, consumables)
 * and map 0–15 color indices or loose text back to constants. ServerVersion's handler and
 * MaterialUtil.materials are both read during class initialization, so they must be ready before
 * the enum is first used; initialize() can force that moment.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Arrays;

import lombok.Data;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

/**
 * Each constant passes a legacy name used below minor 13, a legacy data value, a modern name used
 * from 13 on, an ItemKind, and optionally a MaterialVariant and a minimum ServerVersion.
 * Declaration order matters, because the reverse table keeps it and lookups return the earliest
 * matching constant.
 */
public enum MaterialMapping {

    // legacy-only materials (no modern name)
    LEGACY_MONSTER_EGG("MONSTER_EGG", ItemKind.ITEM),
    /**
     * Both LEGACY_ entries go through the two-argument constructor, which passes no modern name,
     * so on 13 and later their wrapper is null and isSupported() is false. Below 13 they resolve
     * their legacy name with data 0. LEGACY_MONSTER_EGG is declared before the spawn-egg
     * constants, so a legacy findByMaterial for its material with ITEM returns it ahead of any
     * later constant.
     */
    LEGACY_MONSTER_EGGS("MONSTER_EGGS", ItemKind.BLOCK_AND_ITEM),

    // normal stuff - blocks

    AIR("AIR", 0, "AIR", ItemKind.BLOCK_AND_ITEM),
    /**
     * The name is the same in both eras and the data is 0, so the wrapper is a plain
     * MaterialWrapper on any server whose material map contains the name.
     */
    DIAMOND_BLOCK("DIAMOND_BLOCK", 0, "DIAMOND_BLOCK", ItemKind.BLOCK_AND_ITEM),
    EMERALD_BLOCK("EMERALD_BLOCK", 0, "EMERALD_BLOCK", ItemKind.BLOCK_AND_ITEM),
    REDSTONE_BLOCK("REDSTONE_BLOCK", 0, "REDSTONE_BLOCK", ItemKind.BLOCK_AND_ITEM),
    /**
     * Legacy and modern names differ: below 13 the constructor looks up "WOOD_PLATE", from 13 on
     * it looks up "OAK_PRESSURE_PLATE", and callers see one constant either way.
     */
    OAK_PRESSURE_PLATE("WOOD_PLATE", 0, "OAK_PRESSURE_PLATE", ItemKind.BLOCK_AND_ITEM),
    OAK_PLANKS("WOOD", 0, "OAK_PLANKS", ItemKind.BLOCK_AND_ITEM),
    STONE_PRESSURE_PLATE("STONE_PLATE", 0, "STONE_PRESSURE_PLATE", ItemKind.BLOCK_AND_ITEM),
    LEVER("LEVER", 0, "LEVER", ItemKind.BLOCK_AND_ITEM),
    HOPPER("HOPPER", 0, "HOPPER", ItemKind.BLOCK_AND_ITEM),
    SANDSTONE("SANDSTONE", 0, "SANDSTONE", ItemKind.BLOCK_AND_ITEM),
    TNT("TNT", 0, "TNT", ItemKind.BLOCK_AND_ITEM),
    END_STONE("ENDER_STONE", 0, "END_STONE", ItemKind.BLOCK_AND_ITEM),
    CHEST("CHEST", 0, "CHEST", ItemKind.BLOCK_AND_ITEM),
    ENDER_CHEST("ENDER_CHEST", 0, "ENDER_CHEST", ItemKind.BLOCK_AND_ITEM),
    LADDER("LADDER", 0, "LADDER", ItemKind.BLOCK_AND_ITEM),
    COBWEB("WEB", 0, "COBWEB", ItemKind.BLOCK_AND_ITEM),
    /**
     * Marked BLOCK only. On 13+ it shares the modern name "CAKE" with CAKE_ITEM, so one byMaterial
     * slot holds both, and findByMaterial(material, ITEM) skips this entry and returns CAKE_ITEM.
     * On legacy servers the two resolve to separate materials.
     */
    CAKE_BLOCK("CAKE_BLOCK", 0, "CAKE", ItemKind.BLOCK),
    REDSTONE("REDSTONE", 0, "REDSTONE", ItemKind.BLOCK_AND_ITEM),
    FURNACE("FURNACE", 0, "FURNACE", ItemKind.BLOCK_AND_ITEM),
    POPPY("RED_ROSE", 0, "POPPY", ItemKind.BLOCK_AND_ITEM),
    TRIPWIRE_HOOK("TRIPWIRE_HOOK", 0, "TRIPWIRE_HOOK", ItemKind.BLOCK_AND_ITEM),
    BARRIER("BARRIER", 0, "BARRIER", ItemKind.BLOCK_AND_ITEM),
    CRAFTING_TABLE("WORKBENCH", 0, "CRAFTING_TABLE", ItemKind.BLOCK_AND_ITEM),
    DROPPER("DROPPER", 0, "DROPPER", ItemKind.BLOCK_AND_ITEM),
    DISPENSER("DISPENSER", 0, "DISPENSER", ItemKind.BLOCK_AND_ITEM),
    GRASS_BLOCK("GRASS", 0, "GRASS_BLOCK", ItemKind.BLOCK_AND_ITEM),
    BEACON("BEACON", 0, "BEACON", ItemKind.BLOCK_AND_ITEM),
    ANVIL("ANVIL", 0, "ANVIL", ItemKind.BLOCK_AND_ITEM),
    ENCHANTING_TABLE("ENCHANTMENT_TABLE", 0, "ENCHANTING_TABLE", ItemKind.BLOCK_AND_ITEM),
    CLAY("CLAY", 0, "CLAY", ItemKind.BLOCK_AND_ITEM),
    FARMLAND("SOIL", 0, "FARMLAND", ItemKind.BLOCK_AND_ITEM),

    /**
     * On 13+ both water constants resolve to "WATER", so one material has two BLOCK entries, and
     * findByMaterial and fromBlock return FLOWING_WATER because it is declared first. Below 13
     * they resolve to two distinct legacy materials.
     */
    FLOWING_WATER("WATER", 0, "WATER", ItemKind.BLOCK),
    STATIONARY_WATER("STATIONARY_WATER", 0, "WATER", ItemKind.BLOCK),

    SPAWNER("MOB_SPAWNER", 0, "SPAWNER", ItemKind.BLOCK_AND_ITEM),
    BREWING_STAND("BREWING_STAND", 0, "BREWING_STAND", ItemKind.BLOCK_AND_ITEM),

    /**
     * A null legacy name plus a minimum of R1_14 means these six resolve only when the version
     * gate passes. Otherwise no lookup happens and the wrapper stays null.
     */
    CARTOGRAPHY_TABLE(null, 0, "CARTOGRAPHY_TABLE", ItemKind.BLOCK_AND_ITEM, ServerVersion.R1_14),
    STONECUTTER(null, 0, "STONECUTTER", ItemKind.BLOCK_AND_ITEM, ServerVersion.R1_14),
    BLAST_FURNACE(null, 0, "BLAST_FURNACE", ItemKind.BLOCK_AND_ITEM, ServerVersion.R1_14),
    SMOKER(null, 0, "SMOKER", ItemKind.BLOCK_AND_ITEM, ServerVersion.R1_14),
    SMITHING_TABLE(null, 0, "SMITHING_TABLE", ItemKind.BLOCK_AND_ITEM, ServerVersion.R1_14),
    FLETCHING_TABLE(null, 0, "FLETCHING_TABLE", ItemKind.BLOCK_AND_ITEM, ServerVersion.R1_14),

    DRAGON_EGG("DRAGON_EGG", 0, "DRAGON_EGG", ItemKind.BLOCK_AND_ITEM),

    // colored blocks

    WHITE_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 0, "WHITE_STAINED_GLASS_PANE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS_PANE, DyeColor.WHITE)),
    /**
     * Colored families share one legacy material and use legacy data 0–15 as the color index, for
     * example orange is 1 and black is 15. woolByIndex, stainedGlassPaneByIndex and
     * terracottaByIndex use the same numbering. On 13+ the data is dropped and each color has its
     * own modern name.
     */
    ORANGE_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 1, "ORANGE_STAINED_GLASS_PANE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS_PANE, DyeColor.ORANGE)),
    MAGENTA_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 2, "MAGENTA_STAINED_GLASS_PANE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS_PANE, DyeColor.MAGENTA)),
    LIGHT_BLUE_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 3, "LIGHT_BLUE_STAINED_GLASS_PANE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS_PANE, DyeColor.LIGHT_BLUE)),
    YELLOW_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 4, "YELLOW_STAINED_GLASS_PANE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS_PANE, DyeColor.YELLOW)),
    LIME_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 5, "LIME_STAINED_GLASS_PANE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS_PANE, DyeColor.LIME)),
    PINK_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 6, "PINK_STAINED_GLASS_PANE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS_PANE, DyeColor.PINK)),
    GRAY_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 7, "GRAY_STAINED_GLASS_PANE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS_PANE, DyeColor.GRAY)),
    LIGHT_GRAY_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 8, "LIGHT_GRAY_STAINED_GLASS_PANE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS_PANE, LegacyColor.LIGHT_GRAY)),
    CYAN_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 9, "CYAN_STAINED_GLASS_PANE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS_PANE, DyeColor.CYAN)),
    PURPLE_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 10, "PURPLE_STAINED_GLASS_PANE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS_PANE, DyeColor.PURPLE)),
    BLUE_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 11, "BLUE_STAINED_GLASS_PANE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS_PANE, DyeColor.BLUE)),
    BROWN_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 12, "BROWN_STAINED_GLASS_PANE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS_PANE, DyeColor.BROWN)),
    GREEN_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 13, "GREEN_STAINED_GLASS_PANE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS_PANE, DyeColor.GREEN)),
    RED_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 14, "RED_STAINED_GLASS_PANE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS_PANE, DyeColor.RED)),
    BLACK_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 15, "BLACK_STAINED_GLASS_PANE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS_PANE, DyeColor.BLACK)),

    WHITE_STAINED_GLASS("STAINED_GLASS", 0, "WHITE_STAINED_GLASS", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS, DyeColor.WHITE)),
    ORANGE_STAINED_GLASS("STAINED_GLASS", 1, "ORANGE_STAINED_GLASS", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS, DyeColor.ORANGE)),
    MAGENTA_STAINED_GLASS("STAINED_GLASS", 2, "MAGENTA_STAINED_GLASS", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS, DyeColor.MAGENTA)),
    LIGHT_BLUE_STAINED_GLASS("STAINED_GLASS", 3, "LIGHT_BLUE_STAINED_GLASS", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS, DyeColor.LIGHT_BLUE)),
    YELLOW_STAINED_GLASS("STAINED_GLASS", 4, "YELLOW_STAINED_GLASS", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS, DyeColor.YELLOW)),
    LIME_STAINED_GLASS("STAINED_GLASS", 5, "LIME_STAINED_GLASS", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS, DyeColor.LIME)),
    PINK_STAINED_GLASS("STAINED_GLASS", 6, "PINK_STAINED_GLASS", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS, DyeColor.PINK)),
    GRAY_STAINED_GLASS("STAINED_GLASS", 7, "GRAY_STAINED_GLASS", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS, DyeColor.GRAY)),
    LIGHT_GRAY_STAINED_GLASS("STAINED_GLASS", 8, "LIGHT_GRAY_STAINED_GLASS", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS, LegacyColor.LIGHT_GRAY)),
    CYAN_STAINED_GLASS("STAINED_GLASS", 9, "CYAN_STAINED_GLASS", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS, DyeColor.CYAN)),
    PURPLE_STAINED_GLASS("STAINED_GLASS", 10, "PURPLE_STAINED_GLASS", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS, DyeColor.PURPLE)),
    BLUE_STAINED_GLASS("STAINED_GLASS", 11, "BLUE_STAINED_GLASS", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS, DyeColor.BLUE)),
    BROWN_STAINED_GLASS("STAINED_GLASS", 12, "BROWN_STAINED_GLASS", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS, DyeColor.BROWN)),
    GREEN_STAINED_GLASS("STAINED_GLASS", 13, "GREEN_STAINED_GLASS", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS, DyeColor.GREEN)),
    RED_STAINED_GLASS("STAINED_GLASS", 14, "RED_STAINED_GLASS", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS, DyeColor.RED)),
    BLACK_STAINED_GLASS("STAINED_GLASS", 15, "BLACK_STAINED_GLASS", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.STAINED_GLASS, DyeColor.BLACK)),

    WHITE_WOOL("WOOL", 0, "WHITE_WOOL", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.WOOL, DyeColor.WHITE)),
    ORANGE_WOOL("WOOL", 1, "ORANGE_WOOL", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.WOOL, DyeColor.ORANGE)),
    MAGENTA_WOOL("WOOL", 2, "MAGENTA_WOOL", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.WOOL, DyeColor.MAGENTA)),
    LIGHT_BLUE_WOOL("WOOL", 3, "LIGHT_BLUE_WOOL", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.WOOL, DyeColor.LIGHT_BLUE)),
    YELLOW_WOOL("WOOL", 4, "YELLOW_WOOL", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.WOOL, DyeColor.YELLOW)),
    LIME_WOOL("WOOL", 5, "LIME_WOOL", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.WOOL, DyeColor.LIME)),
    PINK_WOOL("WOOL", 6, "PINK_WOOL", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.WOOL, DyeColor.PINK)),
    GRAY_WOOL("WOOL", 7, "GRAY_WOOL", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.WOOL, DyeColor.GRAY)),
    LIGHT_GRAY_WOOL("WOOL", 8, "LIGHT_GRAY_WOOL", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.WOOL, LegacyColor.LIGHT_GRAY)),
    CYAN_WOOL("WOOL", 9, "CYAN_WOOL", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.WOOL, DyeColor.CYAN)),
    PURPLE_WOOL("WOOL", 10, "PURPLE_WOOL", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.WOOL, DyeColor.PURPLE)),
    BLUE_WOOL("WOOL", 11, "BLUE_WOOL", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.WOOL, DyeColor.BLUE)),
    BROWN_WOOL("WOOL", 12, "BROWN_WOOL", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.WOOL, DyeColor.BROWN)),
    GREEN_WOOL("WOOL", 13, "GREEN_WOOL", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.WOOL, DyeColor.GREEN)),
    RED_WOOL("WOOL", 14, "RED_WOOL", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.WOOL, DyeColor.RED)),
    BLACK_WOOL("WOOL", 15, "BLACK_WOOL", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.WOOL, DyeColor.BLACK)),

    WHITE_CARPET("CARPET", 0, "WHITE_CARPET", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CARPET, DyeColor.WHITE)),
    ORANGE_CARPET("CARPET", 1, "ORANGE_CARPET", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CARPET, DyeColor.ORANGE)),
    MAGENTA_CARPET("CARPET", 2, "MAGENTA_CARPET", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CARPET, DyeColor.MAGENTA)),
    LIGHT_BLUE_CARPET("CARPET", 3, "LIGHT_BLUE_CARPET", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CARPET, DyeColor.LIGHT_BLUE)),
    YELLOW_CARPET("CARPET", 4, "YELLOW_CARPET", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CARPET, DyeColor.YELLOW)),
    LIME_CARPET("CARPET", 5, "LIME_CARPET", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CARPET, DyeColor.LIME)),
    PINK_CARPET("CARPET", 6, "PINK_CARPET", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CARPET, DyeColor.PINK)),
    GRAY_CARPET("CARPET", 7, "GRAY_CARPET", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CARPET, DyeColor.GRAY)),
    LIGHT_GRAY_CARPET("CARPET", 8, "LIGHT_GRAY_CARPET", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CARPET, LegacyColor.LIGHT_GRAY)),
    CYAN_CARPET("CARPET", 9, "CYAN_CARPET", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CARPET, DyeColor.CYAN)),
    PURPLE_CARPET("CARPET", 10, "PURPLE_CARPET", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CARPET, DyeColor.PURPLE)),
    BLUE_CARPET("CARPET", 11, "BLUE_CARPET", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CARPET, DyeColor.BLUE)),
    BROWN_CARPET("CARPET", 12, "BROWN_CARPET", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CARPET, DyeColor.BROWN)),
    GREEN_CARPET("CARPET", 13, "GREEN_CARPET", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CARPET, DyeColor.GREEN)),
    RED_CARPET("CARPET", 14, "RED_CARPET", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CARPET, DyeColor.RED)),
    BLACK_CARPET("CARPET", 15, "BLACK_CARPET", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CARPET, DyeColor.BLACK)),

    WHITE_BANNER("BANNER", 0, "WHITE_BANNER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.BANNER, DyeColor.WHITE)),
    ORANGE_BANNER("BANNER", 1, "ORANGE_BANNER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.BANNER, DyeColor.ORANGE)),
    MAGENTA_BANNER("BANNER", 2, "MAGENTA_BANNER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.BANNER, DyeColor.MAGENTA)),
    LIGHT_BLUE_BANNER("BANNER", 3, "LIGHT_BLUE_BANNER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.BANNER, DyeColor.LIGHT_BLUE)),
    YELLOW_BANNER("BANNER", 4, "YELLOW_BANNER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.BANNER, DyeColor.YELLOW)),
    LIME_BANNER("BANNER", 5, "LIME_BANNER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.BANNER, DyeColor.LIME)),
    PINK_BANNER("BANNER", 6, "PINK_BANNER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.BANNER, DyeColor.PINK)),
    GRAY_BANNER("BANNER", 7, "GRAY_BANNER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.BANNER, DyeColor.GRAY)),
    LIGHT_GRAY_BANNER("BANNER", 8, "LIGHT_GRAY_BANNER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.BANNER, LegacyColor.LIGHT_GRAY)),
    CYAN_BANNER("BANNER", 9, "CYAN_BANNER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.BANNER, DyeColor.CYAN)),
    PURPLE_BANNER("BANNER", 10, "PURPLE_BANNER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.BANNER, DyeColor.PURPLE)),
    BLUE_BANNER("BANNER", 11, "BLUE_BANNER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.BANNER, DyeColor.BLUE)),
    BROWN_BANNER("BANNER", 12, "BROWN_BANNER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.BANNER, DyeColor.BROWN)),
    GREEN_BANNER("BANNER", 13, "GREEN_BANNER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.BANNER, DyeColor.GREEN)),
    RED_BANNER("BANNER", 14, "RED_BANNER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.BANNER, DyeColor.RED)),
    BLACK_BANNER("BANNER", 15, "BLACK_BANNER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.BANNER, DyeColor.BLACK)),

    /**
     * Wall banners are BLOCK only, so findByMaterial with ITEM passes over them unless an ITEM or
     * BLOCK_AND_ITEM entry shares their material.
     */
    WHITE_WALL_BANNER("WALL_BANNER", 0, "WHITE_WALL_BANNER", ItemKind.BLOCK, new MaterialVariant(VariantType.WALL_BANNER, DyeColor.WHITE)),
    ORANGE_WALL_BANNER("WALL_BANNER", 1, "ORANGE_WALL_BANNER", ItemKind.BLOCK, new MaterialVariant(VariantType.WALL_BANNER, DyeColor.ORANGE)),
    MAGENTA_WALL_BANNER("WALL_BANNER", 2, "MAGENTA_WALL_BANNER", ItemKind.BLOCK, new MaterialVariant(VariantType.WALL_BANNER, DyeColor.MAGENTA)),
    LIGHT_BLUE_WALL_BANNER("WALL_BANNER", 3, "LIGHT_BLUE_WALL_BANNER", ItemKind.BLOCK, new MaterialVariant(VariantType.WALL_BANNER, DyeColor.LIGHT_BLUE)),
    YELLOW_WALL_BANNER("WALL_BANNER", 4, "YELLOW_WALL_BANNER", ItemKind.BLOCK, new MaterialVariant(VariantType.WALL_BANNER, DyeColor.YELLOW)),
    LIME_WALL_BANNER("WALL_BANNER", 5, "LIME_WALL_BANNER", ItemKind.BLOCK, new MaterialVariant(VariantType.WALL_BANNER, DyeColor.LIME)),
    PINK_WALL_BANNER("WALL_BANNER", 6, "PINK_WALL_BANNER", ItemKind.BLOCK, new MaterialVariant(VariantType.WALL_BANNER, DyeColor.PINK)),
    GRAY_WALL_BANNER("WALL_BANNER", 7, "GRAY_WALL_BANNER", ItemKind.BLOCK, new MaterialVariant(VariantType.WALL_BANNER, DyeColor.GRAY)),
    LIGHT_GRAY_WALL_BANNER("WALL_BANNER", 8, "LIGHT_GRAY_WALL_BANNER", ItemKind.BLOCK, new MaterialVariant(VariantType.WALL_BANNER, LegacyColor.LIGHT_GRAY)),
    CYAN_WALL_BANNER("WALL_BANNER", 9, "CYAN_WALL_BANNER", ItemKind.BLOCK, new MaterialVariant(VariantType.WALL_BANNER, DyeColor.CYAN)),
    PURPLE_WALL_BANNER("WALL_BANNER", 10, "PURPLE_WALL_BANNER", ItemKind.BLOCK, new MaterialVariant(VariantType.WALL_BANNER, DyeColor.PURPLE)),
    BLUE_WALL_BANNER("WALL_BANNER", 11, "BLUE_WALL_BANNER", ItemKind.BLOCK, new MaterialVariant(VariantType.WALL_BANNER, DyeColor.BLUE)),
    BROWN_WALL_BANNER("WALL_BANNER", 12, "BROWN_WALL_BANNER", ItemKind.BLOCK, new MaterialVariant(VariantType.WALL_BANNER, DyeColor.BROWN)),
    GREEN_WALL_BANNER("WALL_BANNER", 13, "GREEN_WALL_BANNER", ItemKind.BLOCK, new MaterialVariant(VariantType.WALL_BANNER, DyeColor.GREEN)),
    RED_WALL_BANNER("WALL_BANNER", 14, "RED_WALL_BANNER", ItemKind.BLOCK, new MaterialVariant(VariantType.WALL_BANNER, DyeColor.RED)),
    BLACK_WALL_BANNER("WALL_BANNER", 15, "BLACK_WALL_BANNER", ItemKind.BLOCK, new MaterialVariant(VariantType.WALL_BANNER, DyeColor.BLACK)),

    /**
     * Bed blocks share their modern names with the BED_ITEM constants, so on 13+ both kinds land
     * in one byMaterial slot and ItemKind picks between them. The five-argument variant
     * constructor zeroes their data below minor 12. There all sixteen wrap the same material with
     * data 0, and fromBlock returns WHITE_BED_BLOCK for any bed block.
     */
    WHITE_BED_BLOCK("BED_BLOCK", 0, "WHITE_BED", ItemKind.BLOCK, new MaterialVariant(VariantType.BED_BLOCK, DyeColor.WHITE)),
    ORANGE_BED_BLOCK("BED_BLOCK", 1, "ORANGE_BED", ItemKind.BLOCK, new MaterialVariant(VariantType.BED_BLOCK, DyeColor.ORANGE)),
    MAGENTA_BED_BLOCK("BED_BLOCK", 2, "MAGENTA_BED", ItemKind.BLOCK, new MaterialVariant(VariantType.BED_BLOCK, DyeColor.MAGENTA)),
    LIGHT_BLUE_BED_BLOCK("BED_BLOCK", 3, "LIGHT_BLUE_BED", ItemKind.BLOCK, new MaterialVariant(VariantType.BED_BLOCK, DyeColor.LIGHT_BLUE)),
    YELLOW_BED_BLOCK("BED_BLOCK", 4, "YELLOW_BED", ItemKind.BLOCK, new MaterialVariant(VariantType.BED_BLOCK, DyeColor.YELLOW)),
    LIME_BED_BLOCK("BED_BLOCK", 5, "LIME_BED", ItemKind.BLOCK, new MaterialVariant(VariantType.BED_BLOCK, DyeColor.LIME)),
    PINK_BED_BLOCK("BED_BLOCK", 6, "PINK_BED", ItemKind.BLOCK, new MaterialVariant(VariantType.BED_BLOCK, DyeColor.PINK)),
    GRAY_BED_BLOCK("BED_BLOCK", 7, "GRAY_BED", ItemKind.BLOCK, new MaterialVariant(VariantType.BED_BLOCK, DyeColor.GRAY)),
    LIGHT_GRAY_BED_BLOCK("BED_BLOCK", 8, "LIGHT_GRAY_BED", ItemKind.BLOCK, new MaterialVariant(VariantType.BED_BLOCK, LegacyColor.LIGHT_GRAY)),
    CYAN_BED_BLOCK("BED_BLOCK", 9, "CYAN_BED", ItemKind.BLOCK, new MaterialVariant(VariantType.BED_BLOCK, DyeColor.CYAN)),
    PURPLE_BED_BLOCK("BED_BLOCK", 10, "PURPLE_BED", ItemKind.BLOCK, new MaterialVariant(VariantType.BED_BLOCK, DyeColor.PURPLE)),
    BLUE_BED_BLOCK("BED_BLOCK", 11, "BLUE_BED", ItemKind.BLOCK, new MaterialVariant(VariantType.BED_BLOCK, DyeColor.BLUE)),
    BROWN_BED_BLOCK("BED_BLOCK", 12, "BROWN_BED", ItemKind.BLOCK, new MaterialVariant(VariantType.BED_BLOCK, DyeColor.BROWN)),
    GREEN_BED_BLOCK("BED_BLOCK", 13, "GREEN_BED", ItemKind.BLOCK, new MaterialVariant(VariantType.BED_BLOCK, DyeColor.GREEN)),
    RED_BED_BLOCK("BED_BLOCK", 14, "RED_BED", ItemKind.BLOCK, new MaterialVariant(VariantType.BED_BLOCK, DyeColor.RED)),
    BLACK_BED_BLOCK("BED_BLOCK", 15, "BLACK_BED", ItemKind.BLOCK, new MaterialVariant(VariantType.BED_BLOCK, DyeColor.BLACK)),

    /**
     * Uses the six-argument constructor, which gates on R1_12 and applies no bed rule. When the
     * gate fails the wrapper is null. If the gate passes below 13, "CONCRETE" with data 0–15 is
     * used; on 13+ the per-color modern name is used.
     */
    WHITE_CONCRETE("CONCRETE", 0, "WHITE_CONCRETE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE, DyeColor.WHITE), ServerVersion.R1_12),
    ORANGE_CONCRETE("CONCRETE", 1, "ORANGE_CONCRETE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE, DyeColor.ORANGE), ServerVersion.R1_12),
    MAGENTA_CONCRETE("CONCRETE", 2, "MAGENTA_CONCRETE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE, DyeColor.MAGENTA), ServerVersion.R1_12),
    LIGHT_BLUE_CONCRETE("CONCRETE", 3, "LIGHT_BLUE_CONCRETE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE, DyeColor.LIGHT_BLUE), ServerVersion.R1_12),
    YELLOW_CONCRETE("CONCRETE", 4, "YELLOW_CONCRETE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE, DyeColor.YELLOW), ServerVersion.R1_12),
    LIME_CONCRETE("CONCRETE", 5, "LIME_CONCRETE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE, DyeColor.LIME), ServerVersion.R1_12),
    PINK_CONCRETE("CONCRETE", 6, "PINK_CONCRETE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE, DyeColor.PINK), ServerVersion.R1_12),
    GRAY_CONCRETE("CONCRETE", 7, "GRAY_CONCRETE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE, DyeColor.GRAY), ServerVersion.R1_12),
    LIGHT_GRAY_CONCRETE("CONCRETE", 8, "LIGHT_GRAY_CONCRETE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE, LegacyColor.LIGHT_GRAY), ServerVersion.R1_12),
    CYAN_CONCRETE("CONCRETE", 9, "CYAN_CONCRETE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE, DyeColor.CYAN), ServerVersion.R1_12),
    PURPLE_CONCRETE("CONCRETE", 10, "PURPLE_CONCRETE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE, DyeColor.PURPLE), ServerVersion.R1_12),
    BLUE_CONCRETE("CONCRETE", 11, "BLUE_CONCRETE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE, DyeColor.BLUE), ServerVersion.R1_12),
    BROWN_CONCRETE("CONCRETE", 12, "BROWN_CONCRETE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE, DyeColor.BROWN), ServerVersion.R1_12),
    GREEN_CONCRETE("CONCRETE", 13, "GREEN_CONCRETE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE, DyeColor.GREEN), ServerVersion.R1_12),
    RED_CONCRETE("CONCRETE", 14, "RED_CONCRETE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE, DyeColor.RED), ServerVersion.R1_12),
    BLACK_CONCRETE("CONCRETE", 15, "BLACK_CONCRETE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE, DyeColor.BLACK), ServerVersion.R1_12),

    WHITE_CONCRETE_POWDER("CONCRETE_POWDER", 0, "WHITE_CONCRETE_POWDER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE_POWDER, DyeColor.WHITE), ServerVersion.R1_12),
    ORANGE_CONCRETE_POWDER("CONCRETE_POWDER", 1, "ORANGE_CONCRETE_POWDER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE_POWDER, DyeColor.ORANGE), ServerVersion.R1_12),
    MAGENTA_CONCRETE_POWDER("CONCRETE_POWDER", 2, "MAGENTA_CONCRETE_POWDER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE_POWDER, DyeColor.MAGENTA), ServerVersion.R1_12),
    LIGHT_BLUE_CONCRETE_POWDER("CONCRETE_POWDER", 3, "LIGHT_BLUE_CONCRETE_POWDER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE_POWDER, DyeColor.LIGHT_BLUE), ServerVersion.R1_12),
    YELLOW_CONCRETE_POWDER("CONCRETE_POWDER", 4, "YELLOW_CONCRETE_POWDER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE_POWDER, DyeColor.YELLOW), ServerVersion.R1_12),
    LIME_CONCRETE_POWDER("CONCRETE_POWDER", 5, "LIME_CONCRETE_POWDER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE_POWDER, DyeColor.LIME), ServerVersion.R1_12),
    PINK_CONCRETE_POWDER("CONCRETE_POWDER", 6, "PINK_CONCRETE_POWDER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE_POWDER, DyeColor.PINK), ServerVersion.R1_12),
    GRAY_CONCRETE_POWDER("CONCRETE_POWDER", 7, "GRAY_CONCRETE_POWDER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE_POWDER, DyeColor.GRAY), ServerVersion.R1_12),
    LIGHT_GRAY_CONCRETE_POWDER("CONCRETE_POWDER", 8, "LIGHT_GRAY_CONCRETE_POWDER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE_POWDER, LegacyColor.LIGHT_GRAY), ServerVersion.R1_12),
    CYAN_CONCRETE_POWDER("CONCRETE_POWDER", 9, "CYAN_CONCRETE_POWDER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE_POWDER, DyeColor.CYAN), ServerVersion.R1_12),
    PURPLE_CONCRETE_POWDER("CONCRETE_POWDER", 10, "PURPLE_CONCRETE_POWDER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE_POWDER, DyeColor.PURPLE), ServerVersion.R1_12),
    BLUE_CONCRETE_POWDER("CONCRETE_POWDER", 11, "BLUE_CONCRETE_POWDER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE_POWDER, DyeColor.BLUE), ServerVersion.R1_12),
    BROWN_CONCRETE_POWDER("CONCRETE_POWDER", 12, "BROWN_CONCRETE_POWDER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE_POWDER, DyeColor.BROWN), ServerVersion.R1_12),
    GREEN_CONCRETE_POWDER("CONCRETE_POWDER", 13, "GREEN_CONCRETE_POWDER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE_POWDER, DyeColor.GREEN), ServerVersion.R1_12),
    RED_CONCRETE_POWDER("CONCRETE_POWDER", 14, "RED_CONCRETE_POWDER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE_POWDER, DyeColor.RED), ServerVersion.R1_12),
    BLACK_CONCRETE_POWDER("CONCRETE_POWDER", 15, "BLACK_CONCRETE_POWDER", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CONCRETE_POWDER, DyeColor.BLACK), ServerVersion.R1_12),

    /**
     * Glazed terracotta has its own legacy name for each color, so the data stays 0 and even
     * legacy servers get a MaterialWrapper rather than a LegacyBaseWrapper.
     */
    WHITE_GLAZED_TERRACOTTA("WHITE_GLAZED_TERRACOTTA", 0, "WHITE_GLAZED_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.GLAZED_TERRACOTTA, DyeColor.WHITE), ServerVersion.R1_12),
    ORANGE_GLAZED_TERRACOTTA("ORANGE_GLAZED_TERRACOTTA", 0, "ORANGE_GLAZED_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.GLAZED_TERRACOTTA, DyeColor.ORANGE), ServerVersion.R1_12),
    MAGENTA_GLAZED_TERRACOTTA("MAGENTA_GLAZED_TERRACOTTA", 0, "MAGENTA_GLAZED_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.GLAZED_TERRACOTTA, DyeColor.MAGENTA), ServerVersion.R1_12),
    LIGHT_BLUE_GLAZED_TERRACOTTA("LIGHT_BLUE_GLAZED_TERRACOTTA", 0, "LIGHT_BLUE_GLAZED_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.GLAZED_TERRACOTTA, DyeColor.LIGHT_BLUE), ServerVersion.R1_12),
    YELLOW_GLAZED_TERRACOTTA("YELLOW_GLAZED_TERRACOTTA", 0, "YELLOW_GLAZED_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.GLAZED_TERRACOTTA, DyeColor.YELLOW), ServerVersion.R1_12),
    LIME_GLAZED_TERRACOTTA("LIME_GLAZED_TERRACOTTA", 0, "LIME_GLAZED_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.GLAZED_TERRACOTTA, DyeColor.LIME), ServerVersion.R1_12),
    PINK_GLAZED_TERRACOTTA("PINK_GLAZED_TERRACOTTA", 0, "PINK_GLAZED_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.GLAZED_TERRACOTTA, DyeColor.PINK), ServerVersion.R1_12),
    GRAY_GLAZED_TERRACOTTA("GRAY_GLAZED_TERRACOTTA", 0, "GRAY_GLAZED_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.GLAZED_TERRACOTTA, DyeColor.GRAY), ServerVersion.R1_12),
    /**
     * Light gray is looked up as "SILVER_GLAZED_TERRACOTTA" below 13. The light gray shulker box
     * and candle entries follow the same naming.
     */
    LIGHT_GRAY_GLAZED_TERRACOTTA("SILVER_GLAZED_TERRACOTTA", 0, "LIGHT_GRAY_GLAZED_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.GLAZED_TERRACOTTA, LegacyColor.LIGHT_GRAY), ServerVersion.R1_12),
    CYAN_GLAZED_TERRACOTTA("CYAN_GLAZED_TERRACOTTA", 0, "CYAN_GLAZED_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.GLAZED_TERRACOTTA, DyeColor.CYAN), ServerVersion.R1_12),
    PURPLE_GLAZED_TERRACOTTA("PURPLE_GLAZED_TERRACOTTA", 0, "PURPLE_GLAZED_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.GLAZED_TERRACOTTA, DyeColor.PURPLE), ServerVersion.R1_12),
    BLUE_GLAZED_TERRACOTTA("BLUE_GLAZED_TERRACOTTA", 0, "BLUE_GLAZED_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.GLAZED_TERRACOTTA, DyeColor.BLUE), ServerVersion.R1_12),
    BROWN_GLAZED_TERRACOTTA("BROWN_GLAZED_TERRACOTTA", 0, "BROWN_GLAZED_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.GLAZED_TERRACOTTA, DyeColor.BROWN), ServerVersion.R1_12),
    GREEN_GLAZED_TERRACOTTA("GREEN_GLAZED_TERRACOTTA", 0, "GREEN_GLAZED_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.GLAZED_TERRACOTTA, DyeColor.GREEN), ServerVersion.R1_12),
    RED_GLAZED_TERRACOTTA("RED_GLAZED_TERRACOTTA", 0, "RED_GLAZED_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.GLAZED_TERRACOTTA, DyeColor.RED), ServerVersion.R1_12),
    BLACK_GLAZED_TERRACOTTA("BLACK_GLAZED_TERRACOTTA", 0, "BLACK_GLAZED_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.GLAZED_TERRACOTTA, DyeColor.BLACK), ServerVersion.R1_12),

    /**
     * Gated on R1_11 rather than the R1_12 used by concrete and glazed terracotta.
     */
    WHITE_SHULKER_BOX("WHITE_SHULKER_BOX", 0, "WHITE_SHULKER_BOX", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.SHULKER_BOX, DyeColor.WHITE), ServerVersion.R1_11),
    ORANGE_SHULKER_BOX("ORANGE_SHULKER_BOX", 0, "ORANGE_SHULKER_BOX", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.SHULKER_BOX, DyeColor.ORANGE), ServerVersion.R1_11),
    MAGENTA_SHULKER_BOX("MAGENTA_SHULKER_BOX", 0, "MAGENTA_SHULKER_BOX", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.SHULKER_BOX, DyeColor.MAGENTA), ServerVersion.R1_11),
    LIGHT_BLUE_SHULKER_BOX("LIGHT_BLUE_SHULKER_BOX", 0, "LIGHT_BLUE_SHULKER_BOX", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.SHULKER_BOX, DyeColor.LIGHT_BLUE), ServerVersion.R1_11),
    YELLOW_SHULKER_BOX("YELLOW_SHULKER_BOX", 0, "YELLOW_SHULKER_BOX", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.SHULKER_BOX, DyeColor.YELLOW), ServerVersion.R1_11),
    LIME_SHULKER_BOX("LIME_SHULKER_BOX", 0, "LIME_SHULKER_BOX", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.SHULKER_BOX, DyeColor.LIME), ServerVersion.R1_11),
    PINK_SHULKER_BOX("PINK_SHULKER_BOX", 0, "PINK_SHULKER_BOX", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.SHULKER_BOX, DyeColor.PINK), ServerVersion.R1_11),
    GRAY_SHULKER_BOX("GRAY_SHULKER_BOX", 0, "GRAY_SHULKER_BOX", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.SHULKER_BOX, DyeColor.GRAY), ServerVersion.R1_11),
    LIGHT_GRAY_SHULKER_BOX("SILVER_SHULKER_BOX", 0, "LIGHT_GRAY_SHULKER_BOX", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.SHULKER_BOX, LegacyColor.LIGHT_GRAY), ServerVersion.R1_11),
    CYAN_SHULKER_BOX("CYAN_SHULKER_BOX", 0, "CYAN_SHULKER_BOX", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.SHULKER_BOX, DyeColor.CYAN), ServerVersion.R1_11),
    PURPLE_SHULKER_BOX("PURPLE_SHULKER_BOX", 0, "PURPLE_SHULKER_BOX", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.SHULKER_BOX, DyeColor.PURPLE), ServerVersion.R1_11),
    BLUE_SHULKER_BOX("BLUE_SHULKER_BOX", 0, "BLUE_SHULKER_BOX", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.SHULKER_BOX, DyeColor.BLUE), ServerVersion.R1_11),
    BROWN_SHULKER_BOX("BROWN_SHULKER_BOX", 0, "BROWN_SHULKER_BOX", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.SHULKER_BOX, DyeColor.BROWN), ServerVersion.R1_11),
    GREEN_SHULKER_BOX("GREEN_SHULKER_BOX", 0, "GREEN_SHULKER_BOX", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.SHULKER_BOX, DyeColor.GREEN), ServerVersion.R1_11),
    RED_SHULKER_BOX("RED_SHULKER_BOX", 0, "RED_SHULKER_BOX", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.SHULKER_BOX, DyeColor.RED), ServerVersion.R1_11),
    BLACK_SHULKER_BOX("BLACK_SHULKER_BOX", 0, "BLACK_SHULKER_BOX", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.SHULKER_BOX, DyeColor.BLACK), ServerVersion.R1_11),

    /**
     * Legacy servers look up "STAINED_CLAY" with the color as data, and terracottaByIndex maps
     * 0–15 onto these sixteen constants.
     */
    WHITE_TERRACOTTA("STAINED_CLAY", 0, "WHITE_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.TERRACOTTA, DyeColor.WHITE)),
    ORANGE_TERRACOTTA("STAINED_CLAY", 1, "ORANGE_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.TERRACOTTA, DyeColor.ORANGE)),
    MAGENTA_TERRACOTTA("STAINED_CLAY", 2, "MAGENTA_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.TERRACOTTA, DyeColor.MAGENTA)),
    LIGHT_BLUE_TERRACOTTA("STAINED_CLAY", 3, "LIGHT_BLUE_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.TERRACOTTA, DyeColor.LIGHT_BLUE)),
    YELLOW_TERRACOTTA("STAINED_CLAY", 4, "YELLOW_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.TERRACOTTA, DyeColor.YELLOW)),
    LIME_TERRACOTTA("STAINED_CLAY", 5, "LIME_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.TERRACOTTA, DyeColor.LIME)),
    PINK_TERRACOTTA("STAINED_CLAY", 6, "PINK_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.TERRACOTTA, DyeColor.PINK)),
    GRAY_TERRACOTTA("STAINED_CLAY", 7, "GRAY_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.TERRACOTTA, DyeColor.GRAY)),
    LIGHT_GRAY_TERRACOTTA("STAINED_CLAY", 8, "LIGHT_GRAY_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.TERRACOTTA, LegacyColor.LIGHT_GRAY)),
    CYAN_TERRACOTTA("STAINED_CLAY", 9, "CYAN_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.TERRACOTTA, DyeColor.CYAN)),
    PURPLE_TERRACOTTA("STAINED_CLAY", 10, "PURPLE_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.TERRACOTTA, DyeColor.PURPLE)),
    BLUE_TERRACOTTA("STAINED_CLAY", 11, "BLUE_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.TERRACOTTA, DyeColor.BLUE)),
    BROWN_TERRACOTTA("STAINED_CLAY", 12, "BROWN_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.TERRACOTTA, DyeColor.BROWN)),
    GREEN_TERRACOTTA("STAINED_CLAY", 13, "GREEN_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.TERRACOTTA, DyeColor.GREEN)),
    RED_TERRACOTTA("STAINED_CLAY", 14, "RED_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.TERRACOTTA, DyeColor.RED)),
    BLACK_TERRACOTTA("STAINED_CLAY", 15, "BLACK_TERRACOTTA", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.TERRACOTTA, DyeColor.BLACK)),

    /**
     * CANDLE and WHITE_CANDLE carry the same variant type and color but different names, so both
     * describe a white candle while resolving to different materials. Every candle entry is gated
     * on R1_17.
     */
    CANDLE("CANDLE", 0, "CANDLE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CANDLE, DyeColor.WHITE), ServerVersion.R1_17),
    WHITE_CANDLE("WHITE_CANDLE", 0, "WHITE_CANDLE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CANDLE, DyeColor.WHITE), ServerVersion.R1_17),
    ORANGE_CANDLE("ORANGE_CANDLE", 0, "ORANGE_CANDLE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CANDLE, DyeColor.ORANGE), ServerVersion.R1_17),
    MAGENTA_CANDLE("MAGENTA_CANDLE", 0, "MAGENTA_CANDLE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CANDLE, DyeColor.MAGENTA), ServerVersion.R1_17),
    LIGHT_BLUE_CANDLE("LIGHT_BLUE_CANDLE", 0, "LIGHT_BLUE_CANDLE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CANDLE, DyeColor.LIGHT_BLUE), ServerVersion.R1_17),
    YELLOW_CANDLE("YELLOW_CANDLE", 0, "YELLOW_CANDLE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CANDLE, DyeColor.YELLOW), ServerVersion.R1_17),
    LIME_CANDLE("LIME_CANDLE", 0, "LIME_CANDLE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CANDLE, DyeColor.LIME), ServerVersion.R1_17),
    PINK_CANDLE("PINK_CANDLE", 0, "PINK_CANDLE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CANDLE, DyeColor.PINK), ServerVersion.R1_17),
    GRAY_CANDLE("GRAY_CANDLE", 0, "GRAY_CANDLE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CANDLE, DyeColor.GRAY), ServerVersion.R1_17),
    LIGHT_GRAY_CANDLE("SILVER_CANDLE", 0, "LIGHT_GRAY_CANDLE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CANDLE, LegacyColor.LIGHT_GRAY), ServerVersion.R1_17),
    CYAN_CANDLE("CYAN_CANDLE", 0, "CYAN_CANDLE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CANDLE, DyeColor.CYAN), ServerVersion.R1_17),
    PURPLE_CANDLE("PURPLE_CANDLE", 0, "PURPLE_CANDLE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CANDLE, DyeColor.PURPLE), ServerVersion.R1_17),
    BLUE_CANDLE("BLUE_CANDLE", 0, "BLUE_CANDLE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CANDLE, DyeColor.BLUE), ServerVersion.R1_17),
    BROWN_CANDLE("BROWN_CANDLE", 0, "BROWN_CANDLE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CANDLE, DyeColor.BROWN), ServerVersion.R1_17),
    GREEN_CANDLE("GREEN_CANDLE", 0, "GREEN_CANDLE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CANDLE, DyeColor.GREEN), ServerVersion.R1_17),
    RED_CANDLE("RED_CANDLE", 0, "RED_CANDLE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CANDLE, DyeColor.RED), ServerVersion.R1_17),
    BLACK_CANDLE("BLACK_CANDLE", 0, "BLACK_CANDLE", ItemKind.BLOCK_AND_ITEM, new MaterialVariant(VariantType.CANDLE, DyeColor.BLACK), ServerVersion.R1_17),

    // items

    LEATHER_HELMET("LEATHER_HELMET", 0, "LEATHER_HELMET", ItemKind.ITEM),
    /**
     * From here most constants are ITEM kind, so findByMaterial with BLOCK skips them unless they
     * share a material with a BLOCK or BLOCK_AND_ITEM entry.
     */
    LEATHER_CHESTPLATE("LEATHER_CHESTPLATE", 0, "LEATHER_CHESTPLATE", ItemKind.ITEM),
    LEATHER_LEGGINGS("LEATHER_LEGGINGS", 0, "LEATHER_LEGGINGS", ItemKind.ITEM),
    LEATHER_BOOTS("LEATHER_BOOTS", 0, "LEATHER_BOOTS", ItemKind.ITEM),

    IRON_HELMET("IRON_HELMET", 0, "IRON_HELMET", ItemKind.ITEM),
    IRON_CHESTPLATE("IRON_CHESTPLATE", 0, "IRON_CHESTPLATE", ItemKind.ITEM),
    IRON_LEGGINGS("IRON_LEGGINGS", 0, "IRON_LEGGINGS", ItemKind.ITEM),
    IRON_BOOTS("IRON_BOOTS", 0, "IRON_BOOTS", ItemKind.ITEM),

    GOLDEN_HELMET("GOLD_HELMET", 0, "GOLDEN_HELMET", ItemKind.ITEM),
    GOLDEN_CHESTPLATE("GOLD_CHESTPLATE", 0, "GOLDEN_CHESTPLATE", ItemKind.ITEM),
    GOLDEN_LEGGINGS("GOLD_LEGGINGS", 0, "GOLDEN_LEGGINGS", ItemKind.ITEM),
    GOLDEN_BOOTS("GOLD_BOOTS", 0, "GOLDEN_BOOTS", ItemKind.ITEM),

    CHAINMAIL_HELMET("CHAINMAIL_HELMET", 0, "CHAINMAIL_HELMET", ItemKind.ITEM),
    CHAINMAIL_CHESTPLATE("CHAINMAIL_CHESTPLATE", 0, "CHAINMAIL_CHESTPLATE", ItemKind.ITEM),
    CHAINMAIL_LEGGINGS("CHAINMAIL_LEGGINGS", 0, "CHAINMAIL_LEGGINGS", ItemKind.ITEM),
    CHAINMAIL_BOOTS("CHAINMAIL_BOOTS", 0, "CHAINMAIL_BOOTS", ItemKind.ITEM),

    DIAMOND_HELMET("DIAMOND_HELMET", 0, "DIAMOND_HELMET", ItemKind.ITEM),
    DIAMOND_CHESTPLATE("DIAMOND_CHESTPLATE", 0, "DIAMOND_CHESTPLATE", ItemKind.ITEM),
    DIAMOND_LEGGINGS("DIAMOND_LEGGINGS", 0, "DIAMOND_LEGGINGS", ItemKind.ITEM),
    DIAMOND_BOOTS("DIAMOND_BOOTS", 0, "DIAMOND_BOOTS", ItemKind.ITEM),

    /**
     * Netherite has no legacy name and is gated on R1_16. When it is unsupported, getArmorSlot and
     * the tool predicates still classify it, because they switch on the constant itself.
     */
    NETHERITE_HELMET(null, 0, "NETHERITE_HELMET", ItemKind.ITEM, ServerVersion.R1_16),
    NETHERITE_CHESTPLATE(null, 0, "NETHERITE_CHESTPLATE", ItemKind.ITEM, ServerVersion.R1_16),
    NETHERITE_LEGGINGS(null, 0, "NETHERITE_LEGGINGS", ItemKind.ITEM, ServerVersion.R1_16),
    NETHERITE_BOOTS(null, 0, "NETHERITE_BOOTS", ItemKind.ITEM, ServerVersion.R1_16),

    ELYTRA("ELYTRA", 0, "ELYTRA", ItemKind.ITEM, ServerVersion.R1_9),
    BOW("BOW", 0, "BOW", ItemKind.ITEM),
    FISHING_ROD("FISHING_ROD", 0, "FISHING_ROD", ItemKind.ITEM),
    /**
     * No legacy name and gated on R1_21, so it resolves only through its modern name.
     */
    MACE(null, 0, "MACE", ItemKind.ITEM, ServerVersion.R1_21),

    WOODEN_AXE("WOOD_AXE", 0, "WOODEN_AXE", ItemKind.ITEM),
    WOODEN_HOE("WOOD_HOE", 0, "WOODEN_HOE", ItemKind.ITEM),
    WOODEN_PICKAXE("WOOD_PICKAXE", 0, "WOODEN_PICKAXE", ItemKind.ITEM),
    WOODEN_SHOVEL("WOOD_SPADE", 0, "WOODEN_SHOVEL", ItemKind.ITEM),
    WOODEN_SWORD("WOOD_SWORD", 0, "WOODEN_SWORD", ItemKind.ITEM),

    STONE_AXE("STONE_AXE", 0, "STONE_AXE", ItemKind.ITEM),
    STONE_HOE("STONE_HOE", 0, "STONE_HOE", ItemKind.ITEM),
    STONE_PICKAXE("STONE_PICKAXE", 0, "STONE_PICKAXE", ItemKind.ITEM),
    STONE_SHOVEL("STONE_SPADE", 0, "STONE_SHOVEL", ItemKind.ITEM),
    STONE_SWORD("STONE_SWORD", 0, "STONE_SWORD", ItemKind.ITEM),

    IRON_AXE("IRON_AXE", 0, "IRON_AXE", ItemKind.ITEM),
    IRON_HOE("IRON_HOE", 0, "IRON_HOE", ItemKind.ITEM),
    IRON_PICKAXE("IRON_PICKAXE", 0, "IRON_PICKAXE", ItemKind.ITEM),
    IRON_SHOVEL("IRON_SPADE", 0, "IRON_SHOVEL", ItemKind.ITEM),
    IRON_SWORD("IRON_SWORD", 0, "IRON_SWORD", ItemKind.ITEM),

    GOLDEN_AXE("GOLD_AXE", 0, "GOLDEN_AXE", ItemKind.ITEM),
    GOLDEN_HOE("GOLD_HOE", 0, "GOLDEN_HOE", ItemKind.ITEM),
    GOLDEN_PICKAXE("GOLD_PICKAXE", 0, "GOLDEN_PICKAXE", ItemKind.ITEM),
    GOLDEN_SHOVEL("GOLD_SPADE", 0, "GOLDEN_SHOVEL", ItemKind.ITEM),
    GOLDEN_SWORD("GOLD_SWORD", 0, "GOLDEN_SWORD", ItemKind.ITEM),

    DIAMOND_AXE("DIAMOND_AXE", 0, "DIAMOND_AXE", ItemKind.ITEM),
    DIAMOND_HOE("DIAMOND_HOE", 0, "DIAMOND_HOE", ItemKind.ITEM),
    DIAMOND_PICKAXE("DIAMOND_PICKAXE", 0, "DIAMOND_PICKAXE", ItemKind.ITEM),
    DIAMOND_SHOVEL("DIAMOND_SPADE", 0, "DIAMOND_SHOVEL", ItemKind.ITEM),
    DIAMOND_SWORD("DIAMOND_SWORD", 0, "DIAMOND_SWORD", ItemKind.ITEM),

    NETHERITE_AXE(null, 0, "NETHERITE_AXE", ItemKind.ITEM, ServerVersion.R1_16),
    NETHERITE_HOE(null, 0, "NETHERITE_HOE", ItemKind.ITEM, ServerVersion.R1_16),
    NETHERITE_PICKAXE(null, 0, "NETHERITE_PICKAXE", ItemKind.ITEM, ServerVersion.R1_16),
    NETHERITE_SHOVEL(null, 0, "NETHERITE_SHOVEL", ItemKind.ITEM, ServerVersion.R1_16),
    NETHERITE_SWORD(null, 0, "NETHERITE_SWORD", ItemKind.ITEM, ServerVersion.R1_16),

    GUNPOWDER("SULPHUR", 0, "GUNPOWDER", ItemKind.ITEM),
    LEATHER("LEATHER", 0, "LEATHER", ItemKind.ITEM),
    POTION("POTION", 0, "POTION", ItemKind.ITEM),
    SPLASH_POTION("SPLASH_POTION", 0, "SPLASH_POTION", ItemKind.ITEM, ServerVersion.R1_9),
    LINGERING_POTION("LINGERING_POTION", 0, "LINGERING_POTION", ItemKind.ITEM, ServerVersion.R1_9),
    STICK("STICK", 0, "STICK", ItemKind.ITEM),
    ARROW("ARROW", 0, "ARROW", ItemKind.ITEM),
    TIPPED_ARROW("TIPPED_ARROW", 0, "TIPPED_ARROW", ItemKind.ITEM, ServerVersion.R1_9),
    ENDER_PEARL("ENDER_PEARL", 0, "ENDER_PEARL", ItemKind.ITEM),
    SNOWBALL("SNOW_BALL", 0, "SNOWBALL", ItemKind.ITEM),
    CLAY_BALL("CLAY_BALL", 0, "CLAY_BALL", ItemKind.ITEM),
    BRICK("CLAY_BRICK", 0, "BRICK", ItemKind.ITEM),
    IRON_INGOT("IRON_INGOT", 0, "IRON_INGOT", ItemKind.ITEM),
    GOLD_INGOT("GOLD_INGOT", 0, "GOLD_INGOT", ItemKind.ITEM),
    NETHER_STAR("NETHER_STAR", 0, "NETHER_STAR", ItemKind.ITEM),
    CLOCK("WATCH", 0, "CLOCK", ItemKind.ITEM),
    OAK_BOAT("BOAT", 0, "OAK_BOAT", ItemKind.ITEM),
    SLIME_BALL("SLIME_BALL", 0, "SLIME_BALL", ItemKind.ITEM),
    PAPER("PAPER", 0, "PAPER", ItemKind.ITEM),
    BOOK("BOOK", 0, "BOOK", ItemKind.ITEM),
    NAME_TAG("NAME_TAG", 0, "NAME_TAG", ItemKind.ITEM),
    FEATHER("FEATHER", 0, "FEATHER", ItemKind.ITEM),
    REDSTONE_TORCH("REDSTONE_TORCH_ON", 0, "REDSTONE_TORCH", ItemKind.ITEM),
    COAL("COAL", 0, "COAL", ItemKind.ITEM),
    /**
     * Charcoal is legacy "COAL" with data 1, so on legacy servers the COAL slot lists COAL then
     * CHARCOAL, and findByMaterial returns COAL for that material.
     */
    CHARCOAL("COAL", 1, "CHARCOAL", ItemKind.ITEM),
    ENDER_EYE("EYE_OF_ENDER", 0, "ENDER_EYE", ItemKind.ITEM),
    GLOWSTONE_DUST("GLOWSTONE_DUST", 0, "GLOWSTONE_DUST", ItemKind.ITEM),
    CAKE_ITEM("CAKE", 0, "CAKE", ItemKind.ITEM),

    /**
     * Skull blocks and skull items use separate legacy materials with data 0–5, while on 13+ each
     * block and item pair shares one modern name. On legacy servers fromBlock compares block data
     * with these values, so a "SKULL" block with data 4 maps to CREEPER_HEAD_BLOCK.
     */
    SKELETON_SKULL_BLOCK("SKULL", 0, "SKELETON_SKULL", ItemKind.BLOCK),
    SKELETON_SKULL_ITEM("SKULL_ITEM", 0, "SKELETON_SKULL", ItemKind.ITEM),
    WITHER_SKELETON_SKULL_BLOCK("SKULL", 1, "WITHER_SKELETON_SKULL", ItemKind.BLOCK),
    WITHER_SKELETON_SKULL_ITEM("SKULL_ITEM", 1, "WITHER_SKELETON_SKULL", ItemKind.ITEM),
    ZOMBIE_HEAD_BLOCK("SKULL", 2, "ZOMBIE_HEAD", ItemKind.BLOCK),
    ZOMBIE_HEAD_ITEM("SKULL_ITEM", 2, "ZOMBIE_HEAD", ItemKind.ITEM),
    PLAYER_HEAD_BLOCK("SKULL", 3, "PLAYER_HEAD", ItemKind.BLOCK),
    PLAYER_HEAD_ITEM("SKULL_ITEM", 3, "PLAYER_HEAD", ItemKind.ITEM),
    CREEPER_HEAD_BLOCK("SKULL", 4, "CREEPER_HEAD", ItemKind.BLOCK),
    CREEPER_HEAD_ITEM("SKULL_ITEM", 4, "CREEPER_HEAD", ItemKind.ITEM),
    /**
     * Gated on R1_9, so below that both dragon entries stay unsupported and the legacy SKULL slot
     * holds only data 0–4.
     */
    DRAGON_HEAD_BLOCK("SKULL", 5, "DRAGON_HEAD", ItemKind.BLOCK, ServerVersion.R1_9),
    DRAGON_HEAD_ITEM("SKULL_ITEM", 5, "DRAGON_HEAD", ItemKind.ITEM, ServerVersion.R1_9),

    BIRCH_DOOR_ITEM("BIRCH_DOOR_ITEM", 0, "BIRCH_DOOR", ItemKind.ITEM),
    DARK_OAK_DOOR_ITEM("DARK_OAK_DOOR_ITEM", 0, "DARK_OAK_DOOR", ItemKind.ITEM),

    /**
     * The modern name is chosen while the constant is built: "OAK_SIGN" from minor 14 and "SIGN"
     * on 13. Below 13 the legacy "SIGN" is used, so this ternary only changes the outcome on 13.
     */
    OAK_SIGN_ITEM("SIGN", 0, ServerVersion.getCurrentHandler().getMinorVersion() >= 14 ? "OAK_SIGN" : "SIGN", ItemKind.BLOCK_AND_ITEM),

    FIRE_CHARGE("FIREBALL", 0, "FIRE_CHARGE", ItemKind.ITEM),
    MILK_BUCKET("MILK_BUCKET", 0, "MILK_BUCKET", ItemKind.ITEM),
    MAGMA_CREAM("MAGMA_CREAM", 0, "MAGMA_CREAM", ItemKind.ITEM),

    DIAMOND("DIAMOND", 0, "DIAMOND", ItemKind.ITEM),
    EMERALD("EMERALD", 0, "EMERALD", ItemKind.ITEM),

    COMPASS("COMPASS", 0, "COMPASS", ItemKind.ITEM),

    /**
     * Bed items come from legacy "BED" with color data, which the variant constructor zeroes below
     * minor 12 just as it does for bed blocks. On legacy servers findByMaterial for that material
     * with ITEM returns WHITE_BED_ITEM, the first entry in its slot.
     */
    WHITE_BED_ITEM("BED", 0, "WHITE_BED", ItemKind.ITEM, new MaterialVariant(VariantType.BED_ITEM, DyeColor.WHITE)),
    ORANGE_BED_ITEM("BED", 1, "ORANGE_BED", ItemKind.ITEM, new MaterialVariant(VariantType.BED_ITEM, DyeColor.ORANGE)),
    MAGENTA_BED_ITEM("BED", 2, "MAGENTA_BED", ItemKind.ITEM, new MaterialVariant(VariantType.BED_ITEM, DyeColor.MAGENTA)),
    LIGHT_BLUE_BED_ITEM("BED", 3, "LIGHT_BLUE_BED", ItemKind.ITEM, new MaterialVariant(VariantType.BED_ITEM, DyeColor.LIGHT_BLUE)),
    YELLOW_BED_ITEM("BED", 4, "YELLOW_BED", ItemKind.ITEM, new MaterialVariant(VariantType.BED_ITEM, DyeColor.YELLOW)),
    LIME_BED_ITEM("BED", 5, "LIME_BED", ItemKind.ITEM, new MaterialVariant(VariantType.BED_ITEM, DyeColor.LIME)),
    PINK_BED_ITEM("BED", 6, "PINK_BED", ItemKind.ITEM, new MaterialVariant(VariantType.BED_ITEM, DyeColor.PINK)),
    GRAY_BED_ITEM("BED", 7, "GRAY_BED", ItemKind.ITEM, new MaterialVariant(VariantType.BED_ITEM, DyeColor.GRAY)),
    LIGHT_GRAY_BED_ITEM("BED", 8, "LIGHT_GRAY_BED", ItemKind.ITEM, new MaterialVariant(VariantType.BED_ITEM, LegacyColor.LIGHT_GRAY)),
    CYAN_BED_ITEM("BED", 9, "CYAN_BED", ItemKind.ITEM, new MaterialVariant(VariantType.BED_ITEM, DyeColor.CYAN)),
    PURPLE_BED_ITEM("BED", 10, "PURPLE_BED", ItemKind.ITEM, new MaterialVariant(VariantType.BED_ITEM, DyeColor.PURPLE)),
    BLUE_BED_ITEM("BED", 11, "BLUE_BED", ItemKind.ITEM, new MaterialVariant(VariantType.BED_ITEM, DyeColor.BLUE)),
    BROWN_BED_ITEM("BED", 12, "BROWN_BED", ItemKind.ITEM, new MaterialVariant(VariantType.BED_ITEM, DyeColor.BROWN)),
    GREEN_BED_ITEM("BED", 13, "GREEN_BED", ItemKind.ITEM, new MaterialVariant(VariantType.BED_ITEM, DyeColor.GREEN)),
    RED_BED_ITEM("BED", 14, "RED_BED", ItemKind.ITEM, new MaterialVariant(VariantType.BED_ITEM, DyeColor.RED)),
    BLACK_BED_ITEM("BED", 15, "BLACK_BED", ItemKind.ITEM, new MaterialVariant(VariantType.BED_ITEM, DyeColor.BLACK)),

    APPLE("APPLE", 0, "APPLE", ItemKind.ITEM),
    COOKED_PORKCHOP("GRILLED_PORK", 0, "COOKED_PORKCHOP", ItemKind.ITEM),
    GOLDEN_APPLE("GOLDEN_APPLE", 0, "GOLDEN_APPLE", ItemKind.ITEM),
    /**
     * Legacy "GOLDEN_APPLE" with data 1 becomes a LegacyBaseWrapper, so toItemStack() yields a
     * stack with durability 1. On 13+ it resolves its own modern name.
     */
    ENCHANTED_GOLDEN_APPLE("GOLDEN_APPLE", 1, "ENCHANTED_GOLDEN_APPLE", ItemKind.ITEM),

    // spawn eggs

    VILLAGER_SPAWN_EGG("MONSTER_EGG", EntityType.VILLAGER, "VILLAGER_SPAWN_EGG", ItemKind.ITEM),

    /**
     * Spawn eggs use the EntityType constructor. On 13+ each resolves its per-entity modern name;
     * below 13 each holds a MONSTER_EGG stack whose entity type is set through
     * ServerVersion.getNms().
     */
    COW_SPAWN_EGG("MONSTER_EGG", EntityType.COW, "COW_SPAWN_EGG", ItemKind.ITEM),
    SHEEP_SPAWN_EGG("MONSTER_EGG", EntityType.SHEEP, "SHEEP_SPAWN_EGG", ItemKind.ITEM),
    WOLF_SPAWN_EGG("MONSTER_EGG", EntityType.WOLF, "WOLF_SPAWN_EGG", ItemKind.ITEM),

    // dyes

    INK_SAC("INK_SACK", 0, "INK_SAC", ItemKind.ITEM),
    /**
     * The modern name depends on the server: "RED_DYE" from minor 14 and "ROSE_RED" on 13, while
     * below 13 INK_SACK with data 1 is used. The green, brown, blue and yellow dyes follow the
     * same rule with their own older names.
     */
    RED_DYE("INK_SACK", 1, ServerVersion.getCurrentHandler().getMinorVersion() >= 14 ? "RED_DYE" : "ROSE_RED", ItemKind.ITEM),
    GREEN_DYE("INK_SACK", 2, ServerVersion.getCurrentHandler().getMinorVersion() >= 14 ? "GREEN_DYE" : "CACTUS_GREEN", ItemKind.ITEM),
    BROWN_DYE("INK_SACK", 3, ServerVersion.getCurrentHandler().getMinorVersion() >= 14 ? "BROWN_DYE" : "COCOA_BEANS", ItemKind.ITEM),
    BLUE_DYE("INK_SACK", 4, ServerVersion.getCurrentHandler().getMinorVersion() >= 14 ? "BLUE_DYE" : "LAPIS_LAZULI", ItemKind.ITEM),
    PURPLE_DYE("INK_SACK", 5, "PURPLE_DYE", ItemKind.ITEM),
    CYAN_DYE("INK_SACK", 6, "CYAN_DYE", ItemKind.ITEM),
    LIGHT_GRAY_DYE("INK_SACK", 7, "LIGHT_GRAY_DYE", ItemKind.ITEM),
    GRAY_DYE("INK_SACK", 8, "GRAY_DYE", ItemKind.ITEM),
    PINK_DYE("INK_SACK", 9, "PINK_DYE", ItemKind.ITEM),
    LIME_DYE("INK_SACK", 10, "LIME_DYE", ItemKind.ITEM),
    YELLOW_DYE("INK_SACK", 11, ServerVersion.getCurrentHandler().getMinorVersion() >= 14 ? "YELLOW_DYE" : "DANDELION_YELLOW", ItemKind.ITEM),
    LIGHT_BLUE_DYE("INK_SACK", 12, "LIGHT_BLUE_DYE", ItemKind.ITEM),
    MAGENTA_DYE("INK_SACK", 13, "MAGENTA_DYE", ItemKind.ITEM),
    ORANGE_DYE("INK_SACK", 14, "ORANGE_DYE", ItemKind.ITEM),
    /**
     * Dye data runs opposite to the wool color index: a dye's legacy data is 15 minus the wool
     * data of the same color. For example, red wool is 14 and RED_DYE is 1, and white wool is 0
     * while BONE_MEAL is 15.
     */
    BONE_MEAL("INK_SACK", 15, "BONE_MEAL", ItemKind.ITEM);

    /**
     * Indexed by Material.ordinal(), so every Material passed to findByMaterial or fromBlock must
     * have an ordinal below the registry's size. A slot whose material is missing from
     * MaterialUtil.materials stays null, and looking it up throws a
     * NullPointerException.
     */
    private static final MaterialMapping[][] byMaterial = new MaterialMapping[MaterialUtil.materials.size()][];

    /**
     * Cached result of values(), in declaration order. The static block and fromName iterate it,
     * and that order decides which constant wins when several match.
     */
    public static final MaterialMapping[] VALUES = values();

    static {
        // Runs after every constant's constructor, because enum fields and static blocks declared
        // after the constants are initialized later. A material that no constant resolves to gets
        // an empty array, not null, which lets fromBlock test the length.
        for (Material m : MaterialUtil.materials.values()) {
            // Filtering on the wrapper's material keeps declaration order and drops unsupported
            // constants, so every array entry has a non-null wrapper. On 13+, for example, the
            // WATER slot becomes [FLOWING_WATER, STATIONARY_WATER].
            byMaterial[m.ordinal()] = Arrays.stream(VALUES)
                    .filter(s -> s.wrapper != null && s.wrapper.getMaterial() == m)
                    .toArray(MaterialMapping[]::new);
        }
    }

    /**
     * BLOCK, ITEM or BLOCK_AND_ITEM. findByMaterial uses this value to choose among constants that
     * share a material.
     */
    @Getter private final ItemKind kind;
    /**
     * Set only by the constructors that take a MaterialVariant; null for every other constant.
     */
    @Getter @Nullable private MaterialVariant variant;
    /**
     * Null when the constant did not resolve on this server. That happens when it is below its
     * minimum version, when it has no name for the current era, when its name is absent from
     * MaterialUtil.materials, or when construction threw.
     */
    @Nullable final Wrapper wrapper;

    /**
     * Legacy-only form: data 0, no modern name and no version gate, so the constant resolves only
     * below minor 13.
     */
    MaterialMapping(String legacyName, ItemKind kind) {
        this(legacyName, 0, null, kind, (ServerVersion) null);
    }

    /**
     * Common form with neither a variant nor a minimum version.
     */
    MaterialMapping(String legacyName, int legacyData, @Nullable String newName, ItemKind kind) {
        this(legacyName, legacyData, newName, kind, (ServerVersion) null);
    }

    /**
     * Variant form without a version gate. The variant must be non-null, because its type is read
     * before delegating.
     */
    MaterialMapping(String legacyName, int data, String newName, ItemKind kind, MaterialVariant variant) {
        // Below minor 12 the BED_BLOCK and BED_ITEM variants drop their color data to 0, so
        // RED_BED_ITEM becomes plain legacy "BED" with data 0 like the other fifteen bed items.
        // Every other variant keeps its data.
        this(legacyName, (ServerVersion.getCurrentHandler().getMinorVersion() < 12 && (variant.getType() == VariantType.BED_BLOCK || variant.getType() == VariantType.BED_ITEM)) ? 0 : data, newName, kind, (ServerVersion) null);
        // Assigned after this(...) because a delegating constructor call must come first, and the
        // target constructor leaves variant null.
        this.variant = variant;
    }

    /**
     * Variant form with a version gate. Unlike the five-argument form, it applies no bed data
     * rule.
     */
    MaterialMapping(String legacyName, int data, @Nullable String newName, ItemKind kind, MaterialVariant variant, @Nullable ServerVersion minVersion) {
        this(legacyName, data, newName, kind, minVersion);

        this.variant = variant;
    }

    /**
     * Picks the name for the server's era, looks it up in MaterialUtil.materials and wraps the
     * resulting Material together with the data value.
     */
    MaterialMapping(String legacyName, int legacyData, @Nullable String modernName, ItemKind kind, @Nullable ServerVersion minVersion) {
        this.kind = kind;

        Material material = null;

        try {
            // Compares the current minor version with minVersion.getVersion(). When the check
            // fails, neither name is looked up and material stays null.
            if (minVersion == null || ServerVersion.getCurrentHandler().getMinorVersion() >= minVersion.getVersion()) {
                if (ServerVersion.getCurrentHandler().getMinorVersion() >= 13) {
                    // From 13 on, the name alone identifies the variant, so the data is cleared
                    // and the finally block builds a MaterialWrapper. LIME_WOOL, for example,
                    // becomes plain "LIME_WOOL" instead of data 5.
                    legacyData = 0;

                    if (modernName != null)
                        material = MaterialUtil.materials.get(modernName);
                } else {
                    // Below 13 a null legacy name, as on the post-13-only entries, leaves material
                    // null.
                    if (legacyName != null)
                        material = MaterialUtil.materials.get(legacyName);
                }
            }
        } catch (Throwable e) {
            // Any Throwable from the version checks or lookups is logged with the constant name
            // instead of propagating. This way one failing constant does not abort initialization
            // of the whole enum.
            Logger.error("Failed to initialize MMaterial " + name());
            e.printStackTrace();
        } finally {
            // Runs on every path and is the only place this constructor assigns wrapper.
            if (material != null) {
                // Data 0 gets a MaterialWrapper. A nonzero value, such as 14 for RED_WOOL on a
                // legacy server, gets a LegacyBaseWrapper, and the byte cast is exact for the 0–15
                // values used here.
                if (legacyData == 0)
                    this.wrapper = new MaterialWrapper(material);
                else
                    this.wrapper = new LegacyBaseWrapper(material, (byte) legacyData);

            } else {
                this.wrapper = null;
            }
        }
    }

    /**
     * Spawn-egg constructor, with no version gate and no data value. Below 13 the entity type is
     * stored on an ItemStack instead.
     */
    @SuppressWarnings("deprecation")
    MaterialMapping(String legacyName, EntityType entityType, String newName, ItemKind kind) {
        this.kind = kind;

        Material material = null;
        ItemStack stack = null;

        try {
            // On 13+ the per-entity name is its own material, so no stack is built and a
            // MaterialWrapper results.
            if (ServerVersion.getCurrentHandler().getMinorVersion() >= 13) {
                if (newName != null)
                    material = MaterialUtil.materials.get(newName);
            } else {
                if (legacyName != null) {
                    // Below 13 the legacy material is looked up, and a stack of it is passed with
                    // the entity type to the object from ServerVersion.getNms(). The returned
                    // stack becomes the stored template.
                    material = MaterialUtil.materials.get(legacyName);

                    // spawn egg
                    stack = ServerVersion.getNms().setSpawnEggType(new ItemStack(material), entityType);
                }
            }
        } catch (Throwable e) {
            // If that call throws after material was found, stack stays null and the finally block
            // falls back to a MaterialWrapper without the entity type.
            Logger.error("Failed to initialize MMaterial " + name());
            e.printStackTrace();
        } finally {
            if (material != null) {
                // A stack, when present, is preferred over the bare material, so the entity type
                // carries through into toItemStack().
                if (stack != null)
                    this.wrapper = new ItemStackWrapper(stack);
                else
                    this.wrapper = new MaterialWrapper(material);
            } else {
                this.wrapper = null;
            }
        }
    }

    // calling this forces the enum to be initialized
    public static void initialize() {}

    /**
     * Null exactly when wrapper is null. For spawn-egg stacks it is the stack's type.
     */
    @Nullable
    public Material getMaterial() {
        return wrapper != null ? wrapper.getMaterial() : null;
    }

    /**
     * True when the constant resolved on this server. Classification and index methods return
     * constants regardless of this flag, so their results may be unsupported.
     */
    public boolean isSupported() {
        return getMaterial() != null;
    }

    /**
     * Returns null when no constant for the material matches.
     */
    @Nullable
    public static MaterialMapping findByMaterial(Material material, ItemKind minKind) {
        return findByMaterial(material, minKind, null);
    }

    /**
     * minKind is compared for equality, not as a minimum: a BLOCK_AND_ITEM entry matches any
     * request, and any other entry must have exactly minKind. Returns def when nothing matches; a
     * null material throws a NullPointerException at ordinal().
     */
    @Nullable
    public static MaterialMapping findByMaterial(Material material, ItemKind minKind, @Nullable MaterialMapping def) {
        // Scans in declaration order and returns the first hit. On 13+, for the "WHITE_BED"
        // material with ITEM, the scan skips WHITE_BED_BLOCK (BLOCK) and returns WHITE_BED_ITEM.
        for (MaterialMapping s : byMaterial[material.ordinal()]) {
            // BLOCK_AND_ITEM satisfies either request, so it returns at once even if an exact kind
            // match comes later.
            if (s.kind == ItemKind.BLOCK_AND_ITEM)
                return s;

            if (s.kind == minKind)
                return s;
        }

        return def;
    }

    /**
     * Maps a placed block to its constant. On servers at minor 12 or below it uses the block's
     * data value, because one material there covers several constants.
     */
    @Nullable
    public static MaterialMapping fromBlock(Block block) {
        // The <= 12 test is the complement of the >= 13 test in the constructors, so data is
        // compared only on servers where wrappers can carry legacy data.
        if (ServerVersion.getCurrentHandler().getMinorVersion() <= 12) {
            MaterialMapping[] mapping = MaterialMapping.byMaterial[block.getType().ordinal()];
            byte data = block.getData();

            // An empty slot means no supported constant uses this material.
            if (mapping.length == 0)
                return null;

            // ItemKind is ignored here, unlike in findByMaterial. A legacy WOOL block with data 14
            // returns RED_WOOL, and data 0 matches WHITE_WOOL because a MaterialWrapper reports 0.
            for (MaterialMapping s : mapping)
                if (s.wrapper.getLegacyData() == data)
                    return s;

            // When no data matches, the first entry is returned. A block with data 5, for example,
            // whose material has only a data-0 constant still maps to that constant.
            return mapping[0];
        } else {
            // On 13+ the data is not consulted: findByMaterial with BLOCK returns the first BLOCK
            // or BLOCK_AND_ITEM entry, or null.
            return findByMaterial(block.getType(), ItemKind.BLOCK);
        }
    }

    /**
     * The slot depends only on the constant, not on isSupported(). ELYTRA is grouped with the
     * chestplates, and every other constant returns null.
     */
    @Nullable
    public MaterialUtil.ArmorSlot getArmorSlot() {
        switch (this) {
            case LEATHER_HELMET: return MaterialUtil.ArmorSlot.HELMET;
            case IRON_HELMET: return MaterialUtil.ArmorSlot.HELMET;
            case GOLDEN_HELMET: return MaterialUtil.ArmorSlot.HELMET;
            case DIAMOND_HELMET: return MaterialUtil.ArmorSlot.HELMET;
            case NETHERITE_HELMET: return MaterialUtil.ArmorSlot.HELMET;
            case CHAINMAIL_HELMET: return MaterialUtil.ArmorSlot.HELMET;

            case LEATHER_CHESTPLATE: return MaterialUtil.ArmorSlot.CHESTPLATE;
            case IRON_CHESTPLATE: return MaterialUtil.ArmorSlot.CHESTPLATE;
            case GOLDEN_CHESTPLATE: return MaterialUtil.ArmorSlot.CHESTPLATE;
            case DIAMOND_CHESTPLATE: return MaterialUtil.ArmorSlot.CHESTPLATE;
            case NETHERITE_CHESTPLATE: return MaterialUtil.ArmorSlot.CHESTPLATE;
            case CHAINMAIL_CHESTPLATE: return MaterialUtil.ArmorSlot.CHESTPLATE;
            case ELYTRA: return MaterialUtil.ArmorSlot.CHESTPLATE;

            case LEATHER_LEGGINGS: return MaterialUtil.ArmorSlot.LEGGINGS;
            case IRON_LEGGINGS: return MaterialUtil.ArmorSlot.LEGGINGS;
            case GOLDEN_LEGGINGS: return MaterialUtil.ArmorSlot.LEGGINGS;
            case DIAMOND_LEGGINGS: return MaterialUtil.ArmorSlot.LEGGINGS;
            case NETHERITE_LEGGINGS: return MaterialUtil.ArmorSlot.LEGGINGS;
            case CHAINMAIL_LEGGINGS: return MaterialUtil.ArmorSlot.LEGGINGS;

            case LEATHER_BOOTS: return MaterialUtil.ArmorSlot.BOOTS;
            case IRON_BOOTS: return MaterialUtil.ArmorSlot.BOOTS;
            case GOLDEN_BOOTS: return MaterialUtil.ArmorSlot.BOOTS;
            case DIAMOND_BOOTS: return MaterialUtil.ArmorSlot.BOOTS;
            case NETHERITE_BOOTS: return MaterialUtil.ArmorSlot.BOOTS;
            case CHAINMAIL_BOOTS: return MaterialUtil.ArmorSlot.BOOTS;
        }

        return null;
    }

    /**
     * True for the 25 constants listed in getArmorSlot: six per slot plus ELYTRA.
     */
    public boolean isArmor() {
        return getArmorSlot() != null;
    }

    /**
     * Matches the six swords from wooden to netherite, whether or not they are supported.
     */
    public boolean isSword() {
        switch (this) {
            case DIAMOND_SWORD:
            case WOODEN_SWORD:
            case GOLDEN_SWORD:
            case NETHERITE_SWORD:
            case IRON_SWORD:
            case STONE_SWORD:
                return true;
        }

        return false;
    }

    /**
     * Matches the six axes from wooden to netherite.
     */
    public boolean isAxe() {
        switch (this) {
            case DIAMOND_AXE:
            case WOODEN_AXE:
            case NETHERITE_AXE:
            case GOLDEN_AXE:
            case STONE_AXE:
            case IRON_AXE:
                return true;
        }

        return false;
    }

    /**
     * Matches the six pickaxes from wooden to netherite.
     */
    public boolean isPickaxe() {
        switch (this) {
            case DIAMOND_PICKAXE:
            case WOODEN_PICKAXE:
            case NETHERITE_PICKAXE:
            case GOLDEN_PICKAXE:
            case STONE_PICKAXE:
            case IRON_PICKAXE:
                return true;
        }

        return false;
    }

    // items a player consumes on use
    public boolean isSpecial() {
        // Limited to these four constants; SPLASH_POTION, LINGERING_POTION, ENCHANTED_GOLDEN_APPLE
        // and COOKED_PORKCHOP return false.
        switch (this) {
            case POTION:
            case MILK_BUCKET:
            case APPLE:
            case GOLDEN_APPLE: return true;
        }

        return false;
    }

    /**
     * The index is the legacy INK_SACK data value, so dyeByIndex(n) returns the dye with legacy
     * data n, and values outside 0–15 return null. This index is not the wool color index: red is
     * 1 here but 14 in woolByIndex.
     */
    @Nullable
    public static MaterialMapping dyeByIndex(int index) {
        switch (index) {
            case 0: return MaterialMapping.INK_SAC;
            case 1: return MaterialMapping.RED_DYE;
            case 2: return MaterialMapping.GREEN_DYE;
            case 3: return MaterialMapping.BROWN_DYE;
            case 4: return MaterialMapping.BLUE_DYE;
            case 5: return MaterialMapping.PURPLE_DYE;
            case 6: return MaterialMapping.CYAN_DYE;
            case 7: return MaterialMapping.LIGHT_GRAY_DYE;
            case 8: return MaterialMapping.GRAY_DYE;
            case 9: return MaterialMapping.PINK_DYE;
            case 10: return MaterialMapping.LIME_DYE;
            case 11: return MaterialMapping.YELLOW_DYE;
            case 12: return MaterialMapping.LIGHT_BLUE_DYE;
            case 13: return MaterialMapping.MAGENTA_DYE;
            case 14: return MaterialMapping.ORANGE_DYE;
            case 15: return MaterialMapping.BONE_MEAL;
        }

        return null;
    }

    /**
     * The index is the legacy pane data and follows the wool color order, so 14 gives
     * RED_STAINED_GLASS_PANE. Values outside 0–15 return null.
     */
    @Nullable
    public static MaterialMapping stainedGlassPaneByIndex(int index) {
        switch (index) {
            case 0: return MaterialMapping.WHITE_STAINED_GLASS_PANE;
            case 1: return MaterialMapping.ORANGE_STAINED_GLASS_PANE;
            case 2: return MaterialMapping.MAGENTA_STAINED_GLASS_PANE;
            case 3: return MaterialMapping.LIGHT_BLUE_STAINED_GLASS_PANE;
            case 4: return MaterialMapping.YELLOW_STAINED_GLASS_PANE;
            case 5: return MaterialMapping.LIME_STAINED_GLASS_PANE;
            case 6: return MaterialMapping.PINK_STAINED_GLASS_PANE;
            case 7: return MaterialMapping.GRAY_STAINED_GLASS_PANE;
            case 8: return MaterialMapping.LIGHT_GRAY_STAINED_GLASS_PANE;
            case 9: return MaterialMapping.CYAN_STAINED_GLASS_PANE;
            case 10: return MaterialMapping.PURPLE_STAINED_GLASS_PANE;
            case 11: return MaterialMapping.BLUE_STAINED_GLASS_PANE;
            case 12: return MaterialMapping.BROWN_STAINED_GLASS_PANE;
            case 13: return MaterialMapping.GREEN_STAINED_GLASS_PANE;
            case 14: return MaterialMapping.RED_STAINED_GLASS_PANE;
            case 15: return MaterialMapping.BLACK_STAINED_GLASS_PANE;
        }

        return null;
    }

    /**
     * The index is the legacy STAINED_CLAY data, so 11 gives BLUE_TERRACOTTA. Values outside 0–15
     * return null.
     */
    @Nullable
    public static MaterialMapping terracottaByIndex(int index) {
        switch (index) {
            case 0: return MaterialMapping.WHITE_TERRACOTTA;
            case 1: return MaterialMapping.ORANGE_TERRACOTTA;
            case 2: return MaterialMapping.MAGENTA_TERRACOTTA;
            case 3: return MaterialMapping.LIGHT_BLUE_TERRACOTTA;
            case 4: return MaterialMapping.YELLOW_TERRACOTTA;
            case 5: return MaterialMapping.LIME_TERRACOTTA;
            case 6: return MaterialMapping.PINK_TERRACOTTA;
            case 7: return MaterialMapping.GRAY_TERRACOTTA;
            case 8: return MaterialMapping.LIGHT_GRAY_TERRACOTTA;
            case 9: return MaterialMapping.CYAN_TERRACOTTA;
            case 10: return MaterialMapping.PURPLE_TERRACOTTA;
            case 11: return MaterialMapping.BLUE_TERRACOTTA;
            case 12: return MaterialMapping.BROWN_TERRACOTTA;
            case 13: return MaterialMapping.GREEN_TERRACOTTA;
            case 14: return MaterialMapping.RED_TERRACOTTA;
            case 15: return MaterialMapping.BLACK_TERRACOTTA;
        }

        return null;
    }

    /**
     * Inverse of the legacy wool data: woolByIndex(11) returns BLUE_WOOL, whose legacy data is 11.
     * Values outside 0–15 return null.
     */
    @Nullable
    public static MaterialMapping woolByIndex(int index) {
        switch (index) {
            case 0: return MaterialMapping.WHITE_WOOL;
            case 1: return MaterialMapping.ORANGE_WOOL;
            case 2: return MaterialMapping.MAGENTA_WOOL;
            case 3: return MaterialMapping.LIGHT_BLUE_WOOL;
            case 4: return MaterialMapping.YELLOW_WOOL;
            case 5: return MaterialMapping.LIME_WOOL;
            case 6: return MaterialMapping.PINK_WOOL;
            case 7: return MaterialMapping.GRAY_WOOL;
            case 8: return MaterialMapping.LIGHT_GRAY_WOOL;
            case 9: return MaterialMapping.CYAN_WOOL;
            case 10: return MaterialMapping.PURPLE_WOOL;
            case 11: return MaterialMapping.BLUE_WOOL;
            case 12: return MaterialMapping.BROWN_WOOL;
            case 13: return MaterialMapping.GREEN_WOOL;
            case 14: return MaterialMapping.RED_WOOL;
            case 15: return MaterialMapping.BLACK_WOOL;
        }

        return null;
    }

    /**
     * Matches enum constant names only, not the legacy or modern material names. Underscores,
     * hyphens and spaces are removed from the input and case is ignored. "light blue wool",
     * "Light-Blue_Wool" and "LIGHTBLUEWOOL" all return LIGHT_BLUE_WOOL, while "WORKBENCH" returns
     * null.
     */
    @Nullable
    public static MaterialMapping fromName(String identifier) {
        // A null identifier throws a NullPointerException at the first replace().
        identifier = identifier.replace("_", "").replace("-", "").replace(" ", "");

        // Linear scan in declaration order, so the first constant whose underscore-free name
        // matches is returned.
        for (MaterialMapping s : VALUES)
            if (s.name().replace("_", "").equalsIgnoreCase(identifier))
                return s;

        return null;
    }

    /**
     * Holds a prepared ItemStack, used for legacy spawn eggs whose entity type lives on the stack
     * rather than in the material or data.
     */
    @RequiredArgsConstructor
    static class ItemStackWrapper implements Wrapper {

        final ItemStack stack;

        @Override
        @Nullable
        public ItemStack toItemStack() {
            // Clones so a caller can change its copy without altering the template that later
            // calls copy.
            return this.stack.clone();
        }

        @Override
        public Material getMaterial() {
            return this.stack.getType();
        }

        @Override
        public byte getLegacyData() {
            // Durability narrowed to a byte, so fromBlock can compare it with block data the same
            // way as the other wrappers' data values.
            return (byte) this.stack.getDurability();
        }
    }

    @Data
    @RequiredArgsConstructor
    static class LegacyBaseWrapper implements Wrapper {

        final Material material;
        final byte legacyData;

        @Override
        @Nullable
        public ItemStack toItemStack() {
            // Amount 1 with the data as durability, so data 14 gives a one-item stack with
            // durability 14.
            return new ItemStack(this.material, 1, (short) this.legacyData);
        }

        @Override
        public String toString() {
            // Replaces the Lombok-generated toString with a fixed MMaterial prefix.
            return "MMaterial.LegacyBaseWrapper(material=" + getMaterial() + ", legacyData=" + getLegacyData() + ")";
        }
    }

    /**
     * A material with no data, used for data-0 constants and for every constant built by the main
     * constructor on 13+ servers.
     */
    @Data
    @RequiredArgsConstructor
    static class MaterialWrapper implements Wrapper {

        private final Material material;

        @Override
        @Nullable
        public ItemStack toItemStack() {
            return new ItemStack(this.material);
        }

        @Override
        public byte getLegacyData() {
            // Fixed at 0, which lets fromBlock match data-0 blocks, such as white wool, to
            // constants built without legacy data.
            return 0;
        }

        @Override
        public String toString() {
            return "MMaterial.MaterialWrapper(material=" + getMaterial() + ")";
        }
    }

    /**
     * Common view of a resolved constant: the material for lookups, the data value for fromBlock,
     * and a new ItemStack for callers.
     */
    interface Wrapper {

        /**
         * Declared nullable, though each of the three nested implementations returns a stack.
         */
        @Nullable
        ItemStack toItemStack();

        Material getMaterial();
        byte getLegacyData();
    }
}
