package de.ralvoria.bedwars.flag;

/**
 * A key with its value, the element of a {@link CompoundFlag}.
 */
public class FlagEntry {

	/**
	 * A key with its value; both are final.
	 */
	private final String key;
	private final Value<?> value;

	public FlagEntry(String key, Value<?> value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return this.key;
	}

	public Value<?> getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		// Prints e.g. "size=3", using the value's serialize.
		return this.key + "=" + this.value;
	}
}
