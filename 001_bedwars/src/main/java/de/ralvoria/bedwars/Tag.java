package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonArray;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A typed value of the plugin's own NBT-like format. Every tag knows its {@link TagType}, writes
 * itself to a {@link DataOutput2} and turns into JSON. The typed getters (getInt, getString ...)
 * only work on the tags of that kind and throw an {@link IllegalStateException} on the others.
 */
public abstract class Tag<T> {

	/**
	 * May be null; toString, equals and hashCode all allow for that.
	 */
	protected final T value;

	public Tag(T value) {
		this.value = value;
	}

	public T getValue() {
		return this.value;
	}

	public abstract TagType getType();

	/**
	 * Writes the value alone, without its type. {@link #readTagged(DataInput2)} can only read it
	 * back when it was written by {@link #writeTagged(DataOutput2)}.
	 */
	abstract void write(DataOutput2 out);

	public abstract JsonElement toJson();

	/**
	 * Writes the type id followed by the value.
	 */
	public void writeTagged(DataOutput2 out) {
		// The type id must come first, because readTagged reads it to choose the reader.
		out.writeTagType(getType());
		write(out);
	}

	/**
	 * Reads a tag written by {@link #writeTagged(DataOutput2)}.
	 *
	 * @throws IllegalStateException when the type id is unknown
	 */
	public static Tag<?> readTagged(DataInput2 in) {
		final TagType type = in.readTagType();

		// Every TagType needs its case here; a type without one reaches default and cannot be read
		// back.
		switch (type) {
		case BYTE:
			return ByteTag2.read(in);
		case SHORT:
			return NBTShortValue.read(in);
		case INTEGER:
			return IntTag2.read(in);
		case LONG:
			return LongTagValue.read(in);
		case FLOAT:
			return FloatTag2.read(in);
		case DOUBLE:
			return DoubleTag2.read(in);
		case ARRAY_BYTE:
			return ByteArrayTag2.read(in);
		case STRING:
			return ItemIdTag.read(in);
		case COLLECTION:
			return ListTag.read(in);
		case COLLECTION_FLAGS:
			return CompoundTag2.read(in);
		case ARRAY_INTEGER:
			return IntArrayTag2.read(in);
		case ARRAY_LONG:
			return LongArrayTagValue.read(in);
		case BOOLEAN:
			return BooleanTag.read(in);
		case ARRAY_SHORT:
			return ShortArrayTagValue.read(in);
		default:
			throw new IllegalStateException("Unknown tag type " + type);
		}
	}

	/**
	 * Builds a tag from JSON, the reverse of {@link #toJson()} as far as JSON allows: objects
	 * become compounds, arrays lists, booleans boolean tags and strings string tags. Whole numbers
	 * become int tags, or long tags when they do not fit into an int; other numbers double tags.
	 *
	 * @throws IllegalArgumentException for JSON null
	 */
	public static Tag<?> fromJson(JsonElement json) {
		if (json.isJsonObject()) {
			final CompoundTag2 compound = new CompoundTag2();

			// Entries are added in the order of the JSON object.
			for (Map.Entry<String, JsonElement> entry : ((JsonObject) json).entrySet())
				compound.addEntry(new CompoundEntry(entry.getKey(), fromJson(entry.getValue())));

			return compound;
		}

		if (json.isJsonArray()) {
			final JsonArray array = (JsonArray) json;
			final List<Tag<?>> elements = new ArrayList<>(array.size());

			for (JsonElement element : array)
				elements.add(fromJson(element));

			return new ListTag(elements);
		}

		if (json.isJsonPrimitive()) {
			final JsonPrimitive primitive = (JsonPrimitive) json;

			if (primitive.isBoolean())
				return new BooleanTag(primitive.getAsBoolean());

			// Byte, short and float tags do not come back as such, since JSON keeps only the
			// number.
			if (primitive.isNumber()) {
				// Read as a BigDecimal so that large whole numbers are not rounded through a
				// double. For example, 5 gives an int tag, and so does 2.0 (its fraction is zero);
				// 3000000000 gives a long tag; 2.5 and 1e30 give double tags.
				final BigDecimal number = primitive.getAsBigDecimal();

				try {
					final long whole = number.longValueExact();

					if (whole >= Integer.MIN_VALUE && whole <= Integer.MAX_VALUE)
						return new IntTag2((int) whole);

					return new LongTagValue(whole);
				} catch (ArithmeticException e) {
					// has a fraction or is too big for a long
					return new DoubleTag2(number.doubleValue());
				}
			}

			// Any remaining primitive is a string and becomes an ItemIdTag.
			return new ItemIdTag(primitive.getAsString());
		}

		// Only JSON null reaches this point.
		throw new IllegalArgumentException("JSON null has no tag");
	}

	/**
	 * Casts this tag to the given tag class.
	 *
	 * @throws ClassCastException when it is of another kind
	 */
	public <C extends Tag<?>> C as(Class<C> clazz) {
		return clazz.cast(this);
	}

	/**
	 * Each tag class overrides only the getter of its own kind; all the others throw.
	 */
	public byte getByte() {
		throw wrongType("a byte");
	}

	public short getShort() {
		throw wrongType("a short");
	}

	public int getInt() {
		throw wrongType("an int");
	}

	public long getLong() {
		throw wrongType("a long");
	}

	public float getFloat() {
		throw wrongType("a float");
	}

	public double getDouble() {
		throw wrongType("a double");
	}

	public boolean getBoolean() {
		throw wrongType("a boolean");
	}

	public String getString() {
		throw wrongType("a string");
	}

	/**
	 * The value as text, whatever the kind of the tag: a string tag gives its string, a number
	 * tag the number in decimal, and so on (see {@link #toString()}).
	 */
	public String asString() {
		// Array tags give their elements, e.g. "[1, 2, 3]"; a null value gives "null".
		return toString();
	}

	/**
	 * The elements of a list tag.
	 */
	public <E extends Tag<?>> List<E> getElements() {
		throw wrongType("a list");
	}

	/**
	 * The elements of a list tag of strings.
	 */
	public List<String> getStrings() {
		throw wrongType("a list");
	}

	/**
	 * The entries of a compound tag.
	 */
	public Collection<CompoundEntry> getChildren() {
		throw wrongType("a compound");
	}

	protected IllegalStateException wrongType(String expected) {
		return new IllegalStateException("Tag of type " + getType() + " is not " + expected);
	}

	@Override
	public String toString() {
		// Arrays are printed element by element, since an array's own toString shows none of its
		// contents.
		if (this.value != null && this.value.getClass().isArray()) {
			final StringBuilder builder = new StringBuilder("[");
			final int length = Array.getLength(this.value);

			for (int i = 0; i < length; i++) {
				if (i > 0)
					builder.append(", ");

				builder.append(Array.get(this.value, i));
			}

			return builder.append(']').toString();
		}

		return String.valueOf(this.value);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Tag))
			return false;

		final Tag<?> other = (Tag<?>) obj;

		// The type must match too, so an int tag 1 and a long tag 1 are not equal; arrays are
		// compared by their contents.
		return getType() == other.getType() && Objects.deepEquals(this.value, other.value);
	}

	@Override
	public int hashCode() {
		// Wrapping the value in an array lets deepHashCode hash array contents and null, which
		// matches equals.
		return 31 * getType().hashCode() + Arrays.deepHashCode(new Object[] { this.value });
	}
}
