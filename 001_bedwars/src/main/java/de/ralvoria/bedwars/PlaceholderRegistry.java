/*
 * Collects placeholder entries of several kinds in separate lists kept in insertion order, and
 * keeps one name-to-text replacement table. Stat and group entries register replacements under
 * their name. translate maps a key to its replacement, or returns the key unchanged when none
 * exists. The getters hand out the live lists, so callers see later additions and can modify them.
 * The separator is a single character, a comma by default, stored as a string.
 */
package de.ralvoria.bedwars;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaceholderRegistry {

	private String separator;
	private final List<Placeholder> placeholders = new ArrayList<>();
	private final List<FunctionSignature> statPlaceholders = new ArrayList<>();
	private final List<GroupPlaceholder> groupPlaceholders = new ArrayList<>();
	/**
	 * Shared by stat and group entries, so a stat and a group with the same name overwrite each
	 * other and the later call wins.
	 */
	private final Map<String, String> replacements = new HashMap<>();
	private final List<BracketPair> arenaPlaceholders = new ArrayList<>(), playerPlaceholders = new ArrayList<>();

	public PlaceholderRegistry() {
		setSeparator(',');
	}

	public Collection<Placeholder> getPlaceholders() {
		// Returns the backing list itself, not a copy.
		return placeholders;
	}

	public Collection<FunctionSignature> getStatPlaceholders() {
		return statPlaceholders;
	}

	public Collection<GroupPlaceholder> getGroupPlaceholders() {
		return groupPlaceholders;
	}

	public Collection<BracketPair> getArenaPlaceholders() {
		return arenaPlaceholders;
	}

	public Collection<BracketPair> getPlayerPlaceholders() {
		return playerPlaceholders;
	}

	public void addPlaceholders(final Collection<Placeholder> collection) {
		placeholders.addAll(collection);
	}

	public void addPlaceholder(final Placeholder placeholder) {
		placeholders.add(placeholder);
	}

	public void addStatPlaceholders(final Collection<FunctionSignature> collection) {
		statPlaceholders.addAll(collection);
	}

	public void addStatPlaceholder(final FunctionSignature statPlaceholder) {
		statPlaceholders.add(statPlaceholder);
	}

	public void addGroupPlaceholders(final Collection<GroupPlaceholder> collection) {
		groupPlaceholders.addAll(collection);
	}

	public void addGroupPlaceholder(final GroupPlaceholder groupPlaceholder) {
		groupPlaceholders.add(groupPlaceholder);
	}

	public void addArenaPlaceholder(final BracketPair arenaPlaceholder) {
		arenaPlaceholders.add(arenaPlaceholder);
	}

	public void addArenaPlaceholders(final Collection<BracketPair> collection) {
		arenaPlaceholders.addAll(collection);
	}

	public void addPlayerPlaceholder(final BracketPair playerPlaceholder) {
		playerPlaceholders.add(playerPlaceholder);
	}

	public void addPlayerPlaceholders(final Collection<BracketPair> collection) {
		playerPlaceholders.addAll(collection);
	}

	public void addStatReplacement(final FunctionSignature statPlaceholder, final String replacement) {
		putReplacement(statPlaceholder.getName(), replacement);
	}

	public void addGroupReplacement(final GroupPlaceholder groupPlaceholder, final String replacement) {
		putReplacement(groupPlaceholder.getName(), replacement);
	}

	private void putReplacement(final String key, final String value) {
		replacements.put(key, value);
	}

	String translate(final String key) {
		final String value = replacements.get(key);

		// Example: with "wins" mapped to "Wins", translate("wins") gives "Wins", while
		// translate("kills") gives back "kills".
		return value == null ? key : value;
	}

	public void setSeparator(char separator) {
		// Example: setSeparator(';') stores the one-character string ";".
		this.separator = new String(new char[]{separator});
	}

	public String getSeparator() {
		return separator;
	}
}
