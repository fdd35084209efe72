/*
 * Holds a string and compares it with other values through their entry when it is a string, or
 * through their text otherwise.
 */
package de.ralvoria.bedwars.api.arena.picker.condition.variable;

import java.util.Locale;

public class ArenaConditionVariableValueString extends ArenaConditionVariableValue<String> {

	public ArenaConditionVariableValueString(String entry){
		super(entry);
	}

	@Override
	public boolean equal(ArenaConditionVariableValue<?> other){
		// Case-sensitive. A number value is compared by its text, so 3 equals "3".
		return this.entry.equals(other.getEntry() instanceof String ? other.getEntry() : other.toString());
	}

	/**
	 * Ignores case as well as spaces, hyphens and underscores.
	 */
	@Override
	public boolean similar(ArenaConditionVariableValue<?> other){
		return simplify(this.entry).equals(simplify(other.getEntry() instanceof String ? (String) other.getEntry() : other.toString()));
	}

	@Override
	public boolean greaterThan(ArenaConditionVariableValue<?> other){
		// Uses lexicographic order, so "b" is greater than "a", but "10" is less than "9".
		return this.entry.compareTo(other.toString()) > 0;
	}

	private static String simplify(String str){
		// Locale.ENGLISH keeps lower-casing independent of the server's locale. For example,
		// "Ready_Up" and "ready up" both become "readyup".
		return str.toLowerCase(Locale.ENGLISH).replaceAll("[ _-]", "");
	}
}
