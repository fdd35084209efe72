/*
 * Stores a block as a material and a numeric data byte for version 12 or older. It converts to and
 * from a "name" or "name:data" string, and recolors blocks through BedwarsMaterial lookups.
 */
package de.ralvoria.bedwars.versions.blockdata;

import de.ralvoria.bedwars.ItemStackFactory;
import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.ItemKind;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.Materials;
import de.ralvoria.bedwars.util.BedwarsUtil;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class LegacyBlockData implements BlockData {

	private final Material material;
	private final byte data;

	public LegacyBlockData(Material material){
		this(material, (byte) 0);
	}

	public LegacyBlockData(Material material, byte data){
		this.material = material;
		this.data = data;
	}

	@Override
	public Material getMaterial(){
		return material;
	}

	@Override
	public void applyToBlock(Block block, boolean applyPhysics){
		// Writes the block through the material's numeric ID together with the data byte.
		block.setTypeIdAndData(material.getId(), data, applyPhysics);
	}

	@Override
	public String getAsString(){
		// get material name
		return Materials.toString(material) +
				(data != 0 ? ":" + data : "");
	}

	@Override
	public boolean isSimilarTo(BlockData bd){
		// Blocks of the other implementation never match, and legacy blocks need the same material
		// and the same data.
		if(!(bd instanceof LegacyBlockData))
			return false;

		final LegacyBlockData bd2 = (LegacyBlockData) bd;

		return material == bd2.material && data == bd2.data;
	}

	@Override
	public BlockData withColor(DyeColor color){
		final BedwarsMaterial mat = BedwarsMaterial.findByMaterial(material, ItemKind.BLOCK);

		// Blocks with no matching block-kind BedwarsMaterial, or with one that has no data, come
		// back unchanged.
		if(mat == null || mat.getData() == null)
			return this;

		final ItemStack stack = ItemStackFactory.create(BedwarsMaterial.getByColor(mat.getData().getType(), color));

		// The colored variant's item durability becomes the new data byte.
		return new LegacyBlockData(stack.getType(), (byte) stack.getDurability());
	}

	@Nullable
	public static LegacyBlockData fromString(String s){
		final String[] parts = s.split(":");

		// get material variable
		final Material material = Materials.getMaterialByName(parts[0]);

		// check
		if(material == null)
			return null;

		// get data
		byte data = 0;

		// The data is taken only from the second part, and only if it passes the byte check.
		// Otherwise it stays 0, and any further ":" parts are ignored.
		if(parts.length >= 2 && BedwarsUtil.isByte(parts[1]))
			data = Byte.parseByte(parts[1]);

		// return instance
		return new LegacyBlockData(Materials.toCurrentMaterial(material), data);
	}

	public static LegacyBlockData fromBlock(Block block){
		return new LegacyBlockData(block.getType(), block.getData());
	}
}
