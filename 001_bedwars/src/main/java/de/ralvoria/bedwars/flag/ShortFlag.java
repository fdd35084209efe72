/*
 * Holds a short value of type SHORT, written as two bytes with the high byte first.
 */
package de.ralvoria.bedwars.flag;

import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

public class ShortFlag extends Value<Short> {

	public ShortFlag(short value) {
		super(value);
	}

	@Override
	public FlagType getType() {
		return FlagType.SHORT;
	}

	@Override
	protected void writeValue(BufferedWriteStream stream) {
		// Two bytes, big-endian
		stream.writeByte(this.value >>> 8);
		stream.writeByte(this.value);
	}

	static ShortFlag readFrom(BufferedReadStream stream) {
		// Both bytes are read unsigned and joined, and the cast restores the sign: 0xFF then 0xFE
		// gives 65534, which casts to -2.
		return new ShortFlag((short) ((stream.readUnsignedByte() << 8) | stream.readUnsignedByte()));
	}
}
