/*
 * Tag holding one double, written and read with writeDouble and readDouble, emitted as a JSON
 * number and returned unchanged by getDouble.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonPrimitive;
import lombok.SneakyThrows;

/**
 * Floating point Number Type
 */
public class DoubleTag2 extends NumberTag<Double> {

	public DoubleTag2(double value) {
		super(value);
	}

	@Override
	public TagType getType() {
		return TagType.DOUBLE;
	}

	@Override
	@SneakyThrows
	void write(final DataOutput2 out) {
		out.writeDouble(value);
	}

	/**
	 * Reader counterpart of write; it consumes one double from the stream, so the call order must
	 * match how the tag was written.
	 */
	@SneakyThrows
	static DoubleTag2 read(final DataInput2 in) {
		return new DoubleTag2(in.readDouble());
	}

	@Override
	public JsonElement toJson() {
		return new JsonPrimitive(value);
	}

	@Override
	public double getDouble() {
		return value;
	}
}
