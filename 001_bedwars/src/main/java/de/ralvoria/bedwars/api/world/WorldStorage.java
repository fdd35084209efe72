package de.ralvoria.bedwars.api.world;

import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.SpecialBlock;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.api.world.hologram.HologramSkinType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * What the plug-in keeps for a world: its special blocks (signs, skulls, ...) and its holograms.
 */
public interface WorldStorage {
	
	World asBukkit();
	
	Collection<SpecialBlock> getBlocks();
	
	int getBlocksAmount();
	
	/**
	 * Null when no special block is registered at that position.
	 */
	@Nullable SpecialBlock getBlock(int x, int y, int z);
	
	/**
	 * Only the block's coordinates are used, so the Block's world is never compared with this
	 * storage.
	 */
	default @Nullable SpecialBlock getBlock(Block block){
		return getBlock(block.getX(), block.getY(), block.getZ());
	}
	
	/**
	 * Adds a special block at the given position, replacing the one that was there.
	 *
	 * @return the new block, or null when adding it was cancelled
	 */
	@Nullable SpecialBlock addBlock(BlockType type, int x, int y, int z);
	
	/**
	 * Only the block's coordinates are used, so a block of another world lands at the same
	 * position in this one.
	 */
	default @Nullable SpecialBlock addBlock(BlockType type, Block block){
		return addBlock(type, block.getX(), block.getY(), block.getZ());
	}
	
	Collection<HologramEntity> getHolograms();
	
	int getHologramsAmount();
	
	/**
	 * Only the holograms with that skin type, as an array.
	 */
	HologramEntity[] getHolograms(HologramSkinType skin);
	
	/**
	 * Only the holograms with that controller type, as an array.
	 */
	HologramEntity[] getHolograms(HologramControllerType controllerType);
	
	/**
	 * Holograms within the radius of the location.
	 */
	Collection<HologramEntity> getNearbyHolograms(Location location, double radius);
	
	/**
	 * Spawns a hologram that looks like the given skin and has no controller.
	 */
	HologramEntity spawnHologram(HologramSkinType skin, Location location);
	
	/**
	 * Spawns a hologram that is run by a controller of the given type, with the controller's skin.
	 */
	HologramEntity spawnHologram(HologramControllerType controllerType, Location location);
}
