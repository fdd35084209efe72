package de.ralvoria.bedwars.tools;

import java.util.Optional;
import java.util.Set;

/**
 * Text entries stored under keys that outlive restarts. Changes are written out by
 * {@link #saveAsync()}.
 */
public interface PersistentStorage {

	/**
	 * All keys that have an entry, including ones set but not saved yet.
	 */
	Set<String> getKeys();

	/**
	 * @return whether there was an entry under the key
	 */
	boolean remove(String key);

	/**
	 * Writes the entries out without blocking the caller.
	 */
	void saveAsync();

	/**
	 * Empty when nothing is stored under the key.
	 */
	Optional<String> get(String key);

	/**
	 * Replaces any entry under the key; the change outlives a restart once saveAsync has written
	 * it out.
	 */
	void set(String key, String data);
}
