package de.ralvoria.bedwars;

/**
 * A tag holding one number. Every number getter works on every number tag, converting like a
 * Java cast of the primitive.
 */
public abstract class NumberTag<T extends Number> extends Tag<T> {

	public NumberTag(T value) {
		super(value);
	}

	@Override
	public byte getByte() {
		// Narrows as a Java cast does, so 300 gives 44 as a byte.
		return this.value.byteValue();
	}

	@Override
	public short getShort() {
		return this.value.shortValue();
	}

	@Override
	public int getInt() {
		// A double 2.9 gives 2 and -2.9 gives -2, because the fraction is cut toward zero.
		return this.value.intValue();
	}

	@Override
	public long getLong() {
		return this.value.longValue();
	}

	@Override
	public float getFloat() {
		return this.value.floatValue();
	}

	@Override
	public double getDouble() {
		return this.value.doubleValue();
	}
}
