/*
 * Tag holding a single byte, serialized as one byte, exposed in JSON as a number and returned by
 * getByte.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonPrimitive;
import lombok.SneakyThrows;

/**
 * Number Type
 */
public class ByteTag2 extends NumberTag<Byte> {

	public ByteTag2(byte value) {
		super(value);
	}

	@Override
	public TagType getType() {
		return TagType.BYTE;
	}

	@Override
	@SneakyThrows
	void write(final DataOutput2 out) {
		out.writeByte(value);
	}

	/**
	 * Reader paired with write; it consumes exactly one byte, so the stream position must sit on
	 * this tag's payload.
	 */
	@SneakyThrows
	static ByteTag2 read(final DataInput2 in) {
		return new ByteTag2(in.readByte());
	}

	@Override
	public JsonElement toJson() {
		return new JsonPrimitive(value);
	}

	@Override
	public byte getByte() {
		return value;
	}
}
