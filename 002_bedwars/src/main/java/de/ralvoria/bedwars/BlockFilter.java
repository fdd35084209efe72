package de.ralvoria.bedwars;

import org.bukkit.World;

public interface BlockFilter {

	/**
	 * @return true if the blocks of the given chunk section should be iterated
	 */
	boolean test(World world, int x, int y, int z);

	/**
	 * Default of BlockUtils.iterateBlocks, where every section is visited.
	 */
	static BlockFilter acceptAll(){
		return (world, x, y, z) -> true;
	}

}
