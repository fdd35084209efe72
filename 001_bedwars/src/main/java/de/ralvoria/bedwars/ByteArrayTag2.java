/*
 * Tag wrapping a byte array. Serialization leaves the length encoding to writeByteArray and
 * readByteArray, JSON lists each byte as a number, and toString prints the values in brackets.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonArray;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;

/**
 * Array containing bytes
 */
public class ByteArrayTag2 extends Tag<byte[]> {

	public ByteArrayTag2(byte[] value) {
		super(value);
	}

	@Override
	public TagType getType() {
		return TagType.ARRAY_BYTE;
	}

	@Override
	void write(final DataOutput2 out) {
		out.writeByteArray(value);
	}

	static ByteArrayTag2 read(final DataInput2 in) {
		return new ByteArrayTag2(in.readByteArray());
	}

	@Override
	public JsonElement toJson() {
		final JsonArray arr = new JsonArray();

		for (byte b : value)
			arr.add(b);

		return arr;
	}

	@Override
	public String toString() {
		String text = "";

		// The separator goes only between elements, so {1, 2} gives "[1, 2]" and an empty array
		// gives "[]".
		for (int a = 0; a < value.length; ++a) {
			text += "" + value[a];

			if (a + 1 < value.length)
				text += ", ";
		}

		return "[" + text + "]";
	}
}
