package de.ralvoria.bedwars.flag;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

/**
 * A typed value (flag) that is stored in arena files and converted from and to the server's NBT.
 * On a stream a value is its type id (one byte) followed by its data; the id byte -1 stands for
 * no value at all.
 */
public abstract class Value<T> {

	/**
	 * The id byte that {@link #read(BufferedReadStream)} reads as "no value".
	 */
	public static final byte NONE_ID = -1;

	/**
	 * Final, but a mutable value such as an array or a deque can still be changed through
	 * getValue.
	 */
	protected final T value;

	public Value(T value) {
		this.value = value;
	}

	public T getValue() {
		return this.value;
	}

	public abstract FlagType getType();

	/**
	 * Writes the data alone, without the type id.
	 */
	protected abstract void writeValue(BufferedWriteStream stream);

	/**
	 * Writes the type id followed by the data.
	 */
	public void write(BufferedWriteStream stream) {
		// The id comes first because read picks the flag class from it before reading the data.
		stream.writeByte(getType().getId());
		writeValue(stream);
	}

	/**
	 * Reads a value written by {@link #write(BufferedWriteStream)}.
	 *
	 * @return The value, or null when the stream holds the id {@link #NONE_ID}
	 * @throws IllegalStateException when the type id is unknown
	 */
	@Nullable
	public static Value<?> read(BufferedReadStream stream) {
		// Reads exactly one byte; a NONE_ID consumes nothing more.
		final byte id = stream.readByte();

		if (id == NONE_ID)
			return null;

		final FlagType type = FlagType.getById(id);

		// Stops reading here, since without the type the length of the data is unknown.
		if (type == null)
			throw new IllegalStateException("Unknown flag type id " + id);

		switch (type) {
		case BYTE:
			return ByteFlag.readFrom(stream);
		case SHORT:
			return ShortFlag.readFrom(stream);
		case INTEGER:
			return IntFlag.readFrom(stream);
		case LONG:
			return LongFlag.readFrom(stream);
		case FLOAT:
			return FloatFlag.readFrom(stream);
		case DOUBLE:
			return DoubleFlag.readFrom(stream);
		case ARRAY_BYTE:
			return ByteArrayFlag.readFrom(stream);
		case STRING:
			return StringFlag.readFrom(stream);
		case COLLECTION:
			return ListFlag.readFrom(stream);
		case COLLECTION_FLAGS:
			return CompoundFlag.readFrom(stream);
		case ARRAY_INTEGER:
			return IntArrayFlag.readFrom(stream);
		default:
			// Only reached if a FlagType constant is added without a case here.
			throw new IllegalStateException("Unknown flag type " + type);
		}
	}

	/**
	 * Casts this value to the given flag class.
	 *
	 * @throws ClassCastException when it is of another kind
	 */
	public <V extends Value<?>> V cast(Class<V> clazz) {
		// Throws ClassCastException when this value is of another class.
		return clazz.cast(this);
	}

	/**
	 * The value as text, as it is put into the configs.
	 */
	public String serialize() {
		// String.valueOf turns a null value into "null" instead of throwing.
		return String.valueOf(this.value);
	}

	@Override
	public String toString() {
		return serialize();
	}
}
