/*
 * Holds an int array of type ARRAY_INTEGER. writeValue writes it as a length and then the
 * elements, and readFrom reads them back in that order.
 */
package de.ralvoria.bedwars.flag;

import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

import java.util.Arrays;

public class IntArrayFlag extends Value<int[]> {

	public IntArrayFlag(int[] value) {
		super(value);
	}

	@Override
	public FlagType getType() {
		return FlagType.ARRAY_INTEGER;
	}

	@Override
	protected void writeValue(BufferedWriteStream stream) {
		// Length as an int, then 4 bytes per int
		stream.writeSignedInt(this.value.length);

		for (int i : this.value)
			stream.writeSignedInt(i);
	}

	static IntArrayFlag readFrom(BufferedReadStream stream) {
		final int[] value = new int[stream.readSignedInt()];

		for (int i = 0; i < value.length; i++)
			value[i] = stream.readSignedInt();

		return new IntArrayFlag(value);
	}

	@Override
	public String serialize() {
		// This is overridden because String.valueOf on an int array prints its type and hash
		// rather than its elements; with it, the array {1, 2} gives "[1, 2]".
		return Arrays.toString(this.value);
	}
}
