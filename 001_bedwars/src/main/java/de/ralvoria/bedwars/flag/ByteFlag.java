/*
 * Wraps a single byte as a flag of type BYTE; writeValue emits it with writeByte and the
 * package-private readFrom reads it back with readByte.
 */
package de.ralvoria.bedwars.flag;

import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

public class ByteFlag extends Value<Byte> {

	public ByteFlag(byte value) {
		super(value);
	}

	@Override
	public FlagType getType() {
		return FlagType.BYTE;
	}

	@Override
	protected void writeValue(BufferedWriteStream stream) {
		stream.writeByte(this.value);
	}

	static ByteFlag readFrom(BufferedReadStream stream) {
		return new ByteFlag(stream.readByte());
	}
}
