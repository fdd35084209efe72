/*
 * Keeps per-arena string key/value entries in a concurrent map, each with a synchronize flag, and
 * turns them to and from JSON. set validates and stores values, and setSynchronizedFlag stores
 * flags. serialize writes only entries that hold a value, Base64-encoding it as UTF-8. deserialize
 * replaces the whole map with what the JSON holds, and saveAsync hands persistence to the arena.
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

public class ArenaDataStorage implements ArenaPersistentStorage {

	private final Arena arena;
	/**
	 * An entry may hold only a flag and no value, after setSynchronizedFlag(key, false) on an
	 * unknown key.
	 */
	private final Map<String, Entry> entries = new ConcurrentHashMap<>();

	public ArenaDataStorage(Arena arena){
		this.arena = arena;
	}

	@Override
	public RemoteArena getArena(){
		return this.arena.asRemote();
	}

	@Override
	public Set<String> getKeys(){
		// Live key set of the concurrent map, so it also contains flag-only keys whose get returns
		// empty.
		return this.entries.keySet();
	}

	@Override
	@Nullable
	public Optional<String> get(String key){
		Validate.notNull(key, "key");

		final Entry entry = this.entries.get(key);

		// Optional.ofNullable covers flag-only entries, whose value is still null.
		return entry != null ? Optional.ofNullable(entry.value) : Optional.empty();
	}

	@Override
	public void set(String key, String value){
		Validate.notNull(key, "key");
		Validate.notNull(value, "value");
		// Limits count characters, not bytes: a 255-character key passes and a 256-character key
		// fails.
		Validate.isTrue(key.length() <= 255, "key is larger than 255");
		Validate.isTrue(value.length() <= 65534, "value is larger than 65534");
		// Allowed are ASCII letters, digits and ? ! _ - ' # : @, so "team:red" passes and "team
		// red" fails; the empty key also matches.
		Validate.isTrue(key.matches("^([a-zA-Z0-9\\?\\!\\_\\-\\'\\#\\:\\@])*$"), "key contains illegal characters");

		// compute keeps an existing entry's flag while replacing its value.
		this.entries.compute(key, (k, entry) -> {
			if(entry == null)
				entry = new Entry();

			entry.value = value;
			return entry;
		});
	}

	@Override
	public boolean remove(String key){
		Validate.notNull(key, "key");

		return this.entries.remove(key) != null;
	}

	@Override
	public void saveAsync(){
		this.arena.saveAsync();
	}

	@Override
	public void setSynchronizedFlag(String key, boolean value){
		Validate.notNull(key, "key");

		this.entries.compute(key, (k, entry) -> {
			if(entry == null){
				// true is the default, so no entry is created just to record it; an existing entry
				// is still updated.
				if(value)
					return null;

				entry = new Entry();
			}

			entry.synchronizedFlag = value;
			return entry;
		});
	}

	@Override
	public boolean getSynchronizedFlag(String key){
		Validate.notNull(key, "key");

		final Entry entry = this.entries.get(key);

		// Unknown keys report true, matching the Entry default.
		return entry != null ? entry.synchronizedFlag : true;
	}

	@Override
	public void serialize(Writer writer){
		final JsonObject obj = new JsonObject();

		for(Map.Entry<String, Entry> entry:this.entries.entrySet()){
			final Entry e = entry.getValue();

			// Flag-only entries are skipped, so a false flag without a value is not written out.
			if(e.value == null)
				continue;

			String key = entry.getKey();
			// Base64 keeps every character of the value intact inside the JSON string.
			String value = Base64.getEncoder().encodeToString(e.value.getBytes(StandardCharsets.UTF_8));

			JsonObject objEntry = new JsonObject();
			objEntry.addProperty("value", value);

			if(!e.synchronizedFlag)
				objEntry.addProperty("synchronize", false);

			obj.add(key, objEntry);
		}

		BedwarsGlobals.gson.toJson(obj, writer);
	}

	@Override
	public void deserialize(Reader reader) throws Exception{
		Validate.notNull(reader, "reader");

		final JsonObject obj = BedwarsGlobals.gson.fromJson(reader, JsonObject.class);

		// Parsing runs before this clear, so a parse exception leaves the map untouched; after it,
		// keys absent from the JSON are gone.
		this.entries.clear();

		obj.keySet().forEach(key -> {
			final JsonObject objEntry = obj.getAsJsonObject(key);

			if(objEntry == null)
				return;

			Entry entry = new Entry();
			entry.value = new String(Base64.getDecoder().decode(objEntry.get("value").getAsString()), StandardCharsets.UTF_8);
			// the flag is only written when it's false
			entry.synchronizedFlag = objEntry.has("synchronize") ? objEntry.get("synchronize").getAsBoolean() : true;

			this.entries.put(key, entry);
		});
	}

	static class Entry {

		private String value;
		private boolean synchronizedFlag = true;

		private Entry(){}
	}
}
