/*
 * Wraps a Bukkit BlockData so it can be placed, compared, stored as a string and recolored through
 * the PersistentBlockData interface. Each call that reads a world block or builds new block data
 * goes through the adapter returned by ServerVersion.getNms(), cast to BlockDataVersionAdapter.
 * That adapter must be in place before any method or factory here runs. parse turns a text string
 * into a wrapper, or null when no fallback succeeds.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.PersistentBlockData;
import de.ralvoria.bedwars.tools.Validate;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

public class BlockDataWrapper implements PersistentBlockData {

	private final BlockData blockData;

	public BlockDataWrapper(BlockData blockData) {
		Validate.notNull(blockData, "data");

		this.blockData = blockData;
	}

	@Override
	public Material getMaterial() {
		return this.blockData.getMaterial();
	}

	@Override
	public void place(Block block, boolean physics) {
		((BlockDataVersionAdapter) ServerVersion.getNms()).setBlockDataSafe(block, this.blockData, physics);
	}

	@Override
	public String getAsString() {
		// Passing true asks Bukkit to leave out properties that were never set, so the string
		// holds only explicitly given state.
		return this.blockData.getAsString(true);
	}

	@Override
	public boolean matches(PersistentBlockData other) {
		// Only other wrappers can match, so any other PersistentBlockData implementation always
		// compares unequal.
		if (!(other instanceof BlockDataWrapper))
			return false;

		return ((BlockDataWrapper) other).blockData.matches(this.blockData);
	}

	@Override
	public boolean matches(Block block) {
		// The type comparison comes first, so the adapter is only asked for the block's data when
		// the materials agree.
		if (this.blockData.getMaterial() != block.getType())
			return false;

		return this.blockData.matches(((BlockDataVersionAdapter) ServerVersion.getNms()).getBlockDataOf(block));
	}

	@Override
	public PersistentBlockData getDyedData(DyeColor color) {
		final Material material = this.blockData.getMaterial();
		final Material dyedMaterial = MaterialUtil.getColored(material, color);

		// When the material has no colored variant for this color, the same material comes back,
		// and the unchanged wrapper is reused.
		if (dyedMaterial == material)
			return this;

		final BlockDataVersionAdapter nms = (BlockDataVersionAdapter) ServerVersion.getNms();
		// Removes the block's name from its full string and leaves only the state part, for
		// example "name[facing=north]" becomes "[facing=north]". That state is then applied to the
		// dyed material, so its properties carry over.
		final String state = this.blockData
				.getAsString()
				.replace(nms.getBlockDataName(this.blockData), "");

		return new BlockDataWrapper(nms.createBlockDataWithState(dyedMaterial, state));
	}

	// ------- HELPER -------

	public static @Nullable BlockDataWrapper parse(String raw) {
		final BlockDataVersionAdapter nms = (BlockDataVersionAdapter) ServerVersion.getNms();

		// Three attempts in order: the raw text, the text with a "minecraft:" prefix, then the
		// default data of a material parsed from the text.
		BlockData blockData = nms.parseBlockData(raw);

		// try with minecraft: prefix
		if (blockData == null && !raw.toLowerCase().startsWith("minecraft:"))
			blockData = nms.parseBlockData("minecraft:"+ raw);

		// fall back to the default block data of the material with that name
		if (blockData == null) {
			final Material material = MaterialUtil.parseMaterial(raw);

			if (material != null)
				blockData = nms.getDefaultBlockData(MaterialUtil.toBlockMaterial(material));
		}

		return blockData != null ? new BlockDataWrapper(blockData) : null;
	}

	public static BlockDataWrapper fromBlock(Block block) {
		return new BlockDataWrapper(((BlockDataVersionAdapter) ServerVersion.getNms()).getBlockDataOf(block));
	}

	public static BlockDataWrapper fromMaterial(Material material) {
		return new BlockDataWrapper(
				((BlockDataVersionAdapter) ServerVersion.getNms())
						.getDefaultBlockData(MaterialUtil.toBlockMaterial(material)));
	}
}
