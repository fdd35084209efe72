/*
 * Extends NmsAdapter3 with abstract block and item operations for version-specific code: reading,
 * writing and comparing blocks as strings at coordinates, block faces, item tags, BlockData
 * parsing, creation and serialization, and mapping legacy or numeric ids to materials.
 * AbstractVersionChunks and NmsAdapter build on top of it.
 */
package de.ralvoria.bedwars.versions;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public abstract class VersionAdapter extends NmsAdapter3 {

	public abstract String getBlockString(World w, int x, int y, int z);
	public abstract boolean setBlockString(World w, int x, int y, int z, String s);
	public abstract boolean matchesBlockString(World w, int x, int y, int z, String s);

	public abstract void setBlockFace(Block block, BlockFace blockFace, boolean placeEvent);
	public abstract BlockFace getBlockFace(Block block);

	@Nullable
	public abstract ItemStack setItemTag2(ItemStack itemStack, String tag);
	public abstract String getItemTag2(ItemStack itemStack);

	public abstract BlockData getBlockData(Block block);
	public abstract Material getMaterialFromLegacy(Material legacyMaterial, byte data);
	public abstract void setBlockData(Block block, BlockData blockData, boolean physics);
	/**
	 * The Nullable methods may return null, so callers must check their results.
	 */
	@Nullable
	public abstract BlockData parseBlockData(String rawValue);
	@Nullable
	public abstract BlockData createBlockData(Material material);
	@Nullable
	public abstract BlockData createBlockDataFromName(Material material, String rawValue);

	public void setBlockData(Block block, BlockData blockData){
		// Defaults physics to true for the three-argument form.
		setBlockData(block, blockData, true);
	}

	public abstract String serializeBlockData(BlockData blockData);

	@Nullable
	public abstract Material getMaterialById(int id);
}
