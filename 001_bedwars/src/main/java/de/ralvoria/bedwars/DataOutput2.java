package de.ralvoria.bedwars;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class NbtOutputWrapper extends DataOutputStream {

	public NbtOutputWrapper(OutputStream out){
		super(out);
	}

	/**
	 * The prefix counts UTF-8 bytes, not characters: "é" writes length 2.
	 */
	public void writeString(String string) throws IOException {
		writePrefixedBytes(string.getBytes(StandardCharsets.UTF_8));
	}

	public void writePrefixedBytes(byte[] data) throws IOException {
		writeInt(data.length);
		write(data);
	}

}
