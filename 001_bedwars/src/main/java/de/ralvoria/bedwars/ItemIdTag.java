/*
 * Wraps a string as a tag that is written and read back as one string. Its JSON form and its
 * string form are both the bare value.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonPrimitive;

/**
 * String Type
 */
public class ItemIdTag extends Tag<String> {

	public ItemIdTag(String value) {
		super(value);
	}

	@Override
	public TagType getType() {
		return TagType.STRING;
	}

	@Override
	void write(final DataOutput2 out) {
		out.writeString(value);
	}

	static ItemIdTag read(final DataInput2 in) {
		return new ItemIdTag(in.readString());
	}

	@Override
	public JsonElement toJson() {
		return new JsonPrimitive(value);
	}

	@Override
	public String getString() {
		return value;
	}
}
