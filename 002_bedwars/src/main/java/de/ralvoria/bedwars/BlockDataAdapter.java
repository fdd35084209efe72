/*
 * Wraps the Bukkit BlockData API: it reads and writes a block's data and builds BlockData from a
 * string, a material, or a material plus state. It also maps spawn-egg items to and from entity
 * types through the material naming pattern NAME_SPAWN_EGG. Setting bed facing, legacy material
 * lookup and turning BlockData into a string stay abstract for subclasses.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.Helper;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

public abstract class BlockDataAdapter extends UiAdapter{

	public BlockDataAdapter(int protocolVersion){
		super(protocolVersion);
	}

	// block
	public BlockData getBlockData3(Block block){
		return block.getBlockData();
	}

	// block
	public void setBlockData3(Block block, BlockData blockData, boolean applyPhysics){
		block.setBlockData(blockData, applyPhysics);
	}

	public BlockData createBlockDataFromString(String data){
		try{
			return Bukkit.getServer().createBlockData(data);
		}catch(IllegalArgumentException e){
			// A string that cannot be parsed yields null instead of an exception, so callers must
			// check the result for null.
			return null;
		}
	}

	public BlockData createBlockDataFromMaterial(Material material){
		return Bukkit.getServer().createBlockData(material);
	}

	public BlockData createBlockDataWithState(Material material, String state){
		return Bukkit.getServer().createBlockData(material, state);
	}

	/**
	 * Sets the facing of a bed block and whether it is the head or the foot part
	 */
	public abstract void setBedFacing(Block bed, BlockFace face, boolean head);

	// block
	public abstract Material getLegacyMaterial(Material type, byte data);

	public abstract String getBlockDataString(BlockData blockData);

	// +++

	@Override
	public ItemStack setSpawnEggType(ItemStack stack, EntityType type){
		try{
			// The egg material comes from the entity name, e.g. ZOMBIE gives ZOMBIE_SPAWN_EGG; a
			// type with no such material falls back to the sheep egg.
			stack.setType(Material.valueOf(type.name() + "_SPAWN_EGG"));
		}catch(IllegalArgumentException e){
			stack.setType(Material.SHEEP_SPAWN_EGG);
		}

		return stack;
	}

	@Override
	public EntityType getSpawnEggType(ItemStack stack){
		// Reverses setSpawnEggType by stripping the suffix, e.g. ZOMBIE_SPAWN_EGG gives the name
		// ZOMBIE, which is then looked up by Helper.
		return Helper.get().getEntityTypeByName(stack.getType().name().replace("_SPAWN_EGG", ""));
	}
}
