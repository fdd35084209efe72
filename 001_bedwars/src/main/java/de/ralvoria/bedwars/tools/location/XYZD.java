package de.ralvoria.bedwars.tools.location;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;

/**
 * A position with a horizontal direction, e.g. where a bed stands and which way it faces.
 * A new position faces {@link Direction#SOUTH}.
 */
public class XYZD extends XYZ {

	private Direction direction = Direction.SOUTH;

	public XYZD() {
		super();
	}

	public XYZD(double x, double y, double z) {
		super(x, y, z);
	}

	public XYZD(double x, double y, double z, Direction direction) {
		super(x, y, z);

		setDirection(direction);
	}

	public XYZD(Location location) {
		super(location);
	}

	/**
	 * The same position; it faces like the given one if that is an XYZD, else south.
	 */
	public XYZD(XYZ position) {
		super(position.getX(), position.getY(), position.getZ());

		if (position instanceof XYZD)
			this.direction = ((XYZD) position).direction;
	}

	public Direction getDirection() {
		return this.direction;
	}

	public void setDirection(Direction direction) {
		if (direction == null)
			throw new IllegalArgumentException("direction may not be null");

		this.direction = direction;
	}

	@Override
	public XYZD clone() {
		return (XYZD) super.clone();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && ((XYZD) obj).direction == this.direction;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + this.direction.hashCode();
	}

	@Override
	public String toString() {
		return super.toString() + "," + this.direction.name();
	}

	@Override
	public Map<String, Object> serialize() {
		final Map<String, Object> map = super.serialize();

		map.put("direction", this.direction.name());

		return map;
	}

	public static XYZD deserialize(Map<String, Object> map) {
		final XYZD xyzd = new XYZD(getDouble(map, "x"), getDouble(map, "y"), getDouble(map, "z"));
		final Object rawDir = map.get("direction");

		if (rawDir != null) {
			final Direction dir = rawDir instanceof Number
					? Direction.fromLegacy(((Number) rawDir).intValue())
					: Direction.fromName(rawDir.toString());

			if (dir != null)
				xyzd.setDirection(dir);
		}

		return xyzd;
	}


	/**
	 * The four horizontal directions. The legacy ids are those of the old bed block data:
	 * 0 south, 1 west, 2 north, 3 east.
	 */
	public enum Direction {

		SOUTH(0, 0, 1, BlockFace.SOUTH),
		WEST(1, -1, 0, BlockFace.WEST),
		NORTH(2, 0, -1, BlockFace.NORTH),
		EAST(3, 1, 0, BlockFace.EAST);

		private final int legacyId;
		private final int modX, modZ;
		private final BlockFace blockFace;

		Direction(int legacyId, int modX, int modZ, BlockFace blockFace) {
			this.legacyId = legacyId;
			this.modX = modX;
			this.modZ = modZ;
			this.blockFace = blockFace;
		}

		/**
		 * How far x changes one block further in this direction (-1, 0 or 1).
		 */
		public int getModX() {
			return this.modX;
		}

		/**
		 * How far z changes one block further in this direction (-1, 0 or 1).
		 */
		public int getModZ() {
			return this.modZ;
		}

		public int toLegacy() {
			return this.legacyId;
		}

		public BlockFace asBlockFace() {
			return this.blockFace;
		}

		/**
		 * The direction of an old bed data value. Only the two lowest bits carry the direction;
		 * the higher ones (head part, occupied) are ignored.
		 *
		 * @return null for a negative value
		 */
		public static @Nullable Direction fromLegacy(int legacyId) {
			if (legacyId < 0)
				return null;

			final int id = legacyId & 3;

			for (Direction dir : values()) {
				if (dir.legacyId == id)
					return dir;
			}

			return null;
		}

		/**
		 * The direction of the given name, in any case.
		 *
		 * @return null if no direction has that name
		 */
		public static @Nullable Direction fromName(String name) {
			if (name == null)
				return null;

			try {
				return valueOf(name.trim().toUpperCase(Locale.ENGLISH));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}
}
