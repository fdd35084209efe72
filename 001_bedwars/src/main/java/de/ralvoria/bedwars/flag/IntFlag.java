/*
 * Holds an int value of type INTEGER, whose data on a stream is that int alone; readFrom reads
 * back what writeValue writes.
 */
package de.ralvoria.bedwars.flag;

import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

public class IntFlag extends Value<Integer> {

	public IntFlag(int value) {
		super(value);
	}

	@Override
	public FlagType getType() {
		return FlagType.INTEGER;
	}

	@Override
	protected void writeValue(BufferedWriteStream stream) {
		stream.writeSignedInt(this.value);
	}

	static IntFlag readFrom(BufferedReadStream stream) {
		return new IntFlag(stream.readSignedInt());
	}
}
