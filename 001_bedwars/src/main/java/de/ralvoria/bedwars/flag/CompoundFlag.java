package de.ralvoria.bedwars.flag;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Values with keys, in order.
 */
public class CompoundFlag extends Value<Deque<FlagEntry>> {

	public CompoundFlag() {
		this(new ArrayDeque<>());
	}

	public CompoundFlag(Deque<FlagEntry> value) {
		super(value);
	}

	@Override
	public FlagType getType() {
		return FlagType.COLLECTION_FLAGS;
	}

	/**
	 * Keys aren't checked, so the same key can be added twice.
	 */
	public void add(FlagEntry entry) {
		this.value.add(entry);
	}

	/**
	 * @return The value of the first entry with that key, or null if there is none
	 */
	@Nullable
	public Value<?> get(String key) {
		for (FlagEntry entry : this.value) {
			if (entry.getKey().equals(key))
				return entry.getValue();
		}

		return null;
	}

	@Override
	protected void writeValue(BufferedWriteStream stream) {
		// Count as an int, then every entry as key and value with its type id
		stream.writeSignedInt(this.value.size());

		for (FlagEntry entry : this.value) {
			stream.writeString(entry.getKey());
			entry.getValue().write(stream);
		}
	}

	static CompoundFlag readFrom(BufferedReadStream stream) {
		final int size = stream.readSignedInt();
		// Math.max keeps a negative count from failing the constructor; such a count then reads no
		// entries at all.
		final Deque<FlagEntry> value = new ArrayDeque<>(Math.max(size, 0));

		for (int i = 0; i < size; i++) {
			final String key = stream.readString();
			final Value<?> element = Value.read(stream);

			// Entries whose value is NONE_ID are dropped, so the result can hold fewer entries
			// than the stored count.
			if (element != null)
				value.add(new FlagEntry(key, element));
		}

		return new CompoundFlag(value);
	}
}
