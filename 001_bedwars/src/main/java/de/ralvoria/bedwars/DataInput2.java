package de.ralvoria.bedwars;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads what {@link DataOutput2} wrote: the big-endian values of {@link DataInputStream}, plus
 * strings (UTF-8) and byte arrays that are preceded by their length as an int, and tag types.
 * The added reads raise an {@link UncheckedIOException} when the stream fails or ends early.
 */
public class DataInput2 extends DataInputStream {

	public DataInput2(InputStream in) {
		super(in);
	}

	/**
	 * Reads a byte array preceded by its length.
	 */
	public byte[] readByteArray() {
		try {
			final int length = readInt();

			if (length < 0)
				throw new IOException("Negative array length " + length);

			return readByteArray(length);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Reads exactly length bytes.
	 */
	public byte[] readByteArray(int length) {
		final byte[] bytes = new byte[length];

		try {
			readFully(bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		return bytes;
	}

	/**
	 * Reads a UTF-8 string preceded by its length in bytes.
	 */
	public String readString() {
		return new String(readByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Reads a tag type by its id.
	 *
	 * @throws UncheckedIOException when no type has the id that was read
	 */
	public TagType readTagType() {
		try {
			final byte id = readByte();
			final TagType type = TagType.getById(id);

			if (type == null)
				throw new IOException("Unknown tag type id " + id);

			return type;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
