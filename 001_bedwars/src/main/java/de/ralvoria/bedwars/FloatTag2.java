/*
 * Tag holding one float, written and read with writeFloat and readFloat, emitted as a JSON number
 * and returned unchanged by getFloat.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonPrimitive;
import lombok.SneakyThrows;

/**
 * Floating point Number Type
 */
public class FloatTag2 extends NumberTag<Float> {

	public FloatTag2(float value) {
		super(value);
	}

	@Override
	public TagType getType() {
		return TagType.FLOAT;
	}

	@Override
	@SneakyThrows
	void write(final DataOutput2 out) {
		out.writeFloat(value);
	}

	/**
	 * Reader counterpart of write; it consumes exactly one float, so the stream must sit on this
	 * tag's payload.
	 */
	@SneakyThrows
	static FloatTag2 read(final DataInput2 in) {
		return new FloatTag2(in.readFloat());
	}

	@Override
	public JsonElement toJson() {
		return new JsonPrimitive(value);
	}

	@Override
	public float getFloat() {
		return value;
	}
}
