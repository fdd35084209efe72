/*
 * Keeps a per-arena key/value store of strings, each key with a "synchronized" flag that defaults
 * to true, in a ConcurrentHashMap. Entries are created lazily by set or setSynchronizedFlag.
 * serialize writes them as JSON with Base64 values, and deserialize replaces all current entries
 * from such JSON.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaPersistentStorage;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ArenaStorage implements ArenaPersistentStorage{

	private final Arena arena;
	/**
	 * An entry can hold only a non-default flag and a null value, after setSynchronizedFlag(key,
	 * false) on an unknown key.
	 */
	private final Map<String, StorageEntry> entries = new ConcurrentHashMap<>();

	public ArenaStorage(Arena arena){
		this.arena = arena;
	}

	@Override
	public RemoteArena getArena(){
		return this.arena.asRemote();
	}

	@Override
	public Set<String> getKeys(){
		// Returns the map's live key set, which also includes flag-only keys whose get() is empty.
		return this.entries.keySet();
	}

	@Override
	@Nullable
	public Optional<String> get(final String key){
		Validate.notNull(key, "key");
		final StorageEntry entry = this.entries.get(key);

		// A flag-only entry has a null value, so it also yields an empty Optional.
		return entry != null ? Optional.ofNullable(entry.value) : Optional.empty();
	}

	@Override
	public void set(final String key, final String value){
		Validate.notNull(key, "key");
		Validate.notNull(value, "value");
		Validate.isTrue(key.length() <= 255, "key is larger than 255");
		Validate.isTrue(value.length() <= 65534, "key is larger than 65534");
		// Allowed characters are ASCII letters, digits and ? ! _ - ' # : @. For example,
		// "team:red#1" passes and "a b" fails on the space.
		Validate.isTrue(key.matches("^([a-zA-Z0-9\\?\\!\\_\\-\\'\\#\\:\\@])*$"), "key contains illegal characters");

		// compute keeps an existing entry, so setting a value does not reset a false synchronized
		// flag.
		this.entries.compute(key, (unused, entry) -> {
			if(entry == null)
				entry = new StorageEntry();

			entry.value = value;
			return entry;
		});
	}

	@Override
	public boolean remove(final String key){
		Validate.notNull(key, "key");

		// Drops the value and the flag together, so the key's flag reverts to true.
		return this.entries.remove(key) != null;
	}

	@Override
	public void saveAsync(){
		this.arena.saveAsync();
	}

	@Override
	public void setSynchronizedFlag(final String key, final boolean value){
		Validate.notNull(key, "key");

		// Setting true on an unknown key creates nothing, because a missing entry already reads as
		// true. Setting true on an existing entry keeps that entry.
		this.entries.compute(key, (unused, entry) -> {
			if(entry == null){
				// synchronized is the default, no need to create an entry for it
				if(value)
					return null;

				entry = new StorageEntry();
			}

			entry.synchronizedFlag = value;
			return entry;
		});
	}

	@Override
	public boolean getSynchronizedFlag(final String key){
		Validate.notNull(key, "key");
		final StorageEntry entry = this.entries.get(key);

		return entry != null ? entry.synchronizedFlag : true;
	}

	@Override
	public void serialize(final Writer writer){
		final JsonObject superJson = new JsonObject();

		for(Map.Entry<String, StorageEntry> item: this.entries.entrySet()){
			final StorageEntry entry = item.getValue();

			// Flag-only entries are skipped, so a false flag without a value is not persisted.
			if(entry.value == null)
				continue;

			final String key = item.getKey();
			// Base64 keeps arbitrary text safe inside JSON. For example, "abc" is stored as
			// "YWJj".
			final String base64 = Base64.getEncoder().encodeToString(
					entry.value.getBytes(StandardCharsets.UTF_8));

			final JsonObject json = new JsonObject();
			json.addProperty("value", base64);

			// Only the non-default false is written; deserialize reads a missing property as true,
			// see below.
			if(!entry.synchronizedFlag)
				json.addProperty("synchronize", false);

			superJson.add(key, json);
		}

		// With nothing to write, the writer receives no output at all, not even "{}".
		if(!superJson.isEmpty())
			ConfigUtil.GSON.toJson(superJson, writer);
	}

	@Override
	public void deserialize(final Reader reader){
		Validate.notNull(reader, "reader");

		final JsonObject superJson = ConfigUtil.GSON.fromJson(reader, JsonObject.class);

		// Clears before the null check, so empty input leaves the storage empty instead of keeping
		// old entries.
		this.entries.clear();

		if(superJson == null)
			return;

		for(String key: superJson.keySet()){
			final JsonObject json = superJson.getAsJsonObject(key);

			if(json == null)
				continue;

			final StorageEntry entry = new StorageEntry();
			final String base64 = json.get("value").getAsString();

			entry.value = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
			// A missing "synchronize" property yields the true default of a new
			// entry.
			entry.synchronizedFlag = json.has("synchronize") ? json.get("synchronize").getAsBoolean() : true;
			this.entries.put(key, entry);
		}
	}

	static class StorageEntry{
		private String value;
		private boolean synchronizedFlag = true;

		private StorageEntry(){}
	}
}
