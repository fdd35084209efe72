package de.ralvoria.bedwars.libraries.configmanager2.objects;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One entry of a config file, i.e. one child of a {@link Tree}. What it is tells
 * {@link #getType()}:
 * <ul>
 * <li>{@link #TYPE_EMPTY_LINE} 0: an empty line ({@link EmptyLine})</li>
 * <li>{@link #TYPE_CONFIG} 1: a value under a name, {@code name: value}</li>
 * <li>{@link #TYPE_COMMENT} 2: a comment line; its value is the text</li>
 * <li>{@link #TYPE_LIST} 3: a list of values under a name</li>
 * <li>{@link #TYPE_DESCRIPTION} 4: a description of the file under a name, e.g. its version</li>
 * <li>{@link #TYPE_TREE} 5: a named group of entries ({@link Tree})</li>
 * </ul>
 * Names may repeat within a tree.
 */
public class Config {

	/**
	 * The TYPE_ values form the range 0 to 5; the constructor rejects any other number, so a new
	 * type must move the bounds check too.
	 */
	public static final int TYPE_EMPTY_LINE = 0;
	public static final int TYPE_CONFIG = 1;
	public static final int TYPE_COMMENT = 2;
	public static final int TYPE_LIST = 3;
	public static final int TYPE_DESCRIPTION = 4;
	public static final int TYPE_TREE = 5;

	/**
	 * Never null: a null name becomes the empty string, so name comparisons don't need a null
	 * check.
	 */
	private final String name;
	/**
	 * Only recorded here: creating an entry doesn't add it to this tree's children.
	 */
	private final @Nullable Tree<?> parent;
	private final int type;
	private @Nullable String value;
	/**
	 * Filled only for TYPE_LIST entries, since addListItem rejects every other type.
	 */
	private final List<String> listItems = new ArrayList<>();

	/**
	 * A value under a name.
	 *
	 * @param name the name
	 * @param parent the tree that it will be added to
	 * @param value the value
	 */
	public Config(String name, @Nullable Tree<?> parent, @Nullable String value) {
		this(name, parent, value, TYPE_CONFIG);
	}

	/**
	 * An entry of the given type (see the TYPE_ constants).
	 */
	public Config(String name, @Nullable Tree<?> parent, @Nullable String value, int type) {
		// Checked before any field is set, so an unknown type never yields an object.
		if (type < TYPE_EMPTY_LINE || type > TYPE_TREE)
			throw new IllegalArgumentException("Unknown type " + type);

		this.name = name != null ? name : "";
		this.parent = parent;
		this.value = value;
		this.type = type;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * The value; for a comment its text, for an empty line, a list or a tree null.
	 */
	public @Nullable String getValue() {
		return this.value;
	}

	/**
	 * Allowed for every type; nothing keeps the value of a list, tree or empty line null.
	 */
	public void setValue(@Nullable String value) {
		this.value = value;
	}

	public int getType() {
		return this.type;
	}

	/**
	 * The tree that this entry is meant for; null for the root tree.
	 */
	public @Nullable Tree<?> getParent() {
		return this.parent;
	}

	/**
	 * The items of a list entry; empty for any other entry.
	 */
	public List<String> getListItems() {
		// A read-only view: later addListItem calls show up in it, and writes through it throw.
		return Collections.unmodifiableList(this.listItems);
	}

	/**
	 * Adds an item to a list entry.
	 *
	 * @throws IllegalStateException if this entry is no list
	 */
	public void addListItem(String item) {
		// The type is fixed at construction, so a non-list entry can never hold items.
		if (this.type != TYPE_LIST)
			throw new IllegalStateException("Entry '" + this.name + "' is no list");

		this.listItems.add(item);
	}

	@Override
	public String toString() {
		return "Config(type=" + this.type + ", name=" + this.name + ", value=" + this.value + ")";
	}
}
