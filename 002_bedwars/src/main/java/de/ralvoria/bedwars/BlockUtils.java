/*
 * Version-aware helpers for blocks: recolouring wool-like blocks, finding the block a sign hangs
 * on, recognising signs and skulls by material name, and lazily iterating every block in a box.
 * The box iterator walks 16-block sections with iterateChunkCoords and lets a BlockFilter skip
 * whole sections. Inside each section it walks the offsets with a second iterateChunkCoords.
 * Version checks use ServerVersion's current handler.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.material.Sign;

public class BlockUtils {

	public static Block setWoolColor(Block block, @Nullable DyeColor newColor){
		final Material type = block.getType();

		// Up to 1.12 a colour is a data value on the same material, and a null colour leaves it as
		// it is. Later versions use one material per colour.
		if(ServerVersion.getCurrentHandler().getVersion() <= 12){
			if(newColor != null && (type == Material.WOOL ||
				type == Material.STAINED_CLAY ||
				type == Material.STAINED_GLASS ||
				type == Material.STAINED_GLASS_PANE)){

				block.setData(newColor.getWoolData());
			}
		}else{
			// A null colour is passed on to the lookup as is, and the block is only changed when
			// the mapped material differs.
			final Material newType = MaterialNames.getColoredVariant(type, newColor);

			if(newType != type)
				block.setType(newType);
		}

		return block;
	}

	public static Block getSignSupport(Block signBlock){
		// Standing signs rest on the block below; only wall signs change the face.
		BlockFace face = BlockFace.DOWN;

		if(ServerVersion.getCurrentHandler().getVersion() >= 13){
			final BlockData baseBlockData = signBlock.getBlockData();

			// A wall sign faces away from its wall, so the support lies on the opposite face.
			if(baseBlockData instanceof WallSign)
				face = ((WallSign) baseBlockData).getFacing().getOppositeFace();
		}else if(signBlock.getType() == Material.WALL_SIGN)
			face = ((Sign) signBlock.getState().getData()).getAttachedFace();

		return signBlock.getRelative(face);
	}

	public static boolean isSign(Block block){
		return block.getType().name().contains("SIGN");
	}

	public static boolean isSkull(Block block){
		final String name = block.getType().name();

		if(ServerVersion.getCurrentHandler().getVersion() >= 13)
			return name.equals("PLAYER_HEAD") || name.equals("PLAYER_WALL_HEAD");
		else
			return name.contains("SKULL");
	}

	public static Iterator<Block> iterateBlocks(Location pos, int sizeX, int sizeY, int sizeZ){
		return iterateBlocks(pos, sizeX, sizeY, sizeZ, BlockFilter.matchAll());
	}

	/**
	 * The box is inclusive at both ends, from pos to pos plus size on each axis, so size 0 yields
	 * only the block at pos.
	 */
	public static Iterator<Block> iterateBlocks(Location pos, final int sizeX, final int sizeY, final int sizeZ, BlockFilter blockFilter){
		Validate.isTrue(sizeX >= 0, "sizeX less than 0");
		Validate.isTrue(sizeY >= 0, "sizeY less than 0");
		Validate.isTrue(sizeZ >= 0, "sizeZ less than 0");

		return new Iterator<Block>() {
			// >> 4 is a floor division by 16, so block -1 lies in section -1, not 0.
			final int minChunkX = pos.getBlockX() >> 4;
			final int minChunkY = pos.getBlockY() >> 4;
			final int minChunkZ = pos.getBlockZ() >> 4;
			final int maxChunkX = (pos.getBlockX() + sizeX) >> 4;
			final int maxChunkY = (pos.getBlockY() + sizeY) >> 4;
			final int maxChunkZ = (pos.getBlockZ() + sizeZ) >> 4;

			final Iterator<int[]> chunkCoords = iterateChunkCoords(
				new int[]{minChunkX, minChunkY, minChunkZ},
				new int[]{maxChunkX, maxChunkY, maxChunkZ}
			);
			Iterator<int[]> innerCoords = null;
			int[] chunkCoord = null, blockOffset = null;

			// peeked marks that advance has already positioned blockOffset, so repeated hasNext
			// calls do not skip blocks.
			boolean peeked = false;

			@Override
			public boolean hasNext(){
				return advance();
			}

			@Override
			public Block next(){
				return nextBlock();
			}

			public Block nextBlock(){
				if(!advance())
					throw new NoSuchElementException();

				peeked = false;
				return pos.getWorld().getBlockAt(
					blockOffset[0] + (chunkCoord[0] << 4),
					blockOffset[1] + (chunkCoord[1] << 4),
					blockOffset[2] + (chunkCoord[2] << 4)
				);
			}

			private boolean advance(){
				if(peeked)
					return blockOffset != null;

				peeked = true;
				if(innerCoords != null && innerCoords.hasNext()){
					blockOffset = innerCoords.next();
					return true;
				}

				while(chunkCoords.hasNext()){
					chunkCoord = chunkCoords.next();
					if(!blockFilter.test(pos.getWorld(), chunkCoord[0], chunkCoord[1], chunkCoord[2]))
						continue;

					// Inner sections use all offsets 0 to 15 and edge sections are clipped to the
					// box. Example: pos x 20 and sizeX 20 give sections 1 to 2, with x offsets
					// 4..15 in section 1 and 0..8 in section 2, ending at block 40.
					int minStartX = 0, minStartY = 0, minStartZ = 0;
					int maxEndX = 15, maxEndY = 15, maxEndZ = 15;

					if(chunkCoord[0] == minChunkX)
						minStartX = Math.floorMod(pos.getBlockX(), 16);
					if(chunkCoord[1] == minChunkY)
						minStartY = Math.floorMod(pos.getBlockY(), 16);
					if(chunkCoord[2] == minChunkZ)
						minStartZ = Math.floorMod(pos.getBlockZ(), 16);
					if(chunkCoord[0] == maxChunkX)
						maxEndX = Math.floorMod(pos.getBlockX() + sizeX, 16);
					if(chunkCoord[1] == maxChunkY)
						maxEndY = Math.floorMod(pos.getBlockY() + sizeY, 16);
					if(chunkCoord[2] == maxChunkZ)
						maxEndZ = Math.floorMod(pos.getBlockZ() + sizeZ, 16);

					innerCoords = iterateChunkCoords(
						new int[]{minStartX, minStartY, minStartZ},
						new int[]{maxEndX, maxEndY, maxEndZ}
					);
					// The first offset is taken directly because a fresh iterateChunkCoords starts
					// already positioned on its start value.
					blockOffset = innerCoords.next();
					return true;
				}

				blockOffset = null;
				return false;
			}
		};
	}

	private static Iterator<int[]> iterateChunkCoords(final int[] start, final int[] end){
		return new Iterator<int[]>() {
			// current is a clone, so advancing never writes into the caller's start array.
			final int[] current = start.clone();

			boolean hasCurrent = true;
			// It starts peeked with hasCurrent true, so the first next returns start itself.
			boolean peeked = true;

			@Override
			public boolean hasNext(){
				return advance();
			}

			@Override
			public int[] next(){
				return nextChunk();
			}

			public int[] nextChunk(){
				if(!advance())
					throw new NoSuchElementException();

				peeked = false;
				return current.clone();
			}

			private boolean advance(){

				if(peeked)
					return hasCurrent;

				peeked = true;

				// Counts like an odometer with index 0 fastest: from {0,0,0} to {1,1,1} it yields
				// {0,0,0}, {1,0,0}, {0,1,0}, {1,1,0} and so on, and a dimension past its end wraps
				// to start and carries into the next.
				for(int i = 0; i < current.length; i++){
					if(++current[i] <= end[i]){
						hasCurrent = true;
						return true;
					}
					current[i] = start[i];
				}

				hasCurrent = false;
				return false;
			}
		};
	}

}
