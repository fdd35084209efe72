/*
 * Wraps a Bukkit BlockData for versions above 12. Parsing, placing, reading and creating block
 * data all go through the current VersionAdapter. Recoloring swaps the material while keeping the
 * block's properties.
 */
package de.ralvoria.bedwars.versions.blockdata;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.Materials;
import de.ralvoria.bedwars.versions.Version;
import de.ralvoria.bedwars.versions.VersionAdapter;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.Block;

public class ModernBlockData implements BlockData {

	private final org.bukkit.block.data.BlockData blockData;

	public ModernBlockData(org.bukkit.block.data.BlockData blockData){
		this.blockData = blockData;
	}

	@Override
	public Material getMaterial(){
		return blockData.getMaterial();
	}

	@Override
	public void applyToBlock(Block block, boolean applyPhysics){
		((VersionAdapter) Version.getCurrent().getAdapter())
				.applyBlockData(block, blockData, applyPhysics);
	}

	@Override
	public String getAsString(){
		// Passing true keeps only the properties that were set explicitly.
		return blockData.getAsString(true);
	}

	@Override
	public boolean isSimilarTo(BlockData bd){
		if(!(bd instanceof ModernBlockData))
			return false;

		// matches is called on the argument's data, so with parsed data only the properties set
		// there are compared. Swapping the two sides can give a different result.
		return ((ModernBlockData) bd).blockData
				.matches(this.blockData);
	}

	@Override
	public BlockData withColor(DyeColor color){
		final Material prevMat = blockData.getMaterial(),
				newMat = Materials.getDyedMaterial(prevMat, color);

		// Materials with no dyed variant return the same material, so the block comes back
		// unchanged.
		if(newMat == prevMat)
			return this;

		final VersionAdapter adapter = (VersionAdapter) Version.getCurrent().getAdapter();
		// The full state string is used here. Removing the adapter's material name keeps whatever
		// follows it, such as a bracketed property list, and createBlockData applies that to the
		// new material.
		final String properties = blockData
				.getAsString()
				.replace(adapter.getMaterialName(blockData), "");

		return new ModernBlockData(adapter.createBlockData(newMat, properties));
	}

	@Nullable
	public static ModernBlockData fromString(String s){
		final VersionAdapter adapter = (VersionAdapter) Version.getCurrent().getAdapter();

		// try parse it
		org.bukkit.block.data.BlockData bukkitBD = adapter.parseBlockData(s);

		// A failed parse is retried once with the "minecraft:" prefix added. Input that already
		// starts with that prefix, in any case, is not retried.
		if(bukkitBD == null && !s.toLowerCase().startsWith("minecraft:"))
			bukkitBD = adapter.parseBlockData("minecraft:" + s);
		// As a last resort the text is read as a plain material name and given default block data.
		// If that fails too, the method returns null.
		if(bukkitBD == null){
			final Material type = Materials.getMaterialByName(s); // fallback: use material

			if(type != null)
				bukkitBD = adapter.createBlockData(Materials.toCurrentMaterial(type));
		}

		return bukkitBD != null ? new ModernBlockData(bukkitBD) : null;
	}

	public static ModernBlockData fromBlock(Block block){
		return new ModernBlockData(((VersionAdapter) Version.getCurrent().getAdapter())
				.getBlockData(block));
	}

	public static ModernBlockData fromMaterial(Material material){
		return new ModernBlockData(((VersionAdapter) Version.getCurrent().getAdapter())
				.createBlockData(Materials.toCurrentMaterial(material)));
	}
}
