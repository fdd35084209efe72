/*
 * Ordered list of tags without keys, serialized as a count followed by each child in tagged form,
 * so children may be of mixed types. It converts to a JSON array and offers element and string
 * views, plus a factory that builds it from strings.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonArray;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Collection containing Tags without IDs
 */
public class ListTag extends Tag<List<Tag<?>>> {

	public ListTag() {
		super(new ArrayList<>());
	}

	public ListTag(final List<Tag<?>> value) {
		super(value);
	}

	@Override
	public TagType getType() {
		return TagType.COLLECTION;
	}

	@Override
	@SneakyThrows
	void write(final DataOutput2 out) {
		// The count is written as a short and read back unsigned, so up to 65535 children
		// round-trip.
		out.writeShort(value.size());

		for (Tag<?> child : value)
			child.writeTagged(out);
	}

	@SneakyThrows
	static ListTag read(final DataInput2 in) {
		// Each child carries its own type marker through readTagged, matching writeTagged in
		// write.
		final int len = in.readUnsignedShort();
		final List<Tag<?>> value = new ArrayList<>(len);

		for (int a = 0; a < len; ++a)
			value.add(Tag.readTagged(in));

		return new ListTag(value);
	}

	@Override
	public JsonElement toJson() {
		final JsonArray arr = new JsonArray();

		for (Tag<?> tag : value)
			arr.add(tag.toJson());

		return arr;
	}

	@Override
	public String toString() {
		return "[" + value.stream().map(Tag::toString).collect(Collectors.joining(", ")) + "]";
	}

	@Override
	public <T extends Tag<?>> List<T> getElements() {
		return (List<T>) value;
	}
	
	@Override
	public List<String> getStrings() {
		// Builds a new list from each element's getString, keeping the list order.
		return value.stream().map(tag -> tag.getString()).collect(Collectors.toList());
	}
	
	public void addElement(final Tag<?> tag) {
		value.add(tag);
	}

	/**
	 * Wraps each string in an ItemIdTag, in the collection's iteration order.
	 */
	public static ListTag fromStrings(final Collection<String> strings) {
		return new ListTag(strings.stream().map((string) -> new ItemIdTag(string)).collect(Collectors.toList()));
	}

}
