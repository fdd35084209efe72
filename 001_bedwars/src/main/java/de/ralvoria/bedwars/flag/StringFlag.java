/*
 * Holds a text value of type STRING; its data is whatever writeString writes, and readFrom reads
 * it back with readString.
 */
package de.ralvoria.bedwars.flag;

import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

public class StringFlag extends Value<String> {

	public StringFlag(String value) {
		super(value);
	}

	@Override
	public FlagType getType() {
		return FlagType.STRING;
	}

	@Override
	protected void writeValue(BufferedWriteStream stream) {
		stream.writeString(this.value);
	}

	static StringFlag readFrom(BufferedReadStream stream) {
		return new StringFlag(stream.readString());
	}
}
