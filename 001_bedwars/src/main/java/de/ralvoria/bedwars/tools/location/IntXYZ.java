/*
 * Holds a block position as three whole numbers and builds it from a Block or Location, maps it
 * back to a block of a given world, and writes it to and reads it from a configuration map with
 * the keys x, y and z. Equality and hashing use only the three numbers, which lets it serve as a
 * map or set key.
 */
package de.ralvoria.bedwars.tools.location;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

/**
 * The position of a block: whole coordinates without a world. Equal positions are equal
 * objects, so it serves as key in sets and maps of blocks.
 */
public final class IntXYZ implements ConfigurationSerializable, Cloneable {

	private final int x, y, z;

	public IntXYZ(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public IntXYZ(Block block) {
		this(block.getX(), block.getY(), block.getZ());
	}

	/**
	 * getBlockX and its siblings round down, so x = -0.5 gives block -1, not 0.
	 */
	public IntXYZ(Location location) {
		this(location.getBlockX(), location.getBlockY(), location.getBlockZ());
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public int getZ() {
		return this.z;
	}

	public Block getBlock(World world) {
		return world.getBlockAt(this.x, this.y, this.z);
	}

	@Override
	public IntXYZ clone() {
		return new IntXYZ(this.x, this.y, this.z);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof IntXYZ))
			return false;

		final IntXYZ other = (IntXYZ) obj;

		return this.x == other.x && this.y == other.y && this.z == other.z;
	}

	@Override
	public int hashCode() {
		// Example: (1, 2, 3) gives 1, then 31 * 1 + 2 = 33, then 31 * 33 + 3 = 1026.
		int hash = this.x;

		hash = 31 * hash + this.y;
		hash = 31 * hash + this.z;

		return hash;
	}

	@Override
	public String toString() {
		return this.x + "," + this.y + "," + this.z;
	}

	@Override
	public Map<String, Object> serialize() {
		final Map<String, Object> map = new LinkedHashMap<>();

		map.put("x", this.x);
		map.put("y", this.y);
		map.put("z", this.z);

		return map;
	}

	public static IntXYZ deserialize(Map<String, Object> map) {
		// The values pass through getDouble, so numbers stored as doubles are accepted too; the
		// int cast cuts toward zero, so 2.7 gives 2 and -2.7 gives -2.
		return new IntXYZ((int) XYZ.getDouble(map, "x"), (int) XYZ.getDouble(map, "y"), (int) XYZ.getDouble(map, "z"));
	}
}
