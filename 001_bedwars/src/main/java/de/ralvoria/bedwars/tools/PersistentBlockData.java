package de.ralvoria.bedwars.tools;

import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.Block;

/**
 * A block's type together with its state (facing, color, ...), kept in a form that can be written
 * to and read from text and placed again later. How the state is kept depends on the server's
 * version; the factories pick the fitting implementation.
 */
public interface PersistentBlockData {

	Material getMaterial();

	/**
	 * Sets the block to this type and state.
	 *
	 * @param block the block to change
	 * @param applyPhysics whether neighbours get a physics update
	 */
	void place(Block block, boolean applyPhysics);

	/**
	 * Same as {@link #place(Block, boolean)}.
	 */
	default void apply(Block block, boolean applyPhysics) {
		// Same arguments, same result: apply and place can be used interchangeably.
		place(block, applyPhysics);
	}

	/**
	 * The text form that {@link #parse(String)} reads back.
	 */
	String getAsString();

	boolean matches(PersistentBlockData data);

	/**
	 * Whether the block currently has this type and state.
	 */
	boolean matches(Block block);

	/**
	 * This data in the given color, where the type has colored variants.
	 */
	PersistentBlockData getDyedData(DyeColor color);


	/**
	 * Reads the text form of {@link #getAsString()}.
	 *
	 * @return null if the text names no valid block data
	 */
	public static @Nullable PersistentBlockData parse(String str) {
		// Each of these factories delegates to the API layer, which picks the implementation for
		// the running server version.
		return BedwarsAPILayer.INSTANCE.blockDataParse(str);
	}

	/**
	 * The type and state that the block has now.
	 */
	public static PersistentBlockData fromBlock(Block block) {
		return BedwarsAPILayer.INSTANCE.blockDataFromBlock(block);
	}

	/**
	 * The material with its default state.
	 */
	public static PersistentBlockData fromMaterial(Material material) {
		return BedwarsAPILayer.INSTANCE.blockDataFromMaterial(material);
	}
}
