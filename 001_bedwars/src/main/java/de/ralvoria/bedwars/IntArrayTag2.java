/*
 * Tag holding an int array, serialized as a length prefix followed by each int, and shown in JSON
 * as an array of numbers. Long arrays are converted to ints and back through BitPacking, both on
 * construction and in getLongArray.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonArray;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import lombok.SneakyThrows;

/**
 * Array containing integers
 */
public class IntArrayTag2 extends Tag<int[]> {

	public IntArrayTag2(int... value) {
		super(value);
	}

	@Override
	public TagType getType() {
		return TagType.ARRAY_INTEGER;
	}

	/**
	 * Converts longs through BitPacking; what happens to values outside the int range is up to
	 * that converter.
	 */
	public IntArrayTag2(long... value) {
		this(BitPacking.toInts(value));
	}

	@Override
	@SneakyThrows
	void write(final DataOutput2 out) {
		// The length is written as a short and read back unsigned, so arrays of up to 65535 ints
		// round-trip.
		out.writeShort(value.length);

		for (int i : value)
			out.writeInt(i);
	}

	@SneakyThrows
	static IntArrayTag2 read(final DataInput2 in) {
		// The array is sized from the prefix, so an empty array reads back as zero ints with no
		// further bytes consumed.
		final int[] value = new int[in.readUnsignedShort()];

		for (int a = 0; a < value.length; ++a)
			value[a] = in.readInt();

		return new IntArrayTag2(value);
	}

	@Override
	public JsonElement toJson() {
		final JsonArray arr = new JsonArray();

		for (int i : value)
			arr.add(i);

		return arr;
	}

	/**
	 * Converts on every call through BitPacking, so the result is a new array each time.
	 */
	public long[] getLongArray() {
		return BitPacking.toLongs(value);
	}

}
