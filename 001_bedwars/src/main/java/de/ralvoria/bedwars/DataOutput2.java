package de.ralvoria.bedwars;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes what {@link DataInput2} reads: the big-endian values of {@link DataOutputStream}, plus
 * strings (UTF-8) and byte arrays that are preceded by their length as an int, and tag types.
 * The added writes raise an {@link UncheckedIOException} when the stream fails.
 */
public class DataOutput2 extends DataOutputStream {

	public DataOutput2(OutputStream out) {
		super(out);
	}

	/**
	 * Writes the length of the array as an int, then its bytes.
	 */
	public void writeByteArray(byte[] bytes) {
		try {
			writeInt(bytes.length);
			write(bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes the string in UTF-8, preceded by its length in bytes.
	 */
	public void writeString(String str) {
		writeByteArray(str.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes the id of the type as one byte.
	 */
	public void writeTagType(TagType type) {
		try {
			writeByte(type.getId());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
