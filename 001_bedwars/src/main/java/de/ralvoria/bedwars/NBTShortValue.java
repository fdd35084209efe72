/*
 * Wraps one short as a tag. write emits it as two bytes, the static read turns two bytes back into
 * a new tag, and toJson gives it as a JSON number.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonPrimitive;
import lombok.SneakyThrows;

/**
 * Number Type
 */
public class NBTShortValue extends NumberTag<Short> {

	public NBTShortValue(short value) {
		super(value);
	}

	@Override
	public TagType getType() {
		return TagType.SHORT;
	}

	@Override
	@SneakyThrows
	void write(final DataOutput2 out) {
		// Two bytes, matching readShort in read.
		out.writeShort(value);
	}

	@SneakyThrows
	static NBTShortValue read(final DataInput2 in) {
		return new NBTShortValue(in.readShort());
	}

	@Override
	public JsonElement toJson() {
		return new JsonPrimitive(value);
	}

	/**
	 * Returns the stored value as it is, with no conversion.
	 */
	@Override
	public short getShort() {
		return value;
	}
}
