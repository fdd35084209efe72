package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import lombok.Getter;

/**
 * Kinds of {@link Tag}. The id is the byte that {@link Tag#writeTagged(DataOutput2)} puts in
 * front of a value, so ids must never change.
 */
public enum TagType {

	/**
	 * These ids are stored with every tagged value, so a new type needs an unused id below 128.
	 * The byte cast would wrap larger ones.
	 */
	BYTE(1),
	SHORT(2),
	INTEGER(3),
	LONG(4),
	FLOAT(5),
	DOUBLE(6),
	ARRAY_BYTE(7),
	STRING(8),
	COLLECTION(9),
	COLLECTION_FLAGS(10),
	ARRAY_INTEGER(11),
	ARRAY_LONG(12),
	BOOLEAN(13),
	ARRAY_SHORT(14);

	@Getter private final byte id;

	TagType(int id) {
		this.id = (byte) id;
	}

	/**
	 * @return The type with that id, or null if no type has it
	 */
	@Nullable
	public static TagType getById(int id) {
		for (TagType type : values()) {
			if (type.id == id)
				return type;
		}

		return null;
	}
}
