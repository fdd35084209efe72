/*
 * Holds a mutable x, y, z position without a world, and makes a Location or Block from it once a
 * World is supplied. Block coordinates come from flooring each double. serialize writes the keys
 * x, y and z, and deserialize reads them back, so a stored position survives a round trip through
 * a configuration. add changes the instance itself, so callers that share one instance all see the
 * move, and clone gives an independent copy.
 */
package de.ralvoria.bedwars.tools.location;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

/**
 * A position (x, y, z) without a world. It can be stored in configurations and turned into a
 * {@link Location} once the world is known.
 */
public class XYZ implements ConfigurationSerializable, Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Protected and mutable through the setters and add, so an instance is not safe to share as a
	 * map key while it can still change.
	 */
	protected double x, y, z;

	public XYZ() {
		this(0, 0, 0);
	}

	public XYZ(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public XYZ(Location location) {
		this(location.getX(), location.getY(), location.getZ());
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

	public double getZ() {
		return this.z;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setZ(double z) {
		this.z = z;
	}

	public int getBlockX() {
		// Math.floor rounds toward negative infinity, unlike a plain cast: -0.5 gives block -1
		// here, where (int) -0.5 would give 0.
		return (int) Math.floor(this.x);
	}

	public int getBlockY() {
		return (int) Math.floor(this.y);
	}

	public int getBlockZ() {
		return (int) Math.floor(this.z);
	}

	/**
	 * Moves this position and returns it.
	 */
	public XYZ add(double x, double y, double z) {
		// Changes this instance in place; returning this only allows calls to be chained.
		this.x += x;
		this.y += y;
		this.z += z;

		return this;
	}

	/**
	 * The square root is skipped: (0,0,0) against (3,4,0) gives 25, not 5.
	 */
	public double distanceSquared(XYZ other) {
		final double dx = this.x - other.x, dy = this.y - other.y, dz = this.z - other.z;

		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * Whether both stand in the same block.
	 */
	public boolean equalsBlockCoords(Location location) {
		return getBlockX() == location.getBlockX()
				&& getBlockY() == location.getBlockY()
				&& getBlockZ() == location.getBlockZ();
	}

	public Location toLocation(World world) {
		return new Location(world, this.x, this.y, this.z);
	}

	public Block getBlock(World world) {
		return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
	}

	@Override
	public XYZ clone() {
		try {
			// A shallow copy is enough because all three fields are primitives.
			return (XYZ) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing exact classes means an instance of a subclass never equals a plain XYZ.
		if (obj == null || obj.getClass() != getClass())
			return false;

		final XYZ other = (XYZ) obj;

		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
		// Double.hashCode below.
		return Double.compare(this.x, other.x) == 0
				&& Double.compare(this.y, other.y) == 0
				&& Double.compare(this.z, other.z) == 0;
	}

	@Override
	public int hashCode() {
		int hash = Double.hashCode(this.x);

		hash = 31 * hash + Double.hashCode(this.y);
		hash = 31 * hash + Double.hashCode(this.z);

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

	public static XYZ deserialize(Map<String, Object> map) {
		return new XYZ(getDouble(map, "x"), getDouble(map, "y"), getDouble(map, "z"));
	}

	/**
	 * A Number is widened directly, and any other non-null value is parsed from its text, so
	 * "12.5" gives 12.5 and non-numeric text throws NumberFormatException. A missing key gives 0.
	 */
	static double getDouble(Map<String, Object> map, String key) {
		final Object value = map.get(key);

		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value != null)
			return Double.parseDouble(value.toString());

		return 0;
	}
}
