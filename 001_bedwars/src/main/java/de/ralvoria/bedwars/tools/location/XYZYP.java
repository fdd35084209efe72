/*
 * Adds a looking direction (yaw and pitch) to an XYZ position and carries it through conversion to
 * a Bukkit Location, equality, hashing, text and configuration maps. Each override lets XYZ handle
 * x, y and z first and then adds the two angles.
 */
package de.ralvoria.bedwars.tools.location;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A position with a looking direction (yaw and pitch), e.g. a spawn point.
 */
public class XYZYP extends XYZ {

	private float yaw, pitch;

	/**
	 * Yaw and pitch stay 0 here and in the three-number constructor.
	 */
	public XYZYP() {
		super();
	}

	public XYZYP(double x, double y, double z) {
		super(x, y, z);
	}

	public XYZYP(double x, double y, double z, float yaw, float pitch) {
		super(x, y, z);

		this.yaw = yaw;
		this.pitch = pitch;
	}

	/**
	 * A copy of the other position.
	 */
	public XYZYP(XYZYP other) {
		this(other.x, other.y, other.z, other.yaw, other.pitch);
	}

	public XYZYP(Location location) {
		this(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
	}

	public float getYaw() {
		return this.yaw;
	}

	public float getPitch() {
		return this.pitch;
	}

	public void setYaw(float yaw) {
		this.yaw = yaw;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	@Override
	public Location toLocation(World world) {
		return new Location(world, this.x, this.y, this.z, this.yaw, this.pitch);
	}

	@Override
	public XYZYP clone() {
		// The cast relies on the clone of XYZ keeping the runtime class of this object.
		return (XYZYP) super.clone();
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;

		// Float.compare counts NaN as equal to NaN and 0.0 as different from -0.0, matching
		// Float.hashCode below.
		final XYZYP other = (XYZYP) obj;

		return Float.compare(this.yaw, other.yaw) == 0 && Float.compare(this.pitch, other.pitch) == 0;
	}

	@Override
	public int hashCode() {
		int hash = super.hashCode();

		hash = 31 * hash + Float.hashCode(this.yaw);
		hash = 31 * hash + Float.hashCode(this.pitch);

		return hash;
	}

	@Override
	public String toString() {
		// Example: "1.0,2.0,3.0,90.0,0.0" when XYZ writes "1.0,2.0,3.0".
		return super.toString() + "," + this.yaw + "," + this.pitch;
	}

	@Override
	public Map<String, Object> serialize() {
		final Map<String, Object> map = super.serialize();

		// The keys must match those read by deserialize.
		map.put("yaw", this.yaw);
		map.put("pitch", this.pitch);

		return map;
	}

	public static XYZYP deserialize(Map<String, Object> map) {
		// The angles come back through getDouble and are narrowed to float.
		return new XYZYP(getDouble(map, "x"), getDouble(map, "y"), getDouble(map, "z"),
				(float) getDouble(map, "yaw"), (float) getDouble(map, "pitch"));
	}
}
