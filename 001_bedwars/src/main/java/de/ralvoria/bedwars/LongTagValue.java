/*
 * Tag holding one long, stored as the eight bytes that read consumes to rebuild it, and shown in
 * JSON as a number primitive.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonPrimitive;
import lombok.SneakyThrows;

/**
 * Number Type
 */
public class LongTagValue extends NumberTag<Long> {

	public LongTagValue(long value) {
		super(value);
	}

	@Override
	public TagType getType() {
		return TagType.LONG;
	}

	@Override
	@SneakyThrows
	void write(final DataOutput2 out) {
		// Eight bytes, matching readLong in read.
		out.writeLong(value);
	}

	@SneakyThrows
	static LongTagValue read(final DataInput2 in) {
		return new LongTagValue(in.readLong());
	}

	@Override
	public JsonElement toJson() {
		// JsonPrimitive keeps the boxed Long, so the full 64-bit value survives in the JSON tree.
		return new JsonPrimitive(value);
	}

	@Override
	public long getLong() {
		return value;
	}
}
