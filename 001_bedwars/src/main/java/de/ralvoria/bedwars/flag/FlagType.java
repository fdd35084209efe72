package de.ralvoria.bedwars.flag;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

/**
 * Kinds of {@link Value}. The ids follow the NBT tag ids; {@link Value#write} puts them in front
 * of every value, so they must never change.
 */
public enum FlagType {

	/**
	 * The ids are written in front of every value; changing one breaks every stored file.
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
	ARRAY_INTEGER(11);

	private final byte id;

	FlagType(int id) {
		// All ids are 1 to 11, so the cast to byte keeps them unchanged.
		this.id = (byte) id;
	}

	public byte getId() {
		return this.id;
	}

	/**
	 * @return The type with that id, or null if no type has it
	 */
	@Nullable
	public static FlagType getById(int id) {
		// Returns null for an id no type has, e.g. 0 or Value.NONE_ID.
		for (FlagType type : values()) {
			if (type.id == id)
				return type;
		}

		return null;
	}
}
