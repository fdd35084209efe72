package de.ralvoria.bedwars;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class NbtInputWrapper extends DataInputStream {

	public NbtInputWrapper(InputStream in){
		super(in);
	}

	public String readString() throws IOException {
		return new String(readPrefixedBytes(), StandardCharsets.UTF_8);
	}

	public byte[] readPrefixedBytes() throws IOException {
		// 4-byte big-endian length as written by writePrefixedBytes. A negative length throws, and
		// a short stream throws EOFException.
		final int len = readInt();
		final byte[] data = new byte[len];
		readFully(data);
		return data;
	}

	public byte[] readBytes(int len) throws IOException {
		final byte[] data = new byte[len];
		readFully(data);
		return data;
	}

}
