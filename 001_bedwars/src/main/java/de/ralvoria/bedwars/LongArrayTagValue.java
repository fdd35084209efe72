/*
 * Tag holding an array of longs: write stores the element count and then each long, read consumes
 * them in the same order to rebuild the array, and toJson turns it into a JSON array of numbers.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonArray;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import lombok.SneakyThrows;

/**
 * Array containing longs
 */
public class LongArrayTagValue extends Tag<long[]> {

	public LongArrayTagValue(long... value) {
		super(value);
	}

	@Override
	public TagType getType() {
		return TagType.ARRAY_LONG;
	}

	@Override
	@SneakyThrows
	void write(final DataOutput2 out) {
		// The length goes out as an int followed by 8 bytes per long.
		out.writeInt(value.length);

		for (long l : value)
			out.writeLong(l);
	}

	@SneakyThrows
	static LongArrayTagValue read(final DataInput2 in) {
		// The count read first sizes the array; a negative count makes the allocation throw
		// NegativeArraySizeException.
		final long[] value = new long[in.readInt()];

		for (int a = 0; a < value.length; ++a)
			value[a] = in.readLong();

		return new LongArrayTagValue(value);
	}

	@Override
	public JsonElement toJson() {
		final JsonArray arr = new JsonArray();

		for (long l : value)
			arr.add(l);

		return arr;
	}
}
