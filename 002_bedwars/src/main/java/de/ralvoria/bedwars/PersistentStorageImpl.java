/*
 * Keeps string key/value entries in a concurrent map and converts them to and from JSON. serialize
 * writes each entry as an object holding its value Base64-encoded from UTF-8 bytes. deserialize
 * reverses that after clearing the map. writeTo and readFrom embed this JSON text as a single
 * string property of an enclosing object. Saving itself is handed to the Runnable given at
 * construction.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.tools.PersistentStorage;
import de.ralvoria.bedwars.tools.Validate;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PersistentStorageImpl implements PersistentStorage {

	/**
	 * A concurrent map, so single reads and writes from different threads need no outside locking;
	 * serialize iterates it weakly consistently.
	 */
	private final Map<String, String> entries = new ConcurrentHashMap<>();
	private final Runnable saveAction;

	public PersistentStorageImpl(final Runnable saveAction){
		this.saveAction = saveAction;
	}

	@Override
	public Set<String> getKeys(){
		// A live key view of the map, not a copy, so it reflects later changes.
		return this.entries.keySet();
	}

	@Override
	public boolean remove(final String key){
		return this.entries.remove(key) != null;
	}
	
	@Override
	public void saveAsync(){
		// Runs the save action on the calling thread; any asynchrony must come from the action
		// itself.
		this.saveAction.run();
	}
	
	@Override
	public Optional<String> get(final String key){
		return Optional.ofNullable(this.entries.get(key));
	}

	@Override
	public void set(final String key, final String data){
		Validate.notNull(key, "key");
		Validate.notNull(data, "value");
		// Keys up to 255 characters and values up to 65534 characters pass. For example, a
		// 256-character key fails here.
		Validate.isTrue(key.length() <= 255, "key is larger than 255");
		Validate.isTrue(data.length() <= 65534, "key is larger than 65534");
		// Only ASCII letters, digits and the listed punctuation characters are allowed in keys.
		Validate.isTrue(key.matches("^([a-zA-Z0-9\\?\\!\\_\\-\\'\\#\\:\\@])*$"), "key contains illegal characters");

		this.entries.put(key, data);
	}

	public void serialize(final Writer out){
		final JsonObject root = new JsonObject();

		// write variables
		for(Map.Entry<String, String> e: this.entries.entrySet()){
			final String key = e.getKey();
			// Base64 stores any text, including quotes and newlines, as a plain ASCII string
			// inside the JSON.
			final String value = Base64.getEncoder().encodeToString(e.getValue().getBytes(StandardCharsets.UTF_8));

			final JsonObject entryObj = new JsonObject();

			entryObj.addProperty("value", value);

			root.add(key, entryObj);
		}

		// done, save
		BedwarsGlobals.gson.toJson(root, out);
	}

	public void writeTo(final JsonObject root, final String key){
		// With no entries nothing is written, so the key is absent and readFrom later leaves a
		// storage untouched.
		if(this.entries.isEmpty())
			return;

		try{
			final StringWriter out = new StringWriter();

			this.serialize(out);
			// Nested as a string, so the enclosing JSON holds this storage's whole JSON text
			// escaped inside one property.
			root.addProperty(key, out.toString());
		}catch(Throwable e){
			e.printStackTrace();
		}
	}

	public void deserialize(final Reader in) throws Exception{
		final JsonObject root = BedwarsGlobals.gson.fromJson(in, JsonObject.class);

		// Cleared only after parsing succeeds, so unparsable input throws before existing entries
		// are lost. A failure inside the loop leaves the map partly filled.
		this.entries.clear();

		// find all variables
		for(String key: root.keySet()){
			final JsonObject entryObj = root.getAsJsonObject(key);

			if(entryObj == null)
				continue;

			// Decoding is the exact reverse of serialize: Base64 text to bytes, read as UTF-8.
			final String value = new String(Base64.getDecoder().decode(entryObj.get("value").getAsString()), StandardCharsets.UTF_8);

			this.entries.put(key, value);
		}
	}

	public void readFrom(final JsonObject root, final String key){
		// A missing key leaves the current entries as they are; errors from parsing are printed
		// and swallowed.
		if(!root.has(key))
			return;

		try{
			this.deserialize(new StringReader(root.get(key).getAsString()));
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
}
