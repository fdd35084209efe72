/*
 * Holds a float value of type FLOAT. On a stream its data is the float's bit pattern written as
 * one int, which readFrom turns back into the same float.
 */
package de.ralvoria.bedwars.flag;

import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

public class FloatFlag extends Value<Float> {

	public FloatFlag(float value) {
		super(value);
	}

	@Override
	public FlagType getType() {
		return FlagType.FLOAT;
	}

	@Override
	protected void writeValue(BufferedWriteStream stream) {
		// The IEEE 754 bits of the float as an int
		stream.writeSignedInt(Float.floatToIntBits(this.value));
	}

	static FloatFlag readFrom(BufferedReadStream stream) {
		return new FloatFlag(Float.intBitsToFloat(stream.readSignedInt()));
	}
}
