/*
 * Ordered key-to-tag collection, kept in a list rather than a map, that serializes as a count
 * followed by key and tagged-value pairs and converts to a JSON object. Lookups are linear scans
 * that return the first matching key. addEntry appends even when the key already exists, while
 * setEntry replaces in place. Dotted paths are removed by recursing into nested compounds and
 * pruning those that become empty. subtract builds a new compound holding what this one has beyond
 * another, and merge folds another compound into this one.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

/**
 * Collection containing Tags with IDs
 */
public class CompoundTag2 extends Tag<List<CompoundEntry>> {

	public CompoundTag2() {
		super(new LinkedList<>());
	}

	public CompoundTag2(List<CompoundEntry> value) {
		super(value);
	}

	@Override
	public TagType getType() {
		return TagType.COLLECTION_FLAGS;
	}

	@Override
	@SneakyThrows
	void write(final DataOutput2 out) {
		// The count is written as a short and read back unsigned, so up to 65535 entries
		// round-trip.
		out.writeShort(value.size());

		for (CompoundEntry entry : value)
			entry.writeEntry(out);
	}

	@SneakyThrows
	static CompoundTag2 read(final DataInput2 in) {
		// Entries are read in stream order, each as a key followed by its tagged value, matching
		// writeEntry.
		final int amount = in.readUnsignedShort();
		final List<CompoundEntry> value = new ArrayList<>(amount);

		for (int a = 0; a < amount; ++a)
			value.add(CompoundEntry.read(in));

		return new CompoundTag2(value);
	}

	@Override
	public JsonElement toJson() {
		final JsonObject obj = new JsonObject();

		// Gson's JsonObject.add replaces an existing member, so with duplicate keys the last entry
		// wins in the JSON.
		for (CompoundEntry entry : value)
			obj.add(entry.getKey(), entry.getValue().toJson());

		return obj;
	}

	@Override
	public String toString() {
		return "[" + value.stream().map(CompoundEntry::toString).collect(Collectors.joining(", ")) + "]";
	}

	@Override
	public Collection<CompoundEntry> getChildren() {
		return value;
	}

	/**
	 * Returns the first entry whose key is equal, or null when none matches; an empty compound
	 * always yields null.
	 */
	@Nullable
	public CompoundEntry getEntry(final String key) {
		for (CompoundEntry entry : value) {
			if (entry.getKey().equals(key))
				return entry;
		}

		return null;
	}
	
	/**
	 * Returns null both when the key is absent and when its value has another type, so callers can
	 * safely cast the value to the class of that type.
	 */
	@Nullable
	public CompoundEntry getEntryOfType(final String key, final TagType type) {
		final CompoundEntry entry = getEntry(key);
		
		if (entry == null || entry.getValue().getType() != type)
			return null;
		
		return entry;
	}

	public void clear() {
		value.clear();
	}

	public void addEntry(final CompoundEntry entry) {
		value.add(entry);
	}

	/**
	 * Replaces the first entry with the same key at its current position; if no key matches, the
	 * new entry is appended at the end.
	 */
	public void setEntry(final CompoundEntry newEntry) {
		final ListIterator<CompoundEntry> it = value.listIterator();

		while (it.hasNext()) {
			final CompoundEntry entry = it.next();

			if (entry.getKey().equals(newEntry.getKey())) {
				it.set(newEntry);
				return;
			}
		}

		addEntry(newEntry);
	}

	/**
	 * Remove entry with specific key
	 *
	 * @return Removed element or null
	 */
	public CompoundEntry removeEntry(final String key) {
		// Only the first match is removed; any later entries with the same key stay.
		final Iterator<CompoundEntry> it = value.iterator();

		while (it.hasNext()) {
			final CompoundEntry entry = it.next();

			if (entry.getKey().equals(key)) {
				it.remove();
				return entry;
			}
		}

		return null;
	}
	
	/**
	 * Splits on literal dots: "a.b.c" removes key c inside compound b inside compound a. Nothing
	 * happens if a middle segment is missing or is not a compound.
	 */
	public void removePath(final String path) {
		removePathSegments(path.split("\\."), 0);
	}
	
	/**
	 * index points at the current segment. When only the last segment remains, that key is removed
	 * here.
	 */
	private void removePathSegments(final String[] segments, final int index) {
		// use this one
		if ((segments.length - index) == 1) {
			removeEntry(segments[index]);
			return;
		}

		// drill deeper
		final CompoundEntry entry = getEntryOfType(segments[index], TagType.COLLECTION_FLAGS);

		if (entry != null) {
			final CompoundTag2 child = (CompoundTag2) entry.getValue();

			// After the child removes the rest of the path, an emptied child is dropped too, so
			// removing "a.b" when a holds only b removes a as well.
			child.removePathSegments(segments, index + 1);

			// delete child if it only has 0 entries left
			if (child.getValue().isEmpty())
				value.remove(entry);
		}
	}

	/**
	 * Returns a new compound and leaves this one and the argument unchanged; kept entries are the
	 * same objects. Keys absent from the argument are kept. Nested compounds are subtracted
	 * recursively and lists element by element, and each is kept only if something remains. A
	 * shared key with any other type is dropped. Example: {a:1, b:{x:1, y:2}} minus {a:5, b:{x:9}}
	 * gives {b:{y:2}}.
	 */
	public CompoundTag2 subtract(final CompoundTag2 collection) {
		final CompoundTag2 result = new CompoundTag2();

		for (CompoundEntry entry : value) {
			final CompoundEntry otherEntry = collection.getEntry(entry.getKey());

			if (otherEntry == null)
				result.addEntry(entry);
			else {
				// subtract collections
				if (entry.getValue().getType() == TagType.COLLECTION_FLAGS) {
					// can only subtract a compound from a compound
					if (otherEntry.getValue().getType() == TagType.COLLECTION_FLAGS) {
						final CompoundTag2 toIncludeContainer = ((CompoundTag2) entry.getValue())
								.subtract((CompoundTag2) otherEntry.getValue());

						if (!toIncludeContainer.getValue().isEmpty())
							result.addEntry(new CompoundEntry(entry.getKey(), toIncludeContainer));
					} else // can't subtract
						result.addEntry(entry);

				// subtract list
				} else if (entry.getValue().getType() == TagType.COLLECTION) {
					if (otherEntry.getValue().getType() == TagType.COLLECTION) {
						final ListTag listContainer = (ListTag) entry.getValue();
						final ListTag listContainerOther = (ListTag) otherEntry.getValue();
						// The list is copied before removeAll so the source list stays intact.
						// removeAll uses the tags' equals and drops every occurrence, so [1, 1, 2]
						// minus [1] gives [2].
						final List<Tag<?>> toInclude = new ArrayList<>(listContainer.getValue());

						toInclude.removeAll(listContainerOther.getValue()); // subtract

						if (!toInclude.isEmpty())
							result.addEntry(new CompoundEntry(entry.getKey(), new ListTag(toInclude)));
					} else // can't subtract
						result.addEntry(entry);
				}
			}
		}

		return result;
	}
	
	/**
	 * Modifies this compound in place. An incoming compound is merged recursively into an existing
	 * compound under the same key, or appended as the same object when no compound exists there.
	 * Any other incoming value replaces the entry via setEntry. Example: {a:{x:1}, b:2} merged
	 * with {a:{y:3}, b:4} becomes {a:{x:1, y:3}, b:4}.
	 */
	public void merge(final CompoundTag2 collectionToMerge) {
		for (CompoundEntry entry : collectionToMerge.getValue()) {
			if (entry.getValue().getType() == TagType.COLLECTION_FLAGS) {
				final CompoundEntry currentCollectionEntry = getEntryOfType(entry.getKey(), TagType.COLLECTION_FLAGS);
				
				// merge them together
				if (currentCollectionEntry != null) {
					final CompoundTag2 currentCollection = (CompoundTag2) currentCollectionEntry.getValue();
					final CompoundTag2 incomingCollection = (CompoundTag2) entry.getValue();
					
					currentCollection.merge(incomingCollection);
				
				// just add it
				} else
					addEntry(entry);
				
			// overwrite if it is another kind of entry than a compound
			} else
				setEntry(entry);
		}
	}
}
