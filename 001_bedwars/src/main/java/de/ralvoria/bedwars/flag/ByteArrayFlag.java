/*
 * Wraps a byte array as a flag of type ARRAY_BYTE, written with writeByteArray and read back by
 * readFrom; serialize gives Arrays.toString form, so bytes 1, -2, 3 become [1, -2, 3].
 */
package de.ralvoria.bedwars.flag;

import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

import java.util.Arrays;

public class ByteArrayFlag extends Value<byte[]> {

	public ByteArrayFlag(byte[] value) {
		super(value);
	}

	@Override
	public FlagType getType() {
		return FlagType.ARRAY_BYTE;
	}

	@Override
	protected void writeValue(BufferedWriteStream stream) {
		// Length as an int, then the bytes
		stream.writeByteArray(this.value);
	}

	static ByteArrayFlag readFrom(BufferedReadStream stream) {
		return new ByteArrayFlag(stream.readByteArray());
	}

	@Override
	public String serialize() {
		return Arrays.toString(this.value);
	}
}
