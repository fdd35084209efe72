package de.ralvoria.bedwars.libraries.configmanager2.objects;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The part of a {@link Tree} that manages its children: the entries in the order of the file.
 * It is kept apart from {@link Tree} so that these members keep their types where a tree is used
 * without its type argument.
 */
public abstract class TreeBase extends Config {

	/**
	 * Keeps file order; the same name, and even the same object, may appear more than once.
	 */
	private final List<Config> children = new ArrayList<>();

	protected TreeBase(String name, @Nullable Tree<?> parent) {
		super(name, parent, null, TYPE_TREE);
	}

	/**
	 * Adds the entry (a value, comment, empty line, list or tree) at the end.
	 */
	public void addChild(Config child) {
		// Only direct self-containment is rejected. The child's recorded parent isn't compared
		// with this tree, and adding it twice keeps both.
		if (child == null)
			throw new IllegalArgumentException("child may not be null");
		if (child == this)
			throw new IllegalArgumentException("A tree can't contain itself");

		this.children.add(child);
	}

	/**
	 * Adds a value under the name at the end.
	 */
	public Config addConfigChild(String name, String value) {
		// The new entry records this tree as its parent, unlike addChild, which takes the parent
		// the entry already has.
		final Config config = new Config(name, (Tree<?>) this, value);

		addChild(config);
		return config;
	}

	public boolean removeChild(Config child) {
		// Config doesn't override equals, so this removes the first occurrence of this very
		// object; false if it isn't a direct child.
		return this.children.remove(child);
	}

	/**
	 * All entries in order, including comments, empty lines and trees.
	 */
	public List<Config> getChilds() {
		return Collections.unmodifiableList(this.children);
	}

	/**
	 * The values under names ({@link Config#TYPE_CONFIG}) in order.
	 */
	public List<Config> getConfigChilds() {
		// A fresh list: changing it doesn't change the tree. Comments, lists, descriptions and
		// trees are left out.
		final List<Config> list = new ArrayList<>();

		for (Config child : this.children) {
			if (child.getType() == TYPE_CONFIG)
				list.add(child);
		}

		return list;
	}

	/**
	 * The values under the name in order; a name may repeat.
	 */
	public List<Config> getConfigChilds(String name) {
		final List<Config> list = new ArrayList<>();

		for (Config child : this.children) {
			if (child.getType() == TYPE_CONFIG && child.getName().equals(name))
				list.add(child);
		}

		return list;
	}

	/**
	 * The first value under the name, or null.
	 */
	public @Nullable Config getConfigChild(String name) {
		for (Config child : this.children) {
			// Case-sensitive; an entry of another type with the same name is skipped.
			if (child.getType() == TYPE_CONFIG && child.getName().equals(name))
				return child;
		}

		return null;
	}

	/**
	 * The first value under the name in any case, or null.
	 */
	public @Nullable Config getConfigChildIgnoreCase(String name) {
		for (Config child : this.children) {
			if (child.getType() == TYPE_CONFIG && child.getName().equalsIgnoreCase(name))
				return child;
		}

		return null;
	}

	/**
	 * The first entry of the type under the name, or null.
	 */
	public @Nullable Config getChild(String name, int type) {
		for (Config child : this.children) {
			// Matches type and name exactly, so TYPE_TREE finds child trees by name as well.
			if (child.getType() == type && child.getName().equals(name))
				return child;
		}

		return null;
	}

	/**
	 * The trees among the entries, in order.
	 */
	public List<Tree<?>> getTreeChilds() {
		final List<Tree<?>> list = new ArrayList<>();

		for (Config child : this.children) {
			// Selects by class, not by getType.
			if (child instanceof Tree)
				list.add((Tree<?>) child);
		}

		return list;
	}

	/**
	 * The first tree of the name, or null.
	 */
	public @Nullable Tree<?> getTreeChild(String name) {
		for (Config child : this.children) {
			if (child instanceof Tree && child.getName().equals(name))
				return (Tree<?>) child;
		}

		return null;
	}
}
