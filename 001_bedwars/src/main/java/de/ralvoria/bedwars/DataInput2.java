/*
 * Reads the framing that DataOutput2 writes: byte arrays and UTF-8 strings prefixed by a four-byte
 * length, and tag types as one id byte. Read errors come out unchecked through SneakyThrows rather
 * than as declared IOExceptions.
 */
package de.ralvoria.bedwars;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

public class DataInput2 extends DataInputStream {

	public DataInput2(InputStream in){
		super(in);
	}

	public String readString() {
		return new String(readByteArray(), StandardCharsets.UTF_8);
	}

	@SneakyThrows
	public byte[] readByteArray() {
		// 4-byte big-endian length as written by writeByteArray. A negative length throws, and
		// a short stream throws EOFException.
		final int len = readInt();
		final byte[] data = new byte[len];
		readFully(data);
		return data;
	}

	@SneakyThrows
	public byte[] readByteArray(int len) {
		final byte[] data = new byte[len];
		readFully(data);
		return data;
	}

	@SneakyThrows
	public TagType readTagType() {
		final byte id = readByte();
		final TagType type = TagType.getById(id);

		if (type == null)
			throw new UncheckedIOException(new IOException("Unknown tag type id " + id));

		return type;
	}

}
