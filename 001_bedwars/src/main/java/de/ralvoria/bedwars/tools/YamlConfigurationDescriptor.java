package de.ralvoria.bedwars.tools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A YAML configuration that also writes comments and empty lines. They are placed in the order in
 * which they are added between the values that are set: a comment added before {@code set("a.b", 1)}
 * stands above {@code b: 1} in {@link #saveToString()}. Values are written in the order in which
 * their paths were first set; values that were loaded or set in other ways follow at the end.
 */
public class YamlConfigurationDescriptor extends YamlConfiguration {

	private static final String INDENT = "  ";

	/**
	 * One line or value of the layout: a comment (text), an empty line (neither), or the value at
	 * a path (path).
	 */
	private static class Entry {
		final String comment;
		final String path;

		Entry(String comment, String path) {
			this.comment = comment;
			this.path = path;
		}
	}

	private final List<Entry> layout = new ArrayList<>();
	private final Set<String> layoutPaths = new HashSet<>();
	private int parentDepth; // above 0 while set or createSection adds the parent sections of a path

	/**
	 * Adds a comment line. A "# " is put in front unless the text already starts with '#'.
	 */
	public void addComment(String comment) {
		this.layout.add(new Entry(comment == null ? "" : comment, null));
	}

	/**
	 * Adds an empty line.
	 */
	public void addEmptyLine() {
		this.layout.add(new Entry(null, null));
	}

	/**
	 * Adds an empty line at the end of the section, i.e. above the next value that is set.
	 */
	public void addEmptyLine(ConfigurationSection section) {
		addEmptyLine();
	}

	@Override
	public void set(String path, Object value) {
		// While this is raised, the createSection calls that super.set makes for the parents of
		// the path count as implicit and aren't recorded, so only the path itself takes a place in
		// the layout.
		this.parentDepth++;
		try {
			super.set(path, value);
		} finally {
			this.parentDepth--;
		}
		// Recorded even when the value is null; saveToString skips paths that contains doesn't
		// find.
		record(path);
	}

	@Override
	public ConfigurationSection createSection(String path) {
		// Read before raising the depth, so only a call from outside a set is recorded.
		final boolean implicit = this.parentDepth > 0;
		final ConfigurationSection section;

		this.parentDepth++;
		try {
			section = super.createSection(path);
		} finally {
			this.parentDepth--;
		}

		if (!implicit)
			record(path);
		return section;
	}

	@Override
	public ConfigurationSection createSection(String path, Map<?, ?> map) {
		final ConfigurationSection section = super.createSection(path, map);

		// A second record of the same path does nothing, because layoutPaths keeps each path once.
		record(path);
		return section;
	}

	private void record(String path) {
		// called by the super constructor's set-up too, before the fields exist
		if (this.layout == null || path == null || path.isEmpty())
			return;

		// The first time a path is set fixes its place; setting it again doesn't move it.
		if (this.layoutPaths.add(path))
			this.layout.add(new Entry(null, path));
	}

	@Override
	public String saveToString() {
		final Node root = new Node(null, null);
		List<String> pendingLines = new ArrayList<>(); // comments and empty lines not placed yet

		// the layout first: values in the order they were set, the lines in between above them
		for (Entry entry : this.layout) {
			// Comments and empty lines gather until the next value is placed, and then go above
			// it.
			if (entry.path == null) {
				if (entry.comment == null)
					pendingLines.add("");
				else
					pendingLines.add(entry.comment.startsWith("#") ? entry.comment : "# " + entry.comment);

				continue;
			}

			// Values removed since they were set are skipped; their lines move on to the next
			// value.
			if (!contains(entry.path))
				continue;

			final Node node = root.add(splitPath(entry.path), pendingLines);

			// Null when the path is already written, alone or inside a whole parent; its lines
			// then stay pending.
			if (node != null) {
				// Marked whole so that later paths below this one aren't added a second time.
				node.whole = true;
				pendingLines = new ArrayList<>();
			}
		}

		// then whatever the layout doesn't cover, e.g. loaded values
		for (String path : getKeys(true)) {
			final Object value = get(path);

			// Getting the keys deeply gives sections as well as values. An empty section has no
			// children to reach it, so it is added itself and written as {}.
			if (value instanceof ConfigurationSection && !((ConfigurationSection) value).getKeys(false).isEmpty())
				continue; // reached through its children

			root.add(splitPath(path), new ArrayList<>());
		}

		final StringBuilder out = new StringBuilder(buildHeader());

		for (Node child : root.children.values())
			child.write(out, 0);

		// Lines added after the last value end up at the end of the text.
		for (String line : pendingLines)
			out.append(line).append('\n');

		return out.toString();
	}

	private String[] splitPath(String path) {
		// The separator is quoted because '.' means any character in a regular expression.
		return path.split(Pattern.quote(String.valueOf(options().pathSeparator())));
	}

	/**
	 * A key in the written tree, with the comment and empty lines above it.
	 */
	private class Node {
		final String key;
		final String path;
		final List<String> linesAbove = new ArrayList<>();
		final Map<String, Node> children = new LinkedHashMap<>();
		boolean whole = false; // the value is written as a whole, with all its children

		Node(String key, String path) {
			this.key = key;
			this.path = path;
		}

		/**
		 * Adds the nodes of the path that are missing. The lines go above the first node that is
		 * new; when the path is already (wholly) there, nothing is added and null is returned.
		 */
		Node add(String[] parts, List<String> lines) {
			Node node = this;
			boolean created = false;

			for (String part : parts) {
				// A whole node already writes all of its children, so nothing below it is added.
				if (node.whole)
					return null; // already written as part of a parent

				Node child = node.children.get(part);

				if (child == null) {
					final String childPath = node.path == null ? part : node.path + options().pathSeparator() + part;

					child = new Node(part, childPath);
					node.children.put(part, child);

					// The lines go above the outermost new key: with "a" new, a comment made
					// before set("a.b") stands above "a:", not inside it.
					if (!created) {
						child.linesAbove.addAll(lines);
						created = true;
					}
				}

				node = child;
			}

			// No new node means the path was already there, so the caller keeps the lines.
			if (!created)
				return null;

			return node;
		}

		void write(StringBuilder out, int depth) {
			for (String line : this.linesAbove) {
				if (line.isEmpty())
					out.append('\n');
				else
					out.append(indent(depth)).append(line).append('\n');
			}

			final Object value = get(this.path);

			if (this.whole || this.children.isEmpty()) {
				// dumped by a plain configuration, so that it is quoted and nested as usual
				final YamlConfiguration single = new YamlConfiguration();
				// Sections are turned into maps so that the dump nests their keys in their own
				// order.
				Object written = value instanceof ConfigurationSection ? toMap((ConfigurationSection) value) : value;

				single.set(this.key, written);

				final String dump = single.saveToString();

				if (dump.trim().isEmpty()) { // an empty section
					out.append(indent(depth)).append(quoteKey(this.key)).append(": {}\n");
					return;
				}

				// The dump's empty lines are dropped; every line is indented to this node's depth.
				for (String line : dump.split("\n")) {
					if (!line.isEmpty())
						out.append(indent(depth)).append(line).append('\n');
				}
			} else {
				out.append(indent(depth)).append(quoteKey(this.key)).append(":\n");

				for (Node child : this.children.values())
					child.write(out, depth + 1);
			}
		}
	}

	/**
	 * The dumped line reads like "key: ''", so the key ends at the last colon, even when a quoted
	 * key contains colons itself.
	 */
	private static String quoteKey(String key) {
		// let a plain configuration decide whether the key needs quotes
		final YamlConfiguration single = new YamlConfiguration();

		single.set(key, "");

		final String line = single.saveToString().trim();
		final int colon = line.lastIndexOf(':');

		// Falls back to the bare key when the dump has no colon after its start.
		return colon > 0 ? line.substring(0, colon) : key;
	}

	private static Map<String, Object> toMap(ConfigurationSection section) {
		final Map<String, Object> map = new LinkedHashMap<>();

		for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
			final Object value = e.getValue();

			map.put(e.getKey(), value instanceof ConfigurationSection ? toMap((ConfigurationSection) value) : value);
		}

		return map;
	}

	private static String indent(int depth) {
		// Two spaces per level, e.g. depth 2 gives four spaces.
		final StringBuilder b = new StringBuilder();

		for (int i = 0; i < depth; i++)
			b.append(INDENT);

		return b.toString();
	}
}
