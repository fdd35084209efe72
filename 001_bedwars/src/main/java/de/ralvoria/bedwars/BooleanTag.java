/*
 * Tag holding one boolean, written and read as a single boolean through the DataOutput2 and
 * DataInput2 streams, and shown in JSON as a primitive.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonPrimitive;
import lombok.SneakyThrows;

/**
 * Boolean Type
 */
public class BooleanTag extends Tag<Boolean> {

	public BooleanTag(boolean value) {
		super(value);
	}

	@Override
	public TagType getType() {
		return TagType.BOOLEAN;
	}

	@Override
	@SneakyThrows
	void write(final DataOutput2 out) {
		out.writeBoolean(value);
	}

	/**
	 * SneakyThrows lets any checked exception from readBoolean escape without a throws clause.
	 */
	@SneakyThrows
	static BooleanTag read(final DataInput2 in) {
		return new BooleanTag(in.readBoolean());
	}

	@Override
	public JsonElement toJson() {
		return new JsonPrimitive(value);
	}

	@Override
	public boolean getBoolean() {
		return value;
	}
}
