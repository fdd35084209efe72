package de.ralvoria.bedwars;

import lombok.Getter;

/**
 * Key + Value element of a CompoundTag2 entry
 */
@Getter
public class CompoundEntry {

	private final String key;
	private final Tag<?> value;

	public CompoundEntry(final String key, final Tag<?> value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Unchecked cast to the caller's expected tag type.
	 */
	public <T extends Tag<?>> T getValue() {
		return (T) value;
	}

	/**
	 * Casts the value to the given tag class.
	 *
	 * @throws ClassCastException when the value is of another kind
	 */
	public <T extends Tag<?>> T as(Class<T> clazz) {
		return clazz.cast(value);
	}

	/**
	 * Key first, then the typed value; read expects the same order.
	 */
	public void writeEntry(final DataOutput2 out) {
		out.writeString(key);
		value.writeTagged(out);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof CompoundEntry))
			return false;

		final CompoundEntry other = (CompoundEntry) obj;

		return key.equals(other.key) && value.equals(other.value);
	}

	@Override
	public int hashCode() {
		return 31 * key.hashCode() + value.hashCode();
	}

	@Override
	public String toString() {
		return "{" +
				"Key: \"" + key + "\", ValueType: \"" + value.getType() + "\", Value: " + value +
				"}";
	}

	public static CompoundEntry read(final DataInput2 in) {
		return new CompoundEntry(in.readString(), Tag.readTagged(in));
	}

}
