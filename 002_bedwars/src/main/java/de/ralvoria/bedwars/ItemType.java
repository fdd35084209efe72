package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Arrays;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

public enum ItemType {
	// ------------------------------
	// ------------------------------- Blocks & Items
	// ------------------------------
	
	LEGACY_MONSTER_EGG("MONSTER_EGG", ItemCategory.ITEM),
	/**
	 * Legacy-only entries take no data value or flattened name and are resolved only up to 1.12.
	 */
	LEGACY_MONSTER_EGGS("MONSTER_EGGS", ItemCategory.BLOCK_AND_ITEM),
	AIR("AIR", 0, "AIR", ItemCategory.BLOCK_AND_ITEM),
	DIAMOND_BLOCK("DIAMOND_BLOCK", 0, "DIAMOND_BLOCK", ItemCategory.BLOCK_AND_ITEM),
	EMERALD_BLOCK("EMERALD_BLOCK", 0, "EMERALD_BLOCK", ItemCategory.BLOCK_AND_ITEM),
	REDSTONE_BLOCK("REDSTONE_BLOCK", 0, "REDSTONE_BLOCK", ItemCategory.BLOCK_AND_ITEM),
	OAK_PRESSURE_PLATE("WOOD_PLATE", 0, "OAK_PRESSURE_PLATE", ItemCategory.BLOCK_AND_ITEM),
	OAK_PLANKS("WOOD", 0, "OAK_PLANKS", ItemCategory.BLOCK_AND_ITEM),
	STONE_PRESSURE_PLATE("STONE_PLATE", 0, "STONE_PRESSURE_PLATE", ItemCategory.BLOCK_AND_ITEM),
	LEVER("LEVER", 0, "LEVER", ItemCategory.BLOCK_AND_ITEM),
	HOPPER("HOPPER", 0, "HOPPER", ItemCategory.BLOCK_AND_ITEM),
	SANDSTONE("SANDSTONE", 0, "SANDSTONE", ItemCategory.BLOCK_AND_ITEM),
	TNT("TNT", 0, "TNT", ItemCategory.BLOCK_AND_ITEM),
	END_STONE("ENDER_STONE", 0, "END_STONE", ItemCategory.BLOCK_AND_ITEM),
	CHEST("CHEST", 0, "CHEST", ItemCategory.BLOCK_AND_ITEM),
	ENDER_CHEST("ENDER_CHEST", 0, "ENDER_CHEST", ItemCategory.BLOCK_AND_ITEM),
	LADDER("LADDER", 0, "LADDER", ItemCategory.BLOCK_AND_ITEM),
	COBWEB("WEB", 0, "COBWEB", ItemCategory.BLOCK_AND_ITEM),
	CAKE_BLOCK("CAKE_BLOCK", 0, "CAKE", ItemCategory.BLOCK),
	REDSTONE("REDSTONE", 0, "REDSTONE", ItemCategory.BLOCK_AND_ITEM),
	FURNACE("FURNACE", 0, "FURNACE", ItemCategory.BLOCK_AND_ITEM),
	POPPY("RED_ROSE", 0, "POPPY", ItemCategory.BLOCK_AND_ITEM),
	TRIPWIRE_HOOK("TRIPWIRE_HOOK", 0, "TRIPWIRE_HOOK", ItemCategory.BLOCK_AND_ITEM),
	BARRIER("BARRIER", 0, "BARRIER", ItemCategory.BLOCK_AND_ITEM),
	CRAFTING_TABLE("WORKBENCH", 0, "CRAFTING_TABLE", ItemCategory.BLOCK_AND_ITEM),
	DROPPER("DROPPER", 0, "DROPPER", ItemCategory.BLOCK_AND_ITEM),
	DISPENSER("DISPENSER", 0, "DISPENSER", ItemCategory.BLOCK_AND_ITEM),
	GRASS_BLOCK("GRASS", 0, "GRASS_BLOCK", ItemCategory.BLOCK_AND_ITEM),
	NETHER_PORTAL("PORTAL", 0, "NETHER_PORTAL", ItemCategory.BLOCK_AND_ITEM),
	BEACON("BEACON", 0, "BEACON", ItemCategory.BLOCK_AND_ITEM),
	ANVIL("ANVIL", 0, "ANVIL", ItemCategory.BLOCK_AND_ITEM),
	ENCHANTING_TABLE("ENCHANTMENT_TABLE", 0, "ENCHANTING_TABLE", ItemCategory.BLOCK_AND_ITEM),
	CLAY("CLAY", 0, "CLAY", ItemCategory.BLOCK_AND_ITEM),
	FARMLAND("SOIL", 0, "FARMLAND", ItemCategory.BLOCK_AND_ITEM),
	/**
	 * On 1.13+ both water entries resolve to the same WATER material, and the first one declared
	 * wins in fromMaterial.
	 */
	FLOWING_WATER("WATER", 0, "WATER", ItemCategory.BLOCK), // FLOWING_WATER and STATIONARY_WATER are both categorized BLOCK only
	STATIONARY_WATER("STATIONARY_WATER", 0, "WATER", ItemCategory.BLOCK),
	SPAWNER("MOB_SPAWNER", 0, "SPAWNER", ItemCategory.BLOCK_AND_ITEM),
	BREWING_STAND("BREWING_STAND", 0, "BREWING_STAND", ItemCategory.BLOCK_AND_ITEM),
	CARTOGRAPHY_TABLE(null, 0, "CARTOGRAPHY_TABLE", ItemCategory.BLOCK_AND_ITEM, ItemTags.R1_14),
	STONECUTTER(null, 0, "STONECUTTER", ItemCategory.BLOCK_AND_ITEM, ItemTags.R1_14),
	BLAST_FURNACE(null, 0, "BLAST_FURNACE", ItemCategory.BLOCK_AND_ITEM, ItemTags.R1_14),
	SMOKER(null, 0, "SMOKER", ItemCategory.BLOCK_AND_ITEM, ItemTags.R1_14),
	SMITHING_TABLE(null, 0, "SMITHING_TABLE", ItemCategory.BLOCK_AND_ITEM, ItemTags.R1_14),
	FLETCHING_TABLE(null, 0, "FLETCHING_TABLE", ItemCategory.BLOCK_AND_ITEM, ItemTags.R1_14),
	
	WHITE_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 0, "WHITE_STAINED_GLASS_PANE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS_PANE, DyeColor.WHITE)),
	ORANGE_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 1, "ORANGE_STAINED_GLASS_PANE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS_PANE, DyeColor.ORANGE)),
	MAGENTA_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 2, "MAGENTA_STAINED_GLASS_PANE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS_PANE, DyeColor.MAGENTA)),
	LIGHT_BLUE_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 3, "LIGHT_BLUE_STAINED_GLASS_PANE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS_PANE, DyeColor.LIGHT_BLUE)),
	YELLOW_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 4, "YELLOW_STAINED_GLASS_PANE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS_PANE, DyeColor.YELLOW)),
	LIME_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 5, "LIME_STAINED_GLASS_PANE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS_PANE, DyeColor.LIME)),
	PINK_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 6, "PINK_STAINED_GLASS_PANE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS_PANE, DyeColor.PINK)),
	GRAY_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 7, "GRAY_STAINED_GLASS_PANE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS_PANE, DyeColor.GRAY)),
	LIGHT_GRAY_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 8, "LIGHT_GRAY_STAINED_GLASS_PANE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS_PANE, ParseUtil.LIGHT_GRAY)),
	CYAN_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 9, "CYAN_STAINED_GLASS_PANE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS_PANE, DyeColor.CYAN)),
	PURPLE_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 10, "PURPLE_STAINED_GLASS_PANE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS_PANE, DyeColor.PURPLE)),
	BLUE_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 11, "BLUE_STAINED_GLASS_PANE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS_PANE, DyeColor.BLUE)),
	BROWN_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 12, "BROWN_STAINED_GLASS_PANE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS_PANE, DyeColor.BROWN)),
	GREEN_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 13, "GREEN_STAINED_GLASS_PANE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS_PANE, DyeColor.GREEN)),
	RED_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 14, "RED_STAINED_GLASS_PANE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS_PANE, DyeColor.RED)),
	BLACK_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 15, "BLACK_STAINED_GLASS_PANE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS_PANE, DyeColor.BLACK)),
	
	WHITE_STAINED_GLASS("STAINED_GLASS", 0, "WHITE_STAINED_GLASS", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS, DyeColor.WHITE)),
	ORANGE_STAINED_GLASS("STAINED_GLASS", 1, "ORANGE_STAINED_GLASS", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS, DyeColor.ORANGE)),
	MAGENTA_STAINED_GLASS("STAINED_GLASS", 2, "MAGENTA_STAINED_GLASS", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS, DyeColor.MAGENTA)),
	LIGHT_BLUE_STAINED_GLASS("STAINED_GLASS", 3, "LIGHT_BLUE_STAINED_GLASS", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS, DyeColor.LIGHT_BLUE)),
	YELLOW_STAINED_GLASS("STAINED_GLASS", 4, "YELLOW_STAINED_GLASS", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS, DyeColor.YELLOW)),
	LIME_STAINED_GLASS("STAINED_GLASS", 5, "LIME_STAINED_GLASS", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS, DyeColor.LIME)),
	PINK_STAINED_GLASS("STAINED_GLASS", 6, "PINK_STAINED_GLASS", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS, DyeColor.PINK)),
	GRAY_STAINED_GLASS("STAINED_GLASS", 7, "GRAY_STAINED_GLASS", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS, DyeColor.GRAY)),
	LIGHT_GRAY_STAINED_GLASS("STAINED_GLASS", 8, "LIGHT_GRAY_STAINED_GLASS", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS, ParseUtil.LIGHT_GRAY)),
	CYAN_STAINED_GLASS("STAINED_GLASS", 9, "CYAN_STAINED_GLASS", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS, DyeColor.CYAN)),
	PURPLE_STAINED_GLASS("STAINED_GLASS", 10, "PURPLE_STAINED_GLASS", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS, DyeColor.PURPLE)),
	BLUE_STAINED_GLASS("STAINED_GLASS", 11, "BLUE_STAINED_GLASS", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS, DyeColor.BLUE)),
	BROWN_STAINED_GLASS("STAINED_GLASS", 12, "BROWN_STAINED_GLASS", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS, DyeColor.BROWN)),
	GREEN_STAINED_GLASS("STAINED_GLASS", 13, "GREEN_STAINED_GLASS", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS, DyeColor.GREEN)),
	RED_STAINED_GLASS("STAINED_GLASS", 14, "RED_STAINED_GLASS", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS, DyeColor.RED)),
	BLACK_STAINED_GLASS("STAINED_GLASS", 15, "BLACK_STAINED_GLASS", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.STAINED_GLASS, DyeColor.BLACK)),
	
	WHITE_WOOL("WOOL", 0, "WHITE_WOOL", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WOOL, DyeColor.WHITE)),
	ORANGE_WOOL("WOOL", 1, "ORANGE_WOOL", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WOOL, DyeColor.ORANGE)),
	MAGENTA_WOOL("WOOL", 2, "MAGENTA_WOOL", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WOOL, DyeColor.MAGENTA)),
	LIGHT_BLUE_WOOL("WOOL", 3, "LIGHT_BLUE_WOOL", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WOOL, DyeColor.LIGHT_BLUE)),
	YELLOW_WOOL("WOOL", 4, "YELLOW_WOOL", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WOOL, DyeColor.YELLOW)),
	LIME_WOOL("WOOL", 5, "LIME_WOOL", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WOOL, DyeColor.LIME)),
	PINK_WOOL("WOOL", 6, "PINK_WOOL", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WOOL, DyeColor.PINK)),
	GRAY_WOOL("WOOL", 7, "GRAY_WOOL", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WOOL, DyeColor.GRAY)),
	LIGHT_GRAY_WOOL("WOOL", 8, "LIGHT_GRAY_WOOL", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WOOL, ParseUtil.LIGHT_GRAY)),
	CYAN_WOOL("WOOL", 9, "CYAN_WOOL", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WOOL, DyeColor.CYAN)),
	PURPLE_WOOL("WOOL", 10, "PURPLE_WOOL", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WOOL, DyeColor.PURPLE)),
	BLUE_WOOL("WOOL", 11, "BLUE_WOOL", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WOOL, DyeColor.BLUE)),
	BROWN_WOOL("WOOL", 12, "BROWN_WOOL", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WOOL, DyeColor.BROWN)),
	GREEN_WOOL("WOOL", 13, "GREEN_WOOL", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WOOL, DyeColor.GREEN)),
	RED_WOOL("WOOL", 14, "RED_WOOL", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WOOL, DyeColor.RED)),
	BLACK_WOOL("WOOL", 15, "BLACK_WOOL", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WOOL, DyeColor.BLACK)),

	WHITE_CARPET("CARPET", 0, "WHITE_CARPET", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CARPET, DyeColor.WHITE)),
	ORANGE_CARPET("CARPET", 1, "ORANGE_CARPET", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CARPET, DyeColor.ORANGE)),
	MAGENTA_CARPET("CARPET", 2, "MAGENTA_CARPET", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CARPET, DyeColor.MAGENTA)),
	LIGHT_BLUE_CARPET("CARPET", 3, "LIGHT_BLUE_CARPET", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CARPET, DyeColor.LIGHT_BLUE)),
	YELLOW_CARPET("CARPET", 4, "YELLOW_CARPET", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CARPET, DyeColor.YELLOW)),
	LIME_CARPET("CARPET", 5, "LIME_CARPET", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CARPET, DyeColor.LIME)),
	PINK_CARPET("CARPET", 6, "PINK_CARPET", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CARPET, DyeColor.PINK)),
	GRAY_CARPET("CARPET", 7, "GRAY_CARPET", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CARPET, DyeColor.GRAY)),
	LIGHT_GRAY_CARPET("CARPET", 8, "LIGHT_GRAY_CARPET", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CARPET, ParseUtil.LIGHT_GRAY)),
	CYAN_CARPET("CARPET", 9, "CYAN_CARPET", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CARPET, DyeColor.CYAN)),
	PURPLE_CARPET("CARPET", 10, "PURPLE_CARPET", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CARPET, DyeColor.PURPLE)),
	BLUE_CARPET("CARPET", 11, "BLUE_CARPET", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CARPET, DyeColor.BLUE)),
	BROWN_CARPET("CARPET", 12, "BROWN_CARPET", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CARPET, DyeColor.BROWN)),
	GREEN_CARPET("CARPET", 13, "GREEN_CARPET", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CARPET, DyeColor.GREEN)),
	RED_CARPET("CARPET", 14, "RED_CARPET", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CARPET, DyeColor.RED)),
	BLACK_CARPET("CARPET", 15, "BLACK_CARPET", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CARPET, DyeColor.BLACK)),
	
	WHITE_BANNER("BANNER", 0, "WHITE_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.BANNER, DyeColor.WHITE)),
	ORANGE_BANNER("BANNER", 1, "ORANGE_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.BANNER, DyeColor.ORANGE)),
	MAGENTA_BANNER("BANNER", 2, "MAGENTA_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.BANNER, DyeColor.MAGENTA)),
	LIGHT_BLUE_BANNER("BANNER", 3, "LIGHT_BLUE_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.BANNER, DyeColor.LIGHT_BLUE)),
	YELLOW_BANNER("BANNER", 4, "YELLOW_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.BANNER, DyeColor.YELLOW)),
	LIME_BANNER("BANNER", 5, "LIME_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.BANNER, DyeColor.LIME)),
	PINK_BANNER("BANNER", 6, "PINK_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.BANNER, DyeColor.PINK)),
	GRAY_BANNER("BANNER", 7, "GRAY_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.BANNER, DyeColor.GRAY)),
	LIGHT_GRAY_BANNER("BANNER", 8, "LIGHT_GRAY_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.BANNER, ParseUtil.LIGHT_GRAY)),
	CYAN_BANNER("BANNER", 9, "CYAN_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.BANNER, DyeColor.CYAN)),
	PURPLE_BANNER("BANNER", 10, "PURPLE_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.BANNER, DyeColor.PURPLE)),
	BLUE_BANNER("BANNER", 11, "BLUE_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.BANNER, DyeColor.BLUE)),
	BROWN_BANNER("BANNER", 12, "BROWN_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.BANNER, DyeColor.BROWN)),
	GREEN_BANNER("BANNER", 13, "GREEN_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.BANNER, DyeColor.GREEN)),
	RED_BANNER("BANNER", 14, "RED_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.BANNER, DyeColor.RED)),
	BLACK_BANNER("BANNER", 15, "BLACK_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.BANNER, DyeColor.BLACK)),
	
	WHITE_WALL_BANNER("WALL_BANNER", 0, "WHITE_WALL_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WALL_BANNER, DyeColor.WHITE)),
	ORANGE_WALL_BANNER("WALL_BANNER", 1, "ORANGE_WALL_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WALL_BANNER, DyeColor.ORANGE)),
	MAGENTA_WALL_BANNER("WALL_BANNER", 2, "MAGENTA_WALL_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WALL_BANNER, DyeColor.MAGENTA)),
	LIGHT_BLUE_WALL_BANNER("WALL_BANNER", 3, "LIGHT_BLUE_WALL_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WALL_BANNER, DyeColor.LIGHT_BLUE)),
	YELLOW_WALL_BANNER("WALL_BANNER", 4, "YELLOW_WALL_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WALL_BANNER, DyeColor.YELLOW)),
	LIME_WALL_BANNER("WALL_BANNER", 5, "LIME_WALL_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WALL_BANNER, DyeColor.LIME)),
	PINK_WALL_BANNER("WALL_BANNER", 6, "PINK_WALL_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WALL_BANNER, DyeColor.PINK)),
	GRAY_WALL_BANNER("WALL_BANNER", 7, "GRAY_WALL_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WALL_BANNER, DyeColor.GRAY)),
	LIGHT_GRAY_WALL_BANNER("WALL_BANNER", 8, "LIGHT_GRAY_WALL_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WALL_BANNER, ParseUtil.LIGHT_GRAY)),
	CYAN_WALL_BANNER("WALL_BANNER", 9, "CYAN_WALL_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WALL_BANNER, DyeColor.CYAN)),
	PURPLE_WALL_BANNER("WALL_BANNER", 10, "PURPLE_WALL_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WALL_BANNER, DyeColor.PURPLE)),
	BLUE_WALL_BANNER("WALL_BANNER", 11, "BLUE_WALL_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WALL_BANNER, DyeColor.BLUE)),
	BROWN_WALL_BANNER("WALL_BANNER", 12, "BROWN_WALL_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WALL_BANNER, DyeColor.BROWN)),
	GREEN_WALL_BANNER("WALL_BANNER", 13, "GREEN_WALL_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WALL_BANNER, DyeColor.GREEN)),
	RED_WALL_BANNER("WALL_BANNER", 14, "RED_WALL_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WALL_BANNER, DyeColor.RED)),
	BLACK_WALL_BANNER("WALL_BANNER", 15, "BLACK_WALL_BANNER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.WALL_BANNER, DyeColor.BLACK)),
	
	WHITE_BED_BLOCK("BED_BLOCK", 0, "WHITE_BED", ItemCategory.BLOCK, new MaterialVariant(MaterialFamily.BED_BLOCK, DyeColor.WHITE)),
	ORANGE_BED_BLOCK("BED_BLOCK", 1, "ORANGE_BED", ItemCategory.BLOCK, new MaterialVariant(MaterialFamily.BED_BLOCK, DyeColor.ORANGE)),
	MAGENTA_BED_BLOCK("BED_BLOCK", 2, "MAGENTA_BED", ItemCategory.BLOCK, new MaterialVariant(MaterialFamily.BED_BLOCK, DyeColor.MAGENTA)),
	LIGHT_BLUE_BED_BLOCK("BED_BLOCK", 3, "LIGHT_BLUE_BED", ItemCategory.BLOCK, new MaterialVariant(MaterialFamily.BED_BLOCK, DyeColor.LIGHT_BLUE)),
	YELLOW_BED_BLOCK("BED_BLOCK", 4, "YELLOW_BED", ItemCategory.BLOCK, new MaterialVariant(MaterialFamily.BED_BLOCK, DyeColor.YELLOW)),
	LIME_BED_BLOCK("BED_BLOCK", 5, "LIME_BED", ItemCategory.BLOCK, new MaterialVariant(MaterialFamily.BED_BLOCK, DyeColor.LIME)),
	PINK_BED_BLOCK("BED_BLOCK", 6, "PINK_BED", ItemCategory.BLOCK, new MaterialVariant(MaterialFamily.BED_BLOCK, DyeColor.PINK)),
	GRAY_BED_BLOCK("BED_BLOCK", 7, "GRAY_BED", ItemCategory.BLOCK, new MaterialVariant(MaterialFamily.BED_BLOCK, DyeColor.GRAY)),
	LIGHT_GRAY_BED_BLOCK("BED_BLOCK", 8, "LIGHT_GRAY_BED", ItemCategory.BLOCK, new MaterialVariant(MaterialFamily.BED_BLOCK, ParseUtil.LIGHT_GRAY)),
	CYAN_BED_BLOCK("BED_BLOCK", 9, "CYAN_BED", ItemCategory.BLOCK, new MaterialVariant(MaterialFamily.BED_BLOCK, DyeColor.CYAN)),
	PURPLE_BED_BLOCK("BED_BLOCK", 10, "PURPLE_BED", ItemCategory.BLOCK, new MaterialVariant(MaterialFamily.BED_BLOCK, DyeColor.PURPLE)),
	BLUE_BED_BLOCK("BED_BLOCK", 11, "BLUE_BED", ItemCategory.BLOCK, new MaterialVariant(MaterialFamily.BED_BLOCK, DyeColor.BLUE)),
	BROWN_BED_BLOCK("BED_BLOCK", 12, "BROWN_BED", ItemCategory.BLOCK, new MaterialVariant(MaterialFamily.BED_BLOCK, DyeColor.BROWN)),
	GREEN_BED_BLOCK("BED_BLOCK", 13, "GREEN_BED", ItemCategory.BLOCK, new MaterialVariant(MaterialFamily.BED_BLOCK, DyeColor.GREEN)),
	RED_BED_BLOCK("BED_BLOCK", 14, "RED_BED", ItemCategory.BLOCK, new MaterialVariant(MaterialFamily.BED_BLOCK, DyeColor.RED)),
	BLACK_BED_BLOCK("BED_BLOCK", 15, "BLACK_BED", ItemCategory.BLOCK, new MaterialVariant(MaterialFamily.BED_BLOCK, DyeColor.BLACK)),
	
	WHITE_CONCRETE("CONCRETE", 0, "WHITE_CONCRETE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE, DyeColor.WHITE), ItemTags.R1_12),
	ORANGE_CONCRETE("CONCRETE", 1, "ORANGE_CONCRETE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE, DyeColor.ORANGE), ItemTags.R1_12),
	MAGENTA_CONCRETE("CONCRETE", 2, "MAGENTA_CONCRETE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE, DyeColor.MAGENTA), ItemTags.R1_12),
	LIGHT_BLUE_CONCRETE("CONCRETE", 3, "LIGHT_BLUE_CONCRETE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE, DyeColor.LIGHT_BLUE), ItemTags.R1_12),
	YELLOW_CONCRETE("CONCRETE", 4, "YELLOW_CONCRETE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE, DyeColor.YELLOW), ItemTags.R1_12),
	LIME_CONCRETE("CONCRETE", 5, "LIME_CONCRETE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE, DyeColor.LIME), ItemTags.R1_12),
	PINK_CONCRETE("CONCRETE", 6, "PINK_CONCRETE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE, DyeColor.PINK), ItemTags.R1_12),
	GRAY_CONCRETE("CONCRETE", 7, "GRAY_CONCRETE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE, DyeColor.GRAY), ItemTags.R1_12),
	LIGHT_GRAY_CONCRETE("CONCRETE", 8, "LIGHT_GRAY_CONCRETE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE, ParseUtil.LIGHT_GRAY), ItemTags.R1_12),
	CYAN_CONCRETE("CONCRETE", 9, "CYAN_CONCRETE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE, DyeColor.CYAN), ItemTags.R1_12),
	PURPLE_CONCRETE("CONCRETE", 10, "PURPLE_CONCRETE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE, DyeColor.PURPLE), ItemTags.R1_12),
	BLUE_CONCRETE("CONCRETE", 11, "BLUE_CONCRETE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE, DyeColor.BLUE), ItemTags.R1_12),
	BROWN_CONCRETE("CONCRETE", 12, "BROWN_CONCRETE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE, DyeColor.BROWN), ItemTags.R1_12),
	GREEN_CONCRETE("CONCRETE", 13, "GREEN_CONCRETE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE, DyeColor.GREEN), ItemTags.R1_12),
	RED_CONCRETE("CONCRETE", 14, "RED_CONCRETE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE, DyeColor.RED), ItemTags.R1_12),
	BLACK_CONCRETE("CONCRETE", 15, "BLACK_CONCRETE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE, DyeColor.BLACK), ItemTags.R1_12),
	
	WHITE_CONCRETE_POWDER("CONCRETE_POWDER", 0, "WHITE_CONCRETE_POWDER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE_POWDER, DyeColor.WHITE), ItemTags.R1_12),
	ORANGE_CONCRETE_POWDER("CONCRETE_POWDER", 1, "ORANGE_CONCRETE_POWDER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE_POWDER, DyeColor.ORANGE), ItemTags.R1_12),
	MAGENTA_CONCRETE_POWDER("CONCRETE_POWDER", 2, "MAGENTA_CONCRETE_POWDER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE_POWDER, DyeColor.MAGENTA), ItemTags.R1_12),
	LIGHT_BLUE_CONCRETE_POWDER("CONCRETE_POWDER", 3, "LIGHT_BLUE_CONCRETE_POWDER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE_POWDER, DyeColor.LIGHT_BLUE), ItemTags.R1_12),
	YELLOW_CONCRETE_POWDER("CONCRETE_POWDER", 4, "YELLOW_CONCRETE_POWDER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE_POWDER, DyeColor.YELLOW), ItemTags.R1_12),
	LIME_CONCRETE_POWDER("CONCRETE_POWDER", 5, "LIME_CONCRETE_POWDER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE_POWDER, DyeColor.LIME), ItemTags.R1_12),
	PINK_CONCRETE_POWDER("CONCRETE_POWDER", 6, "PINK_CONCRETE_POWDER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE_POWDER, DyeColor.PINK), ItemTags.R1_12),
	GRAY_CONCRETE_POWDER("CONCRETE_POWDER", 7, "GRAY_CONCRETE_POWDER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE_POWDER, DyeColor.GRAY), ItemTags.R1_12),
	LIGHT_GRAY_CONCRETE_POWDER("CONCRETE_POWDER", 8, "LIGHT_GRAY_CONCRETE_POWDER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE_POWDER, ParseUtil.LIGHT_GRAY), ItemTags.R1_12),
	CYAN_CONCRETE_POWDER("CONCRETE_POWDER", 9, "CYAN_CONCRETE_POWDER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE_POWDER, DyeColor.CYAN), ItemTags.R1_12),
	PURPLE_CONCRETE_POWDER("CONCRETE_POWDER", 10, "PURPLE_CONCRETE_POWDER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE_POWDER, DyeColor.PURPLE), ItemTags.R1_12),
	BLUE_CONCRETE_POWDER("CONCRETE_POWDER", 11, "BLUE_CONCRETE_POWDER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE_POWDER, DyeColor.BLUE), ItemTags.R1_12),
	BROWN_CONCRETE_POWDER("CONCRETE_POWDER", 12, "BROWN_CONCRETE_POWDER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE_POWDER, DyeColor.BROWN), ItemTags.R1_12),
	GREEN_CONCRETE_POWDER("CONCRETE_POWDER", 13, "GREEN_CONCRETE_POWDER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE_POWDER, DyeColor.GREEN), ItemTags.R1_12),
	RED_CONCRETE_POWDER("CONCRETE_POWDER", 14, "RED_CONCRETE_POWDER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE_POWDER, DyeColor.RED), ItemTags.R1_12),
	BLACK_CONCRETE_POWDER("CONCRETE_POWDER", 15, "BLACK_CONCRETE_POWDER", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CONCRETE_POWDER, DyeColor.BLACK), ItemTags.R1_12),
	
	WHITE_GLAZED_TERRACOTTA("WHITE_GLAZED_TERRACOTTA", 0, "WHITE_GLAZED_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.GLAZED_TERRACOTTA, DyeColor.WHITE), ItemTags.R1_12),
	ORANGE_GLAZED_TERRACOTTA("ORANGE_GLAZED_TERRACOTTA", 0, "ORANGE_GLAZED_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.GLAZED_TERRACOTTA, DyeColor.ORANGE), ItemTags.R1_12),
	MAGENTA_GLAZED_TERRACOTTA("MAGENTA_GLAZED_TERRACOTTA", 0, "MAGENTA_GLAZED_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.GLAZED_TERRACOTTA, DyeColor.MAGENTA), ItemTags.R1_12),
	LIGHT_BLUE_GLAZED_TERRACOTTA("LIGHT_BLUE_GLAZED_TERRACOTTA", 0, "LIGHT_BLUE_GLAZED_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.GLAZED_TERRACOTTA, DyeColor.LIGHT_BLUE), ItemTags.R1_12),
	YELLOW_GLAZED_TERRACOTTA("YELLOW_GLAZED_TERRACOTTA", 0, "YELLOW_GLAZED_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.GLAZED_TERRACOTTA, DyeColor.YELLOW), ItemTags.R1_12),
	LIME_GLAZED_TERRACOTTA("LIME_GLAZED_TERRACOTTA", 0, "LIME_GLAZED_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.GLAZED_TERRACOTTA, DyeColor.LIME), ItemTags.R1_12),
	PINK_GLAZED_TERRACOTTA("PINK_GLAZED_TERRACOTTA", 0, "PINK_GLAZED_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.GLAZED_TERRACOTTA, DyeColor.PINK), ItemTags.R1_12),
	GRAY_GLAZED_TERRACOTTA("GRAY_GLAZED_TERRACOTTA", 0, "GRAY_GLAZED_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.GLAZED_TERRACOTTA, DyeColor.GRAY), ItemTags.R1_12),
	LIGHT_GRAY_GLAZED_TERRACOTTA("SILVER_GLAZED_TERRACOTTA", 0, "LIGHT_GRAY_GLAZED_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.GLAZED_TERRACOTTA, ParseUtil.LIGHT_GRAY), ItemTags.R1_12),
	CYAN_GLAZED_TERRACOTTA("CYAN_GLAZED_TERRACOTTA", 0, "CYAN_GLAZED_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.GLAZED_TERRACOTTA, DyeColor.CYAN), ItemTags.R1_12),
	PURPLE_GLAZED_TERRACOTTA("PURPLE_GLAZED_TERRACOTTA", 0, "PURPLE_GLAZED_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.GLAZED_TERRACOTTA, DyeColor.PURPLE), ItemTags.R1_12),
	BLUE_GLAZED_TERRACOTTA("BLUE_GLAZED_TERRACOTTA", 0, "BLUE_GLAZED_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.GLAZED_TERRACOTTA, DyeColor.BLUE), ItemTags.R1_12),
	BROWN_GLAZED_TERRACOTTA("BROWN_GLAZED_TERRACOTTA", 0, "BROWN_GLAZED_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.GLAZED_TERRACOTTA, DyeColor.BROWN), ItemTags.R1_12),
	GREEN_GLAZED_TERRACOTTA("GREEN_GLAZED_TERRACOTTA", 0, "GREEN_GLAZED_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.GLAZED_TERRACOTTA, DyeColor.GREEN), ItemTags.R1_12),
	RED_GLAZED_TERRACOTTA("RED_GLAZED_TERRACOTTA", 0, "RED_GLAZED_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.GLAZED_TERRACOTTA, DyeColor.RED), ItemTags.R1_12),
	BLACK_GLAZED_TERRACOTTA("BLACK_GLAZED_TERRACOTTA", 0, "BLACK_GLAZED_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.GLAZED_TERRACOTTA, DyeColor.BLACK), ItemTags.R1_12),
	
	WHITE_SHULKER_BOX("WHITE_SHULKER_BOX", 0, "WHITE_SHULKER_BOX", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.SHULKER_BOX, DyeColor.WHITE), ItemTags.R1_11),
	ORANGE_SHULKER_BOX("ORANGE_SHULKER_BOX", 0, "ORANGE_SHULKER_BOX", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.SHULKER_BOX, DyeColor.ORANGE), ItemTags.R1_11),
	MAGENTA_SHULKER_BOX("MAGENTA_SHULKER_BOX", 0, "MAGENTA_SHULKER_BOX", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.SHULKER_BOX, DyeColor.MAGENTA), ItemTags.R1_11),
	LIGHT_BLUE_SHULKER_BOX("LIGHT_BLUE_SHULKER_BOX", 0, "LIGHT_BLUE_SHULKER_BOX", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.SHULKER_BOX, DyeColor.LIGHT_BLUE), ItemTags.R1_11),
	YELLOW_SHULKER_BOX("YELLOW_SHULKER_BOX", 0, "YELLOW_SHULKER_BOX", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.SHULKER_BOX, DyeColor.YELLOW), ItemTags.R1_11),
	LIME_SHULKER_BOX("LIME_SHULKER_BOX", 0, "LIME_SHULKER_BOX", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.SHULKER_BOX, DyeColor.LIME), ItemTags.R1_11),
	PINK_SHULKER_BOX("PINK_SHULKER_BOX", 0, "PINK_SHULKER_BOX", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.SHULKER_BOX, DyeColor.PINK), ItemTags.R1_11),
	GRAY_SHULKER_BOX("GRAY_SHULKER_BOX", 0, "GRAY_SHULKER_BOX", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.SHULKER_BOX, DyeColor.GRAY), ItemTags.R1_11),
	LIGHT_GRAY_SHULKER_BOX("SILVER_SHULKER_BOX", 0, "LIGHT_GRAY_SHULKER_BOX", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.SHULKER_BOX, ParseUtil.LIGHT_GRAY), ItemTags.R1_11),
	CYAN_SHULKER_BOX("CYAN_SHULKER_BOX", 0, "CYAN_SHULKER_BOX", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.SHULKER_BOX, DyeColor.CYAN), ItemTags.R1_11),
	PURPLE_SHULKER_BOX("PURPLE_SHULKER_BOX", 0, "PURPLE_SHULKER_BOX", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.SHULKER_BOX, DyeColor.PURPLE), ItemTags.R1_11),
	BLUE_SHULKER_BOX("BLUE_SHULKER_BOX", 0, "BLUE_SHULKER_BOX", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.SHULKER_BOX, DyeColor.BLUE), ItemTags.R1_11),
	BROWN_SHULKER_BOX("BROWN_SHULKER_BOX", 0, "BROWN_SHULKER_BOX", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.SHULKER_BOX, DyeColor.BROWN), ItemTags.R1_11),
	GREEN_SHULKER_BOX("GREEN_SHULKER_BOX", 0, "GREEN_SHULKER_BOX", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.SHULKER_BOX, DyeColor.GREEN), ItemTags.R1_11),
	RED_SHULKER_BOX("RED_SHULKER_BOX", 0, "RED_SHULKER_BOX", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.SHULKER_BOX, DyeColor.RED), ItemTags.R1_11),
	BLACK_SHULKER_BOX("BLACK_SHULKER_BOX", 0, "BLACK_SHULKER_BOX", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.SHULKER_BOX, DyeColor.BLACK), ItemTags.R1_11),
	
	WHITE_TERRACOTTA("STAINED_CLAY", 0, "WHITE_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.TERRACOTTA, DyeColor.WHITE)),
	ORANGE_TERRACOTTA("STAINED_CLAY", 1, "ORANGE_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.TERRACOTTA, DyeColor.ORANGE)),
	MAGENTA_TERRACOTTA("STAINED_CLAY", 2, "MAGENTA_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.TERRACOTTA, DyeColor.MAGENTA)),
	LIGHT_BLUE_TERRACOTTA("STAINED_CLAY", 3, "LIGHT_BLUE_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.TERRACOTTA, DyeColor.LIGHT_BLUE)),
	YELLOW_TERRACOTTA("STAINED_CLAY", 4, "YELLOW_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.TERRACOTTA, DyeColor.YELLOW)),
	LIME_TERRACOTTA("STAINED_CLAY", 5, "LIME_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.TERRACOTTA, DyeColor.LIME)),
	PINK_TERRACOTTA("STAINED_CLAY", 6, "PINK_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.TERRACOTTA, DyeColor.PINK)),
	GRAY_TERRACOTTA("STAINED_CLAY", 7, "GRAY_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.TERRACOTTA, DyeColor.GRAY)),
	LIGHT_GRAY_TERRACOTTA("STAINED_CLAY", 8, "LIGHT_GRAY_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.TERRACOTTA, ParseUtil.LIGHT_GRAY)),
	CYAN_TERRACOTTA("STAINED_CLAY", 9, "CYAN_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.TERRACOTTA, DyeColor.CYAN)),
	PURPLE_TERRACOTTA("STAINED_CLAY", 10, "PURPLE_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.TERRACOTTA, DyeColor.PURPLE)),
	BLUE_TERRACOTTA("STAINED_CLAY", 11, "BLUE_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.TERRACOTTA, DyeColor.BLUE)),
	BROWN_TERRACOTTA("STAINED_CLAY", 12, "BROWN_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.TERRACOTTA, DyeColor.BROWN)),
	GREEN_TERRACOTTA("STAINED_CLAY", 13, "GREEN_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.TERRACOTTA, DyeColor.GREEN)),
	RED_TERRACOTTA("STAINED_CLAY", 14, "RED_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.TERRACOTTA, DyeColor.RED)),
	BLACK_TERRACOTTA("STAINED_CLAY", 15, "BLACK_TERRACOTTA", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.TERRACOTTA, DyeColor.BLACK)),
	
	/**
	 * CANDLE and WHITE_CANDLE share the WHITE variant, so a variant lookup by colour alone cannot
	 * tell them apart.
	 */
	CANDLE("CANDLE", 0, "CANDLE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CANDLE, DyeColor.WHITE), ItemTags.R1_17),
	WHITE_CANDLE("WHITE_CANDLE", 0, "WHITE_CANDLE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CANDLE, DyeColor.WHITE), ItemTags.R1_17),
	ORANGE_CANDLE("ORANGE_CANDLE", 0, "ORANGE_CANDLE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CANDLE, DyeColor.ORANGE), ItemTags.R1_17),
	MAGENTA_CANDLE("MAGENTA_CANDLE", 0, "MAGENTA_CANDLE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CANDLE, DyeColor.MAGENTA), ItemTags.R1_17),
	LIGHT_BLUE_CANDLE("LIGHT_BLUE_CANDLE", 0, "LIGHT_BLUE_CANDLE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CANDLE, DyeColor.LIGHT_BLUE), ItemTags.R1_17),
	YELLOW_CANDLE("YELLOW_CANDLE", 0, "YELLOW_CANDLE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CANDLE, DyeColor.YELLOW), ItemTags.R1_17),
	LIME_CANDLE("LIME_CANDLE", 0, "LIME_CANDLE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CANDLE, DyeColor.LIME), ItemTags.R1_17),
	PINK_CANDLE("PINK_CANDLE", 0, "PINK_CANDLE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CANDLE, DyeColor.PINK), ItemTags.R1_17),
	GRAY_CANDLE("GRAY_CANDLE", 0, "GRAY_CANDLE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CANDLE, DyeColor.GRAY), ItemTags.R1_17),
	LIGHT_GRAY_CANDLE("SILVER_CANDLE", 0, "LIGHT_GRAY_CANDLE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CANDLE, ParseUtil.LIGHT_GRAY), ItemTags.R1_17),
	CYAN_CANDLE("CYAN_CANDLE", 0, "CYAN_CANDLE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CANDLE, DyeColor.CYAN), ItemTags.R1_17),
	PURPLE_CANDLE("PURPLE_CANDLE", 0, "PURPLE_CANDLE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CANDLE, DyeColor.PURPLE), ItemTags.R1_17),
	BLUE_CANDLE("BLUE_CANDLE", 0, "BLUE_CANDLE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CANDLE, DyeColor.BLUE), ItemTags.R1_17),
	BROWN_CANDLE("BROWN_CANDLE", 0, "BROWN_CANDLE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CANDLE, DyeColor.BROWN), ItemTags.R1_17),
	GREEN_CANDLE("GREEN_CANDLE", 0, "GREEN_CANDLE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CANDLE, DyeColor.GREEN), ItemTags.R1_17),
	RED_CANDLE("RED_CANDLE", 0, "RED_CANDLE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CANDLE, DyeColor.RED), ItemTags.R1_17),
	BLACK_CANDLE("BLACK_CANDLE", 0, "BLACK_CANDLE", ItemCategory.BLOCK_AND_ITEM, new MaterialVariant(MaterialFamily.CANDLE, DyeColor.BLACK), ItemTags.R1_17),
	
	// ------------------------------
	// ------------------------------- Items
	// ------------------------------
	
	LEATHER_HELMET("LEATHER_HELMET", 0, "LEATHER_HELMET", ItemCategory.ITEM),
	LEATHER_CHESTPLATE("LEATHER_CHESTPLATE", 0, "LEATHER_CHESTPLATE", ItemCategory.ITEM),
	LEATHER_LEGGINGS("LEATHER_LEGGINGS", 0, "LEATHER_LEGGINGS", ItemCategory.ITEM),
	LEATHER_BOOTS("LEATHER_BOOTS", 0, "LEATHER_BOOTS", ItemCategory.ITEM),
	IRON_HELMET("IRON_HELMET", 0, "IRON_HELMET", ItemCategory.ITEM),
	IRON_CHESTPLATE("IRON_CHESTPLATE", 0, "IRON_CHESTPLATE", ItemCategory.ITEM),
	IRON_LEGGINGS("IRON_LEGGINGS", 0, "IRON_LEGGINGS", ItemCategory.ITEM),
	IRON_BOOTS("IRON_BOOTS", 0, "IRON_BOOTS", ItemCategory.ITEM),
	GOLDEN_HELMET("GOLD_HELMET", 0, "GOLDEN_HELMET", ItemCategory.ITEM),
	GOLDEN_CHESTPLATE("GOLD_CHESTPLATE", 0, "GOLDEN_CHESTPLATE", ItemCategory.ITEM),
	GOLDEN_LEGGINGS("GOLD_LEGGINGS", 0, "GOLDEN_LEGGINGS", ItemCategory.ITEM),
	GOLDEN_BOOTS("GOLD_BOOTS", 0, "GOLDEN_BOOTS", ItemCategory.ITEM),
	CHAINMAIL_HELMET("CHAINMAIL_HELMET", 0, "CHAINMAIL_HELMET", ItemCategory.ITEM),
	CHAINMAIL_CHESTPLATE("CHAINMAIL_CHESTPLATE", 0, "CHAINMAIL_CHESTPLATE", ItemCategory.ITEM),
	CHAINMAIL_LEGGINGS("CHAINMAIL_LEGGINGS", 0, "CHAINMAIL_LEGGINGS", ItemCategory.ITEM),
	CHAINMAIL_BOOTS("CHAINMAIL_BOOTS", 0, "CHAINMAIL_BOOTS", ItemCategory.ITEM),
	DIAMOND_HELMET("DIAMOND_HELMET", 0, "DIAMOND_HELMET", ItemCategory.ITEM),
	DIAMOND_CHESTPLATE("DIAMOND_CHESTPLATE", 0, "DIAMOND_CHESTPLATE", ItemCategory.ITEM),
	DIAMOND_LEGGINGS("DIAMOND_LEGGINGS", 0, "DIAMOND_LEGGINGS", ItemCategory.ITEM),
	DIAMOND_BOOTS("DIAMOND_BOOTS", 0, "DIAMOND_BOOTS", ItemCategory.ITEM),
	NETHERITE_HELMET(null, 0, "NETHERITE_HELMET", ItemCategory.ITEM, ItemTags.R1_16),
	NETHERITE_CHESTPLATE(null, 0, "NETHERITE_CHESTPLATE", ItemCategory.ITEM, ItemTags.R1_16),
	NETHERITE_LEGGINGS(null, 0, "NETHERITE_LEGGINGS", ItemCategory.ITEM, ItemTags.R1_16),
	NETHERITE_BOOTS(null, 0, "NETHERITE_BOOTS", ItemCategory.ITEM, ItemTags.R1_16),
	
	ELYTRA("ELYTRA", 0, "ELYTRA", ItemCategory.ITEM, ItemTags.R1_9),
	
	BOW("BOW", 0, "BOW", ItemCategory.ITEM),
	FISHING_ROD("FISHING_ROD", 0, "FISHING_ROD", ItemCategory.ITEM),
	WOODEN_AXE("WOOD_AXE", 0, "WOODEN_AXE", ItemCategory.ITEM),
	WOODEN_HOE("WOOD_HOE", 0, "WOODEN_HOE", ItemCategory.ITEM),
	WOODEN_PICKAXE("WOOD_PICKAXE", 0, "WOODEN_PICKAXE", ItemCategory.ITEM),
	WOODEN_SHOVEL("WOOD_SPADE", 0, "WOODEN_SHOVEL", ItemCategory.ITEM),
	WOODEN_SWORD("WOOD_SWORD", 0, "WOODEN_SWORD", ItemCategory.ITEM),
	STONE_AXE("STONE_AXE", 0, "STONE_AXE", ItemCategory.ITEM),
	STONE_HOE("STONE_HOE", 0, "STONE_HOE", ItemCategory.ITEM),
	STONE_PICKAXE("STONE_PICKAXE", 0, "STONE_PICKAXE", ItemCategory.ITEM),
	STONE_SHOVEL("STONE_SPADE", 0, "STONE_SHOVEL", ItemCategory.ITEM),
	STONE_SWORD("STONE_SWORD", 0, "STONE_SWORD", ItemCategory.ITEM),
	IRON_AXE("IRON_AXE", 0, "IRON_AXE", ItemCategory.ITEM),
	IRON_HOE("IRON_HOE", 0, "IRON_HOE", ItemCategory.ITEM),
	IRON_PICKAXE("IRON_PICKAXE", 0, "IRON_PICKAXE", ItemCategory.ITEM),
	IRON_SHOVEL("IRON_SPADE", 0, "IRON_SHOVEL", ItemCategory.ITEM),
	IRON_SWORD("IRON_SWORD", 0, "IRON_SWORD", ItemCategory.ITEM),
	GOLDEN_AXE("GOLD_AXE", 0, "GOLDEN_AXE", ItemCategory.ITEM),
	GOLDEN_HOE("GOLD_HOE", 0, "GOLDEN_HOE", ItemCategory.ITEM),
	GOLDEN_PICKAXE("GOLD_PICKAXE", 0, "GOLDEN_PICKAXE", ItemCategory.ITEM),
	GOLDEN_SHOVEL("GOLD_SPADE", 0, "GOLDEN_SHOVEL", ItemCategory.ITEM),
	GOLDEN_SWORD("GOLD_SWORD", 0, "GOLDEN_SWORD", ItemCategory.ITEM),
	DIAMOND_AXE("DIAMOND_AXE", 0, "DIAMOND_AXE", ItemCategory.ITEM),
	DIAMOND_HOE("DIAMOND_HOE", 0, "DIAMOND_HOE", ItemCategory.ITEM),
	DIAMOND_PICKAXE("DIAMOND_PICKAXE", 0, "DIAMOND_PICKAXE", ItemCategory.ITEM),
	DIAMOND_SHOVEL("DIAMOND_SPADE", 0, "DIAMOND_SHOVEL", ItemCategory.ITEM),
	DIAMOND_SWORD("DIAMOND_SWORD", 0, "DIAMOND_SWORD", ItemCategory.ITEM),
	NETHERITE_AXE(null, 0, "NETHERITE_AXE", ItemCategory.ITEM, ItemTags.R1_16),
	NETHERITE_HOE(null, 0, "NETHERITE_HOE", ItemCategory.ITEM, ItemTags.R1_16),
	NETHERITE_PICKAXE(null, 0, "NETHERITE_PICKAXE", ItemCategory.ITEM, ItemTags.R1_16),
	NETHERITE_SHOVEL(null, 0, "NETHERITE_SHOVEL", ItemCategory.ITEM, ItemTags.R1_16),
	NETHERITE_SWORD(null, 0, "NETHERITE_SWORD", ItemCategory.ITEM, ItemTags.R1_16),
	
	GUNPOWDER("SULPHUR", 0, "GUNPOWDER", ItemCategory.ITEM),
	LEATHER("LEATHER", 0, "LEATHER", ItemCategory.ITEM),
	POTION("POTION", 0, "POTION", ItemCategory.ITEM),
	
	SPLASH_POTION("SPLASH_POTION", 0, "SPLASH_POTION", ItemCategory.ITEM, ItemTags.R1_9),
	LINGERING_POTION("LINGERING_POTION", 0, "LINGERING_POTION", ItemCategory.ITEM, ItemTags.R1_9),
	
	STICK("STICK", 0, "STICK", ItemCategory.ITEM),
	ARROW("ARROW", 0, "ARROW", ItemCategory.ITEM),
	TIPPED_ARROW("TIPPED_ARROW", 0, "TIPPED_ARROW", ItemCategory.ITEM, ItemTags.R1_9),
	ENDER_PEARL("ENDER_PEARL", 0, "ENDER_PEARL", ItemCategory.ITEM),
	SNOWBALL("SNOW_BALL", 0, "SNOWBALL", ItemCategory.ITEM),
	CLAY_BALL("CLAY_BALL", 0, "CLAY_BALL", ItemCategory.ITEM),
	BRICK("CLAY_BRICK", 0, "BRICK", ItemCategory.ITEM),
	IRON_INGOT("IRON_INGOT", 0, "IRON_INGOT", ItemCategory.ITEM),
	GOLD_INGOT("GOLD_INGOT", 0, "GOLD_INGOT", ItemCategory.ITEM),
	NETHER_STAR("NETHER_STAR", 0, "NETHER_STAR", ItemCategory.ITEM),
	CLOCK("WATCH", 0, "CLOCK", ItemCategory.ITEM),
	OAK_BOAT("BOAT", 0, "OAK_BOAT", ItemCategory.ITEM),
	SLIME_BALL("SLIME_BALL", 0, "SLIME_BALL", ItemCategory.ITEM),
	PAPER("PAPER", 0, "PAPER", ItemCategory.ITEM),
	BOOK("BOOK", 0, "BOOK", ItemCategory.ITEM),
	NAME_TAG("NAME_TAG", 0, "NAME_TAG", ItemCategory.ITEM),
	FEATHER("FEATHER", 0, "FEATHER", ItemCategory.ITEM),
	REDSTONE_TORCH("REDSTONE_TORCH_OFF", 0, "REDSTONE_TORCH", ItemCategory.ITEM),
	COAL("COAL", 0, "COAL", ItemCategory.ITEM),
	/**
	 * Legacy charcoal is COAL with data 1. Because fromMaterial ignores data, a legacy lookup of
	 * COAL returns COAL, the first one declared.
	 */
	CHARCOAL("COAL", 1, "CHARCOAL", ItemCategory.ITEM),
	ENDER_EYE("EYE_OF_ENDER", 0, "ENDER_EYE", ItemCategory.ITEM),
	GLOWSTONE_DUST("GLOWSTONE_DUST", 0, "GLOWSTONE_DUST", ItemCategory.ITEM),
	CAKE_ITEM("CAKE", 0, "CAKE", ItemCategory.ITEM),
	SKELETON_SKULL_BLOCK("SKULL", 0, "SKELETON_SKULL", ItemCategory.BLOCK),
	SKELETON_SKULL_ITEM("SKULL_ITEM", 0, "SKELETON_SKULL", ItemCategory.ITEM),
	WITHER_SKELETON_SKULL_BLOCK("SKULL", 1, "WITHER_SKELETON_SKULL", ItemCategory.BLOCK),
	WITHER_SKELETON_SKULL_ITEM("SKULL_ITEM", 1, "WITHER_SKELETON_SKULL", ItemCategory.ITEM),
	ZOMBIE_HEAD_BLOCK("SKULL", 2, "ZOMBIE_HEAD", ItemCategory.BLOCK),
	ZOMBIE_HEAD_ITEM("SKULL_ITEM", 2, "ZOMBIE_HEAD", ItemCategory.ITEM),
	PLAYER_HEAD_BLOCK("SKULL", 3, "PLAYER_HEAD", ItemCategory.BLOCK),
	PLAYER_HEAD_ITEM("SKULL_ITEM", 3, "PLAYER_HEAD", ItemCategory.ITEM),
	CREEPER_HEAD_BLOCK("SKULL", 4, "CREEPER_HEAD", ItemCategory.BLOCK),
	CREEPER_HEAD_ITEM("SKULL_ITEM", 4, "CREEPER_HEAD", ItemCategory.ITEM),
	DRAGON_HEAD_BLOCK("SKULL", 5, "DRAGON_HEAD", ItemCategory.BLOCK, ItemTags.R1_9),
	DRAGON_HEAD_ITEM("SKULL_ITEM", 5, "DRAGON_HEAD", ItemCategory.ITEM, ItemTags.R1_9),
	BIRCH_DOOR_ITEM("BIRCH_DOOR_ITEM", 0, "BIRCH_DOOR", ItemCategory.ITEM),
	/**
	 * The flattened sign name changed at 1.14, so the name is chosen at class load from the
	 * running version.
	 */
	OAK_SIGN_ITEM("SIGN", 0, ItemTags.getInstance().getMinorVersion() >= 14 ? "OAK_SIGN" : "SIGN" , ItemCategory.BLOCK),
	FIRE_CHARGE("FIREBALL", 0, "FIRE_CHARGE", ItemCategory.ITEM),
	MILK_BUCKET("MILK_BUCKET", 0, "MILK_BUCKET", ItemCategory.ITEM),
	MAGMA_CREAM("MAGMA_CREAM", 0, "MAGMA_CREAM", ItemCategory.ITEM),
	DIAMOND("DIAMOND", 0, "DIAMOND", ItemCategory.ITEM),
	EMERALD("EMERALD", 0, "EMERALD", ItemCategory.ITEM),
	COMPASS("COMPASS", 0, "COMPASS", ItemCategory.ITEM),
	
	WHITE_BED_ITEM("BED", 0, "WHITE_BED", ItemCategory.ITEM, new MaterialVariant(MaterialFamily.BED_ITEM, DyeColor.WHITE)),
	ORANGE_BED_ITEM("BED", 1, "ORANGE_BED", ItemCategory.ITEM, new MaterialVariant(MaterialFamily.BED_ITEM, DyeColor.ORANGE)),
	MAGENTA_BED_ITEM("BED", 2, "MAGENTA_BED", ItemCategory.ITEM, new MaterialVariant(MaterialFamily.BED_ITEM, DyeColor.MAGENTA)),
	LIGHT_BLUE_BED_ITEM("BED", 3, "LIGHT_BLUE_BED", ItemCategory.ITEM, new MaterialVariant(MaterialFamily.BED_ITEM, DyeColor.LIGHT_BLUE)),
	YELLOW_BED_ITEM("BED", 4, "YELLOW_BED", ItemCategory.ITEM, new MaterialVariant(MaterialFamily.BED_ITEM, DyeColor.YELLOW)),
	LIME_BED_ITEM("BED", 5, "LIME_BED", ItemCategory.ITEM, new MaterialVariant(MaterialFamily.BED_ITEM, DyeColor.LIME)),
	PINK_BED_ITEM("BED", 6, "PINK_BED", ItemCategory.ITEM, new MaterialVariant(MaterialFamily.BED_ITEM, DyeColor.PINK)),
	GRAY_BED_ITEM("BED", 7, "GRAY_BED", ItemCategory.ITEM, new MaterialVariant(MaterialFamily.BED_ITEM, DyeColor.GRAY)),
	LIGHT_GRAY_BED_ITEM("BED", 8, "LIGHT_GRAY_BED", ItemCategory.ITEM, new MaterialVariant(MaterialFamily.BED_ITEM, ParseUtil.LIGHT_GRAY)),
	CYAN_BED_ITEM("BED", 9, "CYAN_BED", ItemCategory.ITEM, new MaterialVariant(MaterialFamily.BED_ITEM, DyeColor.CYAN)),
	PURPLE_BED_ITEM("BED", 10, "PURPLE_BED", ItemCategory.ITEM, new MaterialVariant(MaterialFamily.BED_ITEM, DyeColor.PURPLE)),
	BLUE_BED_ITEM("BED", 11, "BLUE_BED", ItemCategory.ITEM, new MaterialVariant(MaterialFamily.BED_ITEM, DyeColor.BLUE)),
	BROWN_BED_ITEM("BED", 12, "BROWN_BED", ItemCategory.ITEM, new MaterialVariant(MaterialFamily.BED_ITEM, DyeColor.BROWN)),
	GREEN_BED_ITEM("BED", 13, "GREEN_BED", ItemCategory.ITEM, new MaterialVariant(MaterialFamily.BED_ITEM, DyeColor.GREEN)),
	RED_BED_ITEM("BED", 14, "RED_BED", ItemCategory.ITEM, new MaterialVariant(MaterialFamily.BED_ITEM, DyeColor.RED)),
	BLACK_BED_ITEM("BED", 15, "BLACK_BED", ItemCategory.ITEM, new MaterialVariant(MaterialFamily.BED_ITEM, DyeColor.BLACK)),
	
	APPLE("APPLE", 0, "APPLE", ItemCategory.ITEM),
	COOKED_PORKCHOP("GRILLED_PORK", 0, "COOKED_PORKCHOP", ItemCategory.ITEM),
	GOLDEN_APPLE("GOLDEN_APPLE", 0, "GOLDEN_APPLE", ItemCategory.ITEM),
	/**
	 * Legacy enchanted golden apple is GOLDEN_APPLE with data 1, so a legacy fromMaterial lookup
	 * returns GOLDEN_APPLE.
	 */
	ENCHANTED_GOLDEN_APPLE("GOLDEN_APPLE", 1, "ENCHANTED_GOLDEN_APPLE", ItemCategory.ITEM),
	
	VILLAGER_SPAWN_EGG("MONSTER_EGG", EntityType.VILLAGER, "VILLAGER_SPAWN_EGG", ItemCategory.ITEM),
	COW_SPAWN_EGG("MONSTER_EGG", EntityType.COW, "COW_SPAWN_EGG", ItemCategory.ITEM),
	SHEEP_SPAWN_EGG("MONSTER_EGG", EntityType.SHEEP, "SHEEP_SPAWN_EGG", ItemCategory.ITEM),
	WOLF_SPAWN_EGG("MONSTER_EGG", EntityType.WOLF, "WOLF_SPAWN_EGG", ItemCategory.ITEM),
	
	INK_SAC("INK_SACK", 0, "INK_SAC", ItemCategory.ITEM),
	/**
	 * Before 1.14 the flattened names of these dyes differed, so the key is picked by the running
	 * minor version.
	 */
	RED_DYE("INK_SACK", 1, ItemTags.getInstance().getMinorVersion() >= 14 ? "RED_DYE" : "ROSE_RED", ItemCategory.ITEM),
	GREEN_DYE("INK_SACK", 2, ItemTags.getInstance().getMinorVersion() >= 14 ? "GREEN_DYE" : "CACTUS_GREEN", ItemCategory.ITEM),
	BROWN_DYE("INK_SACK", 3, ItemTags.getInstance().getMinorVersion() >= 14 ? "BROWN_DYE" : "COCOA_BEANS", ItemCategory.ITEM),
	BLUE_DYE("INK_SACK", 4, ItemTags.getInstance().getMinorVersion() >= 14 ? "BLUE_DYE" : "LAPIS_LAZULI", ItemCategory.ITEM),
	PURPLE_DYE("INK_SACK", 5, "PURPLE_DYE", ItemCategory.ITEM),
	CYAN_DYE("INK_SACK", 6, "CYAN_DYE", ItemCategory.ITEM),
	LIGHT_GRAY_DYE("INK_SACK", 7, "LIGHT_GRAY_DYE", ItemCategory.ITEM),
	GRAY_DYE("INK_SACK", 8, "GRAY_DYE", ItemCategory.ITEM),
	PINK_DYE("INK_SACK", 9, "PINK_DYE", ItemCategory.ITEM),
	LIME_DYE("INK_SACK", 10, "LIME_DYE", ItemCategory.ITEM),
	YELLOW_DYE("INK_SACK", 11, ItemTags.getInstance().getMinorVersion() >= 14 ? "YELLOW_DYE" : "DANDELION_YELLOW", ItemCategory.ITEM),
	LIGHT_BLUE_DYE("INK_SACK", 12, "LIGHT_BLUE_DYE", ItemCategory.ITEM),
	MAGENTA_DYE("INK_SACK", 13, "MAGENTA_DYE", ItemCategory.ITEM),
	ORANGE_DYE("INK_SACK", 14, "ORANGE_DYE", ItemCategory.ITEM),
	BONE_MEAL("INK_SACK", 15, "BONE_MEAL", ItemCategory.ITEM)
	;

	@Nullable
	ItemStack item;
	@Nullable
	private MaterialVariant variant;
	private final ItemCategory category;
	
	// legacy-only entries: only resolved on versions up to 1.12
	ItemType(String materialName, ItemCategory category){
		this.category = category;
		
		// Any exception here, for example a name missing from MaterialParser.materials, is logged
		// and leaves item null. It does not abort initialisation of the whole enum.
		try{
			// No data value is applied, so the stack has damage 0.
			if(ItemTags.getInstance().getMinorVersion() <= 12)
				this.item = new ItemStack(MaterialNames.materials.get(materialName));
		}catch(Exception e){
			ConsoleLogger.warn("Failed to initialize MMaterial " + this.name());
			e.printStackTrace();
		}
	}
	
	/**
	 * On 1.13+ the stack is built from displayName. On older versions it is built from
	 * materialName with the data value as the damage value. A null materialName on an older
	 * version leaves item null.
	 */
	ItemType(String materialName, int dataValue, String displayName, ItemCategory category){
		this.category = category;
		
		try{
			if(ItemTags.getInstance().getMinorVersion() >= 13){
				this.item = new ItemStack(MaterialNames.materials.get(displayName));
			}else if(materialName != null)
				this.item = new ItemStack(MaterialNames.materials.get(materialName), 1, (short) dataValue);
		}catch(Exception e){
			ConsoleLogger.warn("Failed to initialize MMaterial " + this.name());
			e.printStackTrace();
		}
	}
	
	/**
	 * Entries tagged with a minimum version stay unsupported (item == null) on older servers. The
	 * early return skips construction entirely, so no warning is logged for them.
	 */
	ItemType(String materialName, int dataValue, String displayName, ItemCategory category, ItemTags version){
		this.category = category;
		
		// The return leaves item null. isSupported() then reports false and the static index skips
		// the entry.
		if(ItemTags.getInstance().getMinorVersion() < version.getVersion())
			return;
		
		try{
			// From 1.13 the flattened name in displayName is the only key. Below that,
			// materialName plus the data value selects the variant, for example ("WOOL", 14) for
			// red wool.
			if(ItemTags.getInstance().getMinorVersion() >= 13){
				this.item = new ItemStack(MaterialNames.materials.get(displayName));
			}else if(materialName != null)
				this.item = new ItemStack(MaterialNames.materials.get(materialName), 1, (short) dataValue);
		}catch(Throwable e){
			ConsoleLogger.warn("Failed to initialize MMaterial " + this.name());
			e.printStackTrace();
		}
	}
	
	/**
	 * On 1.13+ each spawn egg is its own material. Below that, one shared egg material is used and
	 * the entity type is set on the stack through ItemTags.
	 */
	ItemType(String materialName, EntityType type, String displayName, ItemCategory category){
		this.category = category;
		
		try{
			if(ItemTags.getInstance().getMinorVersion() >= 13){
				this.item = new ItemStack(MaterialNames.materials.get(displayName));
			}else
				this.item = ItemTags.getInstance().setSpawnEggType(new ItemStack(MaterialNames.materials.get(materialName)), type);
		}catch(Exception e){
			// Unlike the other constructors, a failure here is only printed, not logged as a
			// warning, and item stays null.
			e.printStackTrace();
		}
	}

	ItemType(String materialName, int dataValue, String displayName, ItemCategory category, MaterialVariant variant){
		// Below 1.12 the data value of every bed entry is forced to 0, so all sixteen colours
		// build the same uncoloured stack. The variant still records the intended colour.
		this(materialName, ItemTags.getInstance().getMinorVersion() < 12 && (variant.getFamily() == MaterialFamily.BED_BLOCK || variant.getFamily() == MaterialFamily.BED_ITEM) ? 0 : dataValue, displayName, category);
		this.variant = variant;
	}
	
	/**
	 * Combines the version gate with a colour variant. The bed data-value rewrite in the other
	 * variant constructor does not apply here.
	 */
	ItemType(String materialName, int dataValue, String displayName, ItemCategory category, MaterialVariant variant, ItemTags version){
		this(materialName, dataValue, displayName, category, version);
		this.variant = variant;
	}
	
	// will just preload
	public static void preload(){
		
	}
	
	@Nullable
	public Material getMaterial() {
		return item != null ? item.getType() : null;
	}
	
	/**
	 * False when the entry needs a newer version, has no legacy name on an older server, or failed
	 * to build.
	 */
	public boolean isSupported(){
		return item != null;
	}
	
	@Nullable
	public static ItemType fromMaterial(Material material, ItemCategory category){
		// Only the Material is compared, never the data value. On legacy versions any WOOL stack
		// therefore maps to WHITE_WOOL, the first WOOL constant. BLOCK_AND_ITEM entries match
		// either category. Entries that share a material but differ in category, such as
		// CAKE_BLOCK/CAKE_ITEM or the SKULL block/item pairs on 1.13+, are told apart by the
		// category argument.
		for(ItemType value : itemsByMaterial[material.ordinal()]){
			if(value.category == ItemCategory.BLOCK_AND_ITEM || value.category == category)
				return value;
		}
		
		return null;
	}

    @Nullable
    public static ItemType fromMaterialOrDefault(Material material, ItemCategory category, @Nullable ItemType defaultValue) {
        for (ItemType value : itemsByMaterial[material.ordinal()]) {
            if(value.category == ItemCategory.BLOCK_AND_ITEM || value.category == category)
                return value;
        }

        return defaultValue;
    }
	
	@Nullable
	public MaterialNames.ArmorSlot getArmorSlot(){
		switch(this){
			case LEATHER_HELMET:
			case CHAINMAIL_HELMET:
			case GOLDEN_HELMET:
			case IRON_HELMET:
			case DIAMOND_HELMET:
			case NETHERITE_HELMET:
				return MaterialNames.ArmorSlot.HELMET;
			case LEATHER_CHESTPLATE:
			case CHAINMAIL_CHESTPLATE:
			case GOLDEN_CHESTPLATE:
			case IRON_CHESTPLATE:
			case DIAMOND_CHESTPLATE:
			case NETHERITE_CHESTPLATE:
			case ELYTRA:
				return MaterialNames.ArmorSlot.CHESTPLATE;
			case LEATHER_LEGGINGS:
			case CHAINMAIL_LEGGINGS:
			case GOLDEN_LEGGINGS:
			case IRON_LEGGINGS:
			case DIAMOND_LEGGINGS:
			case NETHERITE_LEGGINGS:
				return MaterialNames.ArmorSlot.LEGGINGS;
			case LEATHER_BOOTS:
			case CHAINMAIL_BOOTS:
			case GOLDEN_BOOTS:
			case IRON_BOOTS:
			case DIAMOND_BOOTS:
			case NETHERITE_BOOTS:
				return MaterialNames.ArmorSlot.BOOTS;
			default:
				return null;
		}
	}
	
	/**
	 * True exactly for the entries that getArmorSlot maps, including ELYTRA.
	 */
	public boolean isArmor(){
		return getArmorSlot() != null;
	}
	
	public boolean isSword(){
		switch(this){
			case WOODEN_SWORD:
			case STONE_SWORD:
			case GOLDEN_SWORD:
			case IRON_SWORD:
			case DIAMOND_SWORD:
			case NETHERITE_SWORD:
				return true;
			default:
				return false;
		}
	}
	
	public boolean isAxe(){
		switch(this){
			case WOODEN_AXE:
			case STONE_AXE:
			case GOLDEN_AXE:
			case IRON_AXE:
			case DIAMOND_AXE:
			case NETHERITE_AXE:
				return true;
			default:
				return false;
		}
	}
	
	public boolean isPickaxe(){
		switch(this){
			case WOODEN_PICKAXE:
			case STONE_PICKAXE:
			case GOLDEN_PICKAXE:
			case IRON_PICKAXE:
			case DIAMOND_PICKAXE:
			case NETHERITE_PICKAXE:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Only these four constants count. Other foods in the enum return false.
	 */
	public boolean isConsumable(){
		switch(this){
			case MILK_BUCKET:
			case GOLDEN_APPLE:
			case APPLE:
			case POTION:
				return true;
			default:
				return false;
		}
	}
	
	/*
	 * STATIC HELPERS
	 */
	// id comes from ItemDye datavalue
	@Nullable
	public static ItemType fromDyeData(int i){
		switch(i){
		case 0:
			return INK_SAC;
		case 1:
			return RED_DYE;
		case 2:
			return GREEN_DYE;
		case 3:
			return BROWN_DYE;
		case 4:
			return BLUE_DYE;
		case 5:
			return PURPLE_DYE;
		case 6:
			return CYAN_DYE;
		case 7:
			return LIGHT_GRAY_DYE;
		case 8:
			return GRAY_DYE;
		case 9:
			return PINK_DYE;
		case 10:
			return LIME_DYE;
		case 11:
			return YELLOW_DYE;
		case 12:
			return LIGHT_BLUE_DYE;
		case 13:
			return MAGENTA_DYE;
		case 14:
			return ORANGE_DYE;
		case 15:
			return BONE_MEAL;
		default:
			return null;
		}
	}
	
	@Nullable
	public static ItemType stainedGlassPaneFromData(int i){
		switch(i){
		case 0:
			return WHITE_STAINED_GLASS_PANE;
		case 1:
			return ORANGE_STAINED_GLASS_PANE;
		case 2:
			return MAGENTA_STAINED_GLASS_PANE;
		case 3:
			return LIGHT_BLUE_STAINED_GLASS_PANE;
		case 4:
			return YELLOW_STAINED_GLASS_PANE;
		case 5:
			return LIME_STAINED_GLASS_PANE;
		case 6:
			return PINK_STAINED_GLASS_PANE;
		case 7:
			return GRAY_STAINED_GLASS_PANE;
		case 8:
			return LIGHT_GRAY_STAINED_GLASS_PANE;
		case 9:
			return CYAN_STAINED_GLASS_PANE;
		case 10:
			return PURPLE_STAINED_GLASS_PANE;
		case 11:
			return BLUE_STAINED_GLASS_PANE;
		case 12:
			return BROWN_STAINED_GLASS_PANE;
		case 13:
			return GREEN_STAINED_GLASS_PANE;
		case 14:
			return RED_STAINED_GLASS_PANE;
		case 15:
			return BLACK_STAINED_GLASS_PANE;
		default:
			return null;
		}
	}
	
	@Nullable
	public static ItemType terracottaFromData(int i){
		switch(i){
		case 0:
			return WHITE_TERRACOTTA;
		case 1:
			return ORANGE_TERRACOTTA;
		case 2:
			return MAGENTA_TERRACOTTA;
		case 3:
			return LIGHT_BLUE_TERRACOTTA;
		case 4:
			return YELLOW_TERRACOTTA;
		case 5:
			return LIME_TERRACOTTA;
		case 6:
			return PINK_TERRACOTTA;
		case 7:
			return GRAY_TERRACOTTA;
		case 8:
			return LIGHT_GRAY_TERRACOTTA;
		case 9:
			return CYAN_TERRACOTTA;
		case 10:
			return PURPLE_TERRACOTTA;
		case 11:
			return BLUE_TERRACOTTA;
		case 12:
			return BROWN_TERRACOTTA;
		case 13:
			return GREEN_TERRACOTTA;
		case 14:
			return RED_TERRACOTTA;
		case 15:
			return BLACK_TERRACOTTA;
		default:
			return null;
		}
	}
	
	@Nullable
	public static ItemType woolFromData(int i){
		switch(i){
		case 0:
			return WHITE_WOOL;
		case 1:
			return ORANGE_WOOL;
		case 2:
			return MAGENTA_WOOL;
		case 3:
			return LIGHT_BLUE_WOOL;
		case 4:
			return YELLOW_WOOL;
		case 5:
			return LIME_WOOL;
		case 6:
			return PINK_WOOL;
		case 7:
			return GRAY_WOOL;
		case 8:
			return LIGHT_GRAY_WOOL;
		case 9:
			return CYAN_WOOL;
		case 10:
			return PURPLE_WOOL;
		case 11:
			return BLUE_WOOL;
		case 12:
			return BROWN_WOOL;
		case 13:
			return GREEN_WOOL;
		case 14:
			return RED_WOOL;
		case 15:
			return BLACK_WOOL;
		default:
			return null;
		}
	}
	
	@Nullable
	public static ItemType fromName(String s){
		final String s1 = s.replace("_", "").replace("-", "").replace(" ", "");
		
		for(ItemType value : allValues){
			if(value.name().replace("_", "").equalsIgnoreCase(s1))
				return value;
		}
		
		return null;
	}

	// ------------------------------
	// ------------------------------ Getters
	// ------------------------------

	@Nullable
	public MaterialVariant getVariant() {
		return variant;
	}

	public ItemCategory getCategory() {
		return category;
	}

	/**
	 * Indexed by Material.ordinal(). A row exists only for materials that appear in
	 * MaterialParser.materials; the array is sized by that map, so it assumes every such ordinal
	 * is below the map's size.
	 */
	private static final ItemType[][] itemsByMaterial;
	public static final ItemType[] allValues;

	static {
		// allValues is assigned only here, after every constant has been constructed, so
		// constructors must not read it.
		allValues = values();
		itemsByMaterial = new ItemType[MaterialNames.materials.size()][];

		// Runs after every constant has been built. Each row keeps declaration order, and
		// fromMaterial returns the first match in a row, so moving constants can change what a
		// lookup returns. For example, on 1.13+ FLOWING_WATER and STATIONARY_WATER both resolve to
		// WATER, and a BLOCK lookup yields FLOWING_WATER because it is declared first.
		for(Material material : MaterialNames.materials.values()) {
			// Unsupported entries (item == null) are left out of every row, so fromMaterial never
			// returns them. On legacy versions all sixteen WOOL variants share one Material and
			// fall into the same row, because the data value is ignored here.
			itemsByMaterial[material.ordinal()] = Arrays.stream(allValues)
					.filter(value -> value.item != null && value.item.getType() == material)
					.toArray(size -> new ItemType[size]);
		}
	}
}
