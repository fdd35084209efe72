/*
 * Mirror of DataInput2: a byte array goes out as its int length then its bytes, a string as its
 * UTF-8 bytes framed that way, and a tag type as one id byte.
 */
package de.ralvoria.bedwars;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

public class DataOutput2 extends DataOutputStream {

	public DataOutput2(OutputStream out){
		super(out);
	}

	public void writeString(String string) {
		writeByteArray(string.getBytes(StandardCharsets.UTF_8));
	}

	@SneakyThrows
	public void writeByteArray(byte[] data) {
		writeInt(data.length);
		write(data);
	}

	@SneakyThrows
	public void writeTagType(TagType type) {
		writeByte(type.getId());
	}

}
