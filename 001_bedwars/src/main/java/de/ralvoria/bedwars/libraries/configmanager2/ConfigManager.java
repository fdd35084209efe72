package de.ralvoria.bedwars.libraries.configmanager2;

import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.EmptyLine;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Reads and writes a config file: a tree of values under names, with comments and empty lines
 * kept in their places. The text form, one entry a line, indented by depth:
 * <pre>
 * # a comment
 * #!version: 1.0        (a description of the file)
 * name: value
 * list:
 *   - item
 *   - item
 * group {
 *   name: value
 * }
 * {                     (a group without a name)
 * }
 * </pre>
 * Names may repeat. A value is written in double quotes (with \\, \", \n, \r and \t escaped) when
 * it would otherwise not be read back the same. Paths (e.g. {@code "group.name"}) lead through
 * the groups by their names, separated by dots; the first group of a name is taken.
 * <p>
 * Flat YAML files of {@code name: value} lines and lists read as well.
 */
public class ConfigManager {

	/**
	 * Two spaces per depth. Reading trims every line, so indentation carries no meaning on load.
	 */
	private static final String INDENT = "  ";

	private final @Nullable File file;
	private final boolean safeWrite;
	/**
	 * The root has an empty name and no parent. clear() replaces it, so a root obtained earlier
	 * sees no later entries.
	 */
	private Tree<?> rootTree = new Tree<>("", null);
	private final Picker picker = new Picker();

	/**
	 * Same as {@code ConfigManager(file, true)}.
	 */
	public ConfigManager(@Nullable File file) {
		this(file, true);
	}

	/**
	 * @param file the file that is loaded and saved; null for one that's only read from readers
	 * @param safeWrite whether saving writes to a temporary file first, which then replaces the
	 *        file, so that a crash while saving can't leave half a file behind
	 */
	public ConfigManager(@Nullable File file, boolean safeWrite) {
		this.file = file;
		this.safeWrite = safeWrite;
	}

	public @Nullable File getFile() {
		return this.file;
	}

	public boolean exists() {
		// A directory at the path counts as missing.
		return this.file != null && this.file.exists() && this.file.isFile();
	}

	public Tree<?> getRootTree() {
		return this.rootTree;
	}

	/**
	 * Finds groups and entries by their paths.
	 */
	public Picker getPicker() {
		return this.picker;
	}

	/**
	 * Forgets all entries.
	 */
	public void clear() {
		this.rootTree = new Tree<>("", null);
	}

	/*
	 * Reading
	 */

	/**
	 * Replaces the entries with those of the file. A file that's missing or can't be read leaves
	 * no entries.
	 *
	 * @return how many lines couldn't be understood, or -1 if the file couldn't be read
	 */
	public int load() {
		clear();

		if (!exists())
			return -1;

		try (BufferedReader reader = Files.newBufferedReader(this.file.toPath(), StandardCharsets.UTF_8)) {
			return load(reader);
		} catch (IOException e) {
			e.printStackTrace();
			// Cleared again so that a read failing midway does not leave the lines parsed so far.
			clear();
			return -1;
		}
	}

	/**
	 * Replaces the entries with those read from the reader.
	 *
	 * @return how many lines couldn't be understood
	 */
	public int load(BufferedReader reader) throws IOException {
		clear();

		// The open groups, with the root always at the bottom; new lines go into the last one.
		final List<Tree<?>> stack = new ArrayList<>();
		Config lastEntry = null;
		int errors = 0;
		String rawLine;

		stack.add(this.rootTree);

		while ((rawLine = reader.readLine()) != null) {
			final Tree<?> current = stack.get(stack.size() - 1);
			// Nesting comes only from { and }, never from indentation.
			final String line = stripBom(rawLine).trim();

			if (line.isEmpty()) {
				current.addChild(new EmptyLine(current));
				// Any line other than a list item resets lastEntry, so "- " lines only attach to
				// the entry directly above them.
				lastEntry = null;

			} else if (line.startsWith("#!")) {
				final int colon = line.indexOf(':');

				// A description without a colon is counted as an error and dropped.
				if (colon < 0) {
					errors++;
					continue;
				}

				current.addChild(new Config(line.substring(2, colon).trim(), current,
						readValue(line.substring(colon + 1).trim()), Config.TYPE_DESCRIPTION));
				lastEntry = null;

			} else if (line.startsWith("#")) {
				String text = line.substring(1);

				// Only one space after # is dropped, matching the "# " that write puts there.
				if (text.startsWith(" "))
					text = text.substring(1);

				current.addChild(new Config("", current, text, Config.TYPE_COMMENT));
				lastEntry = null;

			} else if (line.equals("}")) {
				// A } while only the root is open is counted as an error and ignored.
				if (stack.size() == 1) {
					errors++;
					continue;
				}

				stack.remove(stack.size() - 1);
				lastEntry = null;

			} else if (line.equals("-") || line.startsWith("- ")) {
				// an item of the list above
				if (lastEntry == null) {
					errors++;
					continue;
				}

				// A plain entry with an empty value becomes a list on its first item; one that has
				// a value cannot take items.
				if (lastEntry.getType() == Config.TYPE_CONFIG) {
					if (lastEntry.getValue() != null && !lastEntry.getValue().isEmpty()) {
						errors++;
						continue;
					}

					// "name:" followed by items is a list after all
					final Config list = new Config(lastEntry.getName(), current, null, Config.TYPE_LIST);

					// lastEntry is always the last child of current, so the list takes its place
					// at the end.
					current.removeChild(lastEntry);
					current.addChild(list);
					lastEntry = list;
				}

				lastEntry.addListItem(readValue(line.substring(1).trim()));

			} else if (line.contains(": ") || line.endsWith(":")) {
				// The first ": " splits the line: "a: b: c" gives name "a" and value "b: c". A
				// bare "name:" gives an empty value.
				final int split = line.contains(": ") ? line.indexOf(": ") : line.length() - 1;
				final Config config = new Config(line.substring(0, split).trim(), current,
						readValue(line.substring(split + 1).trim()));

				current.addChild(config);
				lastEntry = config;

			} else if (line.endsWith("{")) {
				// The text before { is the group name; a bare { gives a group without a name.
				final Tree<?> tree = new Tree<>(line.substring(0, line.length() - 1).trim(), current);

				current.addChild(tree);
				stack.add(tree);
				lastEntry = null;

			} else {
				errors++;
			}
		}

		// groups that weren't closed
		errors += stack.size() - 1;

		return errors;
	}

	private static String stripBom(String line) {
		// Stripped on every line, not only the first.
		return line.startsWith("\uFEFF") ? line.substring(1) : line;
	}

	private static String readValue(String raw) {
		// Double quotes have their escapes undone. Single quotes are taken literally except for
		// ''.
		if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\""))
			return unescape(raw.substring(1, raw.length() - 1));

		// YAML's single quotes, in which '' stands for '
		if (raw.length() >= 2 && raw.startsWith("'") && raw.endsWith("'"))
			return raw.substring(1, raw.length() - 1).replace("''", "'");

		return raw;
	}

	private static String unescape(String str) {
		final StringBuilder b = new StringBuilder(str.length());

		for (int i = 0; i < str.length(); i++) {
			final char c = str.charAt(i);

			// A lone backslash at the end is kept as it is.
			if (c != '\\' || i + 1 == str.length()) {
				b.append(c);
				continue;
			}

			final char next = str.charAt(++i);

			switch (next) {
			case 'n':
				b.append('\n');
				break;
			case 'r':
				b.append('\r');
				break;
			case 't':
				b.append('\t');
				break;
			default: // \\ and \" and anything else: the character itself
				b.append(next);
			}
		}

		return b.toString();
	}

	/*
	 * Writing
	 */

	/**
	 * Writes the entries into the file.
	 *
	 * @return whether it worked; if not, the error has been printed
	 */
	public boolean save() {
		// Throws instead of returning false, unlike an I/O failure.
		if (this.file == null)
			throw new IllegalStateException("This config has no file");

		try {
			final File parent = this.file.getAbsoluteFile().getParentFile();

			// The result of mkdirs is not checked. If it fails, opening the writer throws and save
			// returns false.
			if (parent != null)
				parent.mkdirs();

			if (this.safeWrite) {
				// The temporary file sits beside the target, e.g. arena.cfg and arena.cfg.tmp, and
				// is closed before the move.
				final File temp = new File(this.file.getPath() + ".tmp");

				try (BufferedWriter writer = Files.newBufferedWriter(temp.toPath(), StandardCharsets.UTF_8)) {
					save(writer);
				}

				// Reached only after writing succeeded. Otherwise the old file stays as it was and
				// the .tmp file may remain.
				Files.move(temp.toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				try (BufferedWriter writer = Files.newBufferedWriter(this.file.toPath(), StandardCharsets.UTF_8)) {
					save(writer);
				}
			}

			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes the entries in their text form.
	 */
	public void save(Writer writer) throws IOException {
		// The root itself is not written as a group, only its children at depth 0, matching load,
		// which reads lines straight into the root.
		for (Config child : this.rootTree.getChilds())
			write(writer, child, 0);
	}

	private static void write(Writer writer, Config entry, int depth) throws IOException {
		final String indent = indent(depth);

		switch (entry.getType()) {
		case Config.TYPE_EMPTY_LINE:
			writer.write("\n");
			break;

		case Config.TYPE_COMMENT: {
			final String text = entry.getValue() != null ? entry.getValue() : "";

			// a comment of several lines becomes several comments
			for (String line : text.split("\r?\n", -1))
				writer.write(indent + (line.isEmpty() ? "#" : "# " + line) + "\n");

			break;
		}

		case Config.TYPE_DESCRIPTION:
			writer.write(indent + "#!" + entry.getName() + ": " + writeValue(entry.getValue()) + "\n");
			break;

		case Config.TYPE_CONFIG:
			writer.write(indent + entry.getName() + ": " + writeValue(entry.getValue()) + "\n");
			break;

		case Config.TYPE_LIST:
			// An empty list writes only "name:", which reads back as a plain entry with an empty
			// value.
			writer.write(indent + entry.getName() + ":\n");

			for (String item : entry.getListItems())
				writer.write(indent + INDENT + "- " + writeValue(item) + "\n");

			break;

		case Config.TYPE_TREE: {
			final Tree<?> tree = (Tree<?>) entry;

			writer.write(indent + (tree.getName().isEmpty() ? "{" : tree.getName() + " {") + "\n");

			for (Config child : tree.getChilds())
				write(writer, child, depth + 1);

			writer.write(indent + "}\n");
			break;
		}

		default:
			throw new IllegalStateException("Unknown type " + entry.getType());
		}
	}

	private static String writeValue(@Nullable String value) {
		// A null value writes nothing and reads back as the empty string, not null.
		if (value == null)
			return "";

		// Quoting is needed when trimming would change the value, when a leading quote would be
		// taken as quoting, or when a line break or tab would be lost. For example, " a" is
		// written as "\" a\"".
		final boolean quote = value.isEmpty()
				|| !value.equals(value.trim())
				|| value.startsWith("\"")
				|| value.startsWith("'")
				|| value.endsWith("{")
				|| value.indexOf('\n') >= 0
				|| value.indexOf('\r') >= 0
				|| value.indexOf('\t') >= 0;

		if (!quote)
			return value;

		// Only these five characters are escaped, the ones unescape turns back.
		final StringBuilder b = new StringBuilder("\"");

		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);

			switch (c) {
			case '\\':
				b.append("\\\\");
				break;
			case '"':
				b.append("\\\"");
				break;
			case '\n':
				b.append("\\n");
				break;
			case '\r':
				b.append("\\r");
				break;
			case '\t':
				b.append("\\t");
				break;
			default:
				b.append(c);
			}
		}

		return b.append('"').toString();
	}

	private static String indent(int depth) {
		final StringBuilder b = new StringBuilder();

		for (int i = 0; i < depth; i++)
			b.append(INDENT);

		return b.toString();
	}

	/*
	 * Adding
	 */

	/**
	 * Adds a comment at the end of the root.
	 */
	public void addComment(String comment) {
		this.rootTree.addChild(new Config("", this.rootTree, comment, Config.TYPE_COMMENT));
	}

	/**
	 * Adds an empty line at the end of the root.
	 */
	public void addEmptyLine() {
		this.rootTree.addChild(new EmptyLine(this.rootTree));
	}

	/**
	 * Adds a description of the file, e.g. its version, at the end of the root.
	 */
	public void addDescription(String name, Object value) {
		// A null value is stored as the text "null", while addConfig keeps null.
		this.rootTree.addChild(new Config(name, this.rootTree, String.valueOf(value), Config.TYPE_DESCRIPTION));
	}

	/**
	 * Adds the value (as text) at the end of the group that the path leads to; missing groups
	 * are added. A name may be added several times.
	 */
	public void addConfig(String path, Object value) {
		// "a.b.c" adds "c" to group b inside group a, adding either group if it is missing.
		final Tree<?> tree = this.picker.getParentTree(path, true);

		tree.addChild(new Config(lastName(path), tree, value == null ? null : String.valueOf(value)));
	}

	/**
	 * Adds a list of the items (as texts) at the end of the group that the path leads to; missing
	 * groups are added.
	 */
	public void addListItems(Collection<?> items, String path) {
		final Tree<?> tree = this.picker.getParentTree(path, true);
		final Config list = new Config(lastName(path), tree, null, Config.TYPE_LIST);

		for (Object item : items)
			list.addListItem(String.valueOf(item));

		tree.addChild(list);
	}

	/*
	 * Getting
	 */

	/**
	 * The first description of the name, or null.
	 */
	public @Nullable String getDescription(String name) {
		// Looked up only in the root; the name is not a path.
		final Config config = this.rootTree.getChild(name, Config.TYPE_DESCRIPTION);

		return config != null ? config.getValue() : null;
	}

	/**
	 * The first value under the path, or null.
	 */
	public @Nullable String getConfigString(String path) {
		final Config config = this.picker.getConfig(path);

		return config != null ? config.getValue() : null;
	}

	/**
	 * The value under the path if it is "true" or "false" (in any case), otherwise null.
	 */
	public @Nullable Boolean getConfigBoolean(String path) {
		final String value = getConfigString(path);

		if (value == null)
			return null;

		// Locale.ENGLISH keeps lower-casing independent of the server locale; under a Turkish
		// locale, "TRUE" would not become "true".
		switch (value.trim().toLowerCase(Locale.ENGLISH)) {
		case "true":
			return true;
		case "false":
			return false;
		default:
			return null;
		}
	}

	/**
	 * The value under the path if it is a whole number, otherwise null.
	 */
	public @Nullable Integer getConfigInt(String path) {
		final String value = getConfigString(path);

		try {
			// Decimals and values beyond the int range throw NumberFormatException and give null.
			return value != null ? Integer.valueOf(value.trim()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The value under the path if it is a whole number, otherwise null.
	 */
	public @Nullable Long getConfigLong(String path) {
		final String value = getConfigString(path);

		try {
			return value != null ? Long.valueOf(value.trim()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The value under the path if it is a number, otherwise null.
	 */
	public @Nullable Double getConfigDouble(String path) {
		final String value = getConfigString(path);

		try {
			// Double.valueOf also accepts forms like "NaN", "Infinity" and "1e3".
			return value != null ? Double.valueOf(value.trim()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The value under the path if it is a number, otherwise null.
	 */
	public @Nullable Float getConfigFloat(String path) {
		final String value = getConfigString(path);

		try {
			return value != null ? Float.valueOf(value.trim()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The items of the first list under the path, or null if there's none. A single value under
	 * the path counts as a list of that one item.
	 */
	public @Nullable List<String> getListItems(String path) {
		final Tree<?> tree = this.picker.getParentTree(path, false);

		if (tree == null)
			return null;

		final String name = lastName(path);
		// A list takes precedence over a plain entry of the same name.
		final Config list = tree.getChild(name, Config.TYPE_LIST);

		if (list != null)
			return new ArrayList<>(list.getListItems());

		final Config single = tree.getConfigChild(name);

		if (single == null || single.getValue() == null)
			return null;

		final List<String> result = new ArrayList<>();

		// An empty value gives an empty list, as with the bare "name:" an empty list is saved as.
		if (!single.getValue().isEmpty())
			result.add(single.getValue());

		return result;
	}

	/**
	 * The values directly in the root, in order.
	 */
	public List<Config> getConfigs() {
		return this.rootTree.getConfigChilds();
	}

	/**
	 * The values directly in the root under the name, in order; a name may repeat.
	 */
	public List<Config> getConfigs(String name) {
		return this.rootTree.getConfigChilds(name);
	}

	/**
	 * The values directly in the root whose names end with the suffix, in order.
	 */
	public List<Config> getConfigsWhichEndWith(String suffix) {
		final List<Config> list = new ArrayList<>();

		for (Config config : this.rootTree.getConfigChilds()) {
			if (config.getName().endsWith(suffix))
				list.add(config);
		}

		return list;
	}

	private static String lastName(String path) {
		final int dot = path.lastIndexOf('.');

		// "a.b.c" gives "c"; a path without a dot is returned whole.
		return dot >= 0 ? path.substring(dot + 1) : path;
	}


	/**
	 * Finds groups and entries by their paths: names separated by dots, the first group of a name
	 * taken at each step.
	 */
	public class Picker {

		private Picker() { }

		/**
		 * The group at the path.
		 *
		 * @param path the names of the groups, separated by dots; empty for the root
		 * @param create whether missing groups are added on the way
		 * @return the group, or null if it is missing and create is false
		 */
		public @Nullable Tree<?> getTree(String path, boolean create) {
			Tree<?> tree = ConfigManager.this.rootTree;

			if (path.isEmpty())
				return tree;

			// With -1, empty names are kept, so "a..b" or a trailing dot looks for, or adds,
			// groups named "".
			for (String name : path.split("\\.", -1)) {
				Tree<?> child = tree.getTreeChild(name);

				if (child == null) {
					if (!create)
						return null;

					child = new Tree<>(name, tree);
					tree.addChild(child);
				}

				tree = child;
			}

			return tree;
		}

		/**
		 * The group that holds the last name of the path.
		 */
		public @Nullable Tree<?> getParentTree(String path, boolean create) {
			final int dot = path.lastIndexOf('.');

			// "a.b.c" leads to group "a.b"; a path without a dot leads to the root.
			return getTree(dot >= 0 ? path.substring(0, dot) : "", create);
		}

		/**
		 * The first value under the path, or null.
		 */
		public @Nullable Config getConfig(String path) {
			final Tree<?> tree = getParentTree(path, false);

			return tree != null ? tree.getConfigChild(lastName(path)) : null;
		}
	}
}
