/*
 * Tag holding an array of shorts. In binary it is stored as an int count followed by each short,
 * and in JSON as an array of numbers. The static read is the counterpart of write and consumes
 * exactly the bytes write produced.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonArray;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import lombok.SneakyThrows;

/**
 * Array containing shorts
 */
public class ShortArrayTagValue extends Tag<short[]> {

	public ShortArrayTagValue(short... value) {
		super(value);
	}

	@Override
	public TagType getType() {
		return TagType.ARRAY_SHORT;
	}

	@Override
	@SneakyThrows
	void write(final DataOutput2 out) {
		// The length goes out as an int followed by 2 bytes per short.
		out.writeInt(value.length);

		for (short s : value)
			out.writeShort(s);
	}

	@SneakyThrows
	static ShortArrayTagValue read(final DataInput2 in) {
		// The leading int is used directly as the array size; a negative count makes the
		// allocation throw NegativeArraySizeException.
		final short[] value = new short[in.readInt()];

		for (int a = 0; a < value.length; ++a)
			value[a] = in.readShort();

		return new ShortArrayTagValue(value);
	}

	@Override
	public JsonElement toJson() {
		final JsonArray arr = new JsonArray();

		// Each short is added to the JSON array as a number, in array order.
		for (short s : value)
			arr.add(s);

		return arr;
	}
}
