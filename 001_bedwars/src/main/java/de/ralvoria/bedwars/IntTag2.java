/*
 * Tag holding one int, written and read as four bytes with writeInt and readInt, emitted as a JSON
 * number and returned by getInt.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonPrimitive;
import lombok.SneakyThrows;

/**
 * Number Type
 */
public class IntTag2 extends NumberTag<Integer> {

	public IntTag2(int value) {
		super(value);
	}

	@Override
	public TagType getType() {
		return TagType.INTEGER;
	}

	@Override
	@SneakyThrows
	void write(final DataOutput2 out) {
		out.writeInt(value);
	}

	/**
	 * Reader counterpart of write; it consumes one int from the stream.
	 */
	@SneakyThrows
	static IntTag2 read(final DataInput2 in) {
		return new IntTag2(in.readInt());
	}

	@Override
	public JsonElement toJson() {
		return new JsonPrimitive(value);
	}

	@Override
	public int getInt() {
		return value;
	}
}
