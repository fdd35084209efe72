/*
 * Holds a long value of type LONG, whose data on a stream is that long alone, read back by
 * readFrom in the same form.
 */
package de.ralvoria.bedwars.flag;

import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

public class LongFlag extends Value<Long> {

	public LongFlag(long value) {
		super(value);
	}

	@Override
	public FlagType getType() {
		return FlagType.LONG;
	}

	@Override
	protected void writeValue(BufferedWriteStream stream) {
		stream.writeSignedLong(this.value);
	}

	static LongFlag readFrom(BufferedReadStream stream) {
		return new LongFlag(stream.readSignedLong());
	}
}
