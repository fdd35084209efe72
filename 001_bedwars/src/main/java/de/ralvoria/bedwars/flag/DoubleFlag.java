/*
 * Wraps a double as a flag of type DOUBLE, stored as its 64-bit pattern.
 */
package de.ralvoria.bedwars.flag;

import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

public class DoubleFlag extends Value<Double> {

	public DoubleFlag(double value) {
		super(value);
	}

	@Override
	public FlagType getType() {
		return FlagType.DOUBLE;
	}

	@Override
	protected void writeValue(BufferedWriteStream stream) {
		// The IEEE 754 bits of the double as a long
		stream.writeSignedLong(Double.doubleToLongBits(this.value));
	}

	/**
	 * longBitsToDouble undoes doubleToLongBits, so 1.5 written as 0x3FF8000000000000 reads back as
	 * 1.5.
	 */
	static DoubleFlag readFrom(BufferedReadStream stream) {
		return new DoubleFlag(Double.longBitsToDouble(stream.readSignedLong()));
	}
}
