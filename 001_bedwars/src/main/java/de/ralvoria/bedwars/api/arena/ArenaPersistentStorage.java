package de.ralvoria.bedwars.api.arena;

import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.Reader;
import java.io.Writer;
import java.util.Optional;
import java.util.Set;

public interface ArenaPersistentStorage {

	RemoteArena getArena();

	Set<String> getKeys();

	/**
	 * Marked Nullable although it returns an Optional, so check for null before using the
	 * Optional.
	 */
	@Nullable Optional<String> get(String key);

	void set(String key, String value);

	boolean remove(String key);

	void saveAsync();

	void setSynchronizedFlag(String key, boolean value);

	boolean getSynchronizedFlag(String key);

	/**
	 * Writes the text that deserialize reads back.
	 */
	void serialize(Writer writer);

	/**
	 * Replaces the entries with the ones read (as written by serialize).
	 *
	 * @throws Exception when the text can't be read
	 */
	void deserialize(Reader reader) throws Exception;
}
