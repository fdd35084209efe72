package de.ralvoria.bedwars.tools.location;

/**
 * A position that can't be changed: the setters and {@link #add(double, double, double)} throw
 * {@link UnsupportedOperationException}. A clone of it is an ordinary, changeable {@link XYZ}.
 */
public class ImmutableXYZ extends XYZ {

	/**
	 * The XYZ constructor assigns the fields directly, not through the setters, so construction
	 * doesn't throw.
	 */
	public ImmutableXYZ(double x, double y, double z) {
		super(x, y, z);
	}

	@Override
	public void setX(double x) {
		throw new UnsupportedOperationException("The position is immutable");
	}

	@Override
	public void setY(double y) {
		throw new UnsupportedOperationException("The position is immutable");
	}

	@Override
	public void setZ(double z) {
		throw new UnsupportedOperationException("The position is immutable");
	}

	@Override
	public XYZ add(double x, double y, double z) {
		throw new UnsupportedOperationException("The position is immutable");
	}

	@Override
	public XYZ clone() {
		return new XYZ(this.x, this.y, this.z);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Only another ImmutableXYZ can be equal. An XYZ with the same coordinates isn't, which
		// matches XYZ.equals and its class check in both directions.
		if (!(obj instanceof XYZ) || obj.getClass() != ImmutableXYZ.class)
			return false;

		final XYZ other = (XYZ) obj;

		return Double.compare(this.x, other.x) == 0
				&& Double.compare(this.y, other.y) == 0
				&& Double.compare(this.z, other.z) == 0;
	}
}
