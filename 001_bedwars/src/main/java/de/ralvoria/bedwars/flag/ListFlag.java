/*
 * Holds values in order, as type COLLECTION. Each element is written with its own type id, so the
 * elements may mix kinds and nest, and readFrom reads them back recursively through Value.read.
 */
package de.ralvoria.bedwars.flag;

import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Values without keys, in order.
 */
public class ListFlag extends Value<Deque<Value<?>>> {

	public ListFlag() {
		this(new ArrayDeque<>());
	}

	public ListFlag(Deque<Value<?>> value) {
		super(value);
	}

	@Override
	public FlagType getType() {
		return FlagType.COLLECTION;
	}

	public void add(Value<?> value) {
		this.value.add(value);
	}

	@Override
	protected void writeValue(BufferedWriteStream stream) {
		// Count as an int, then every element with its type id
		stream.writeSignedInt(this.value.size());

		for (Value<?> element : this.value)
			element.write(stream);
	}

	static ListFlag readFrom(BufferedReadStream stream) {
		final int size = stream.readSignedInt();
		// Math.max keeps a negative count from failing the capacity argument; the loop below then
		// reads nothing.
		final Deque<Value<?>> value = new ArrayDeque<>(Math.max(size, 0));

		for (int i = 0; i < size; i++) {
			final Value<?> element = Value.read(stream);

			// An element stored as NONE_ID reads as null and is dropped.
			if (element != null)
				value.add(element);
		}

		return new ListFlag(value);
	}
}
