/*
 * Static helpers for chat text: case-insensitive list lookup, stripping Bukkit color codes,
 * evaluating expressions with a JavaScript script engine, matching and extracting the value of
 * single-%s templates, left padding and locale-aware number formatting.
 */
package de.ralvoria.bedwars.util;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.script.ScriptEngineManager;

import org.bukkit.ChatColor;

public class ChatUtil {

	private static final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());

	public static boolean containsIgnoreCase(final List<String> list, final String strToFind) {
		for (final String strFromList : list) {
			if (strFromList.equalsIgnoreCase(strToFind))
				return true;
		}

		return false;
	}

	/**
	 * Each ChatColor prints as the section sign plus its code character, so removing every one of
	 * them strips all colors and formats; a null input gives null.
	 */
	public static String removeChatColor(final String r){
		if(r == null)
			return null;

		String s = r;

		for(ChatColor cc : ChatColor.values())
			s = s.replace(cc+"", "");

		return s;
	}

	public static List<String> stripChatColors(final List<String> list){
		final List<String> result = new ArrayList<>();

		for(String s : list)
			result.add(removeChatColor(s));

		return result;
	}

	/**
	 * Only a Double or Integer result is returned, the Integer widened to double; any other result
	 * type, a missing JavaScript engine or an evaluation error gives null.
	 */
	@Nullable
	public static Double evaluate(final String expression){
		try {
			final ScriptEngineManager manager = new ScriptEngineManager();
			final Object result = manager.getEngineByName("JavaScript").eval(expression);

			if(result instanceof Double)
				return (Double) result;
			else if(result instanceof Integer)
				return ((Integer) result).doubleValue();
			else
				return null;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	public static String replaceLast(final String s, final String search, final String replace){
		// The greedy (.*) with DOTALL captures everything up to the last match, e.g.
		// replaceLast("a-b-c", "-", "+") gives "a-b+c"; search is read as a regex and replace as a
		// replacement string.
		return s.replaceFirst("(?s)(.*)" + search, "$1" + replace);
	}

	public static boolean matchesTemplate(final String template, final String text){
		// keep a trailing empty part so templates ending with %s still have a suffix
		final String[] parts = template.split("%s", -1);

		// The template needs at least one %s, since parts[1] is read; e.g. "Team %s wins" splits
		// into "Team " and " wins".
		return text.startsWith(parts[0]) && text.endsWith(parts[1]);
	}

	public static String extractTemplateValue(final String template, final String text){
		final String[] parts = template.split("%s", -1);

		// With "Team %s wins" and "Team Red wins", removing the last " wins" and then the first
		// "Team " leaves "Red"; both parts act as regexes here.
		return replaceLast(text, parts[1], "").replaceFirst(parts[0], "");
	}

	public static String padLeft(final String s, final char c, final int n) {
		if (s.length() >= n)
			return s;

		final char[] paddedStr = new char[n];

		Arrays.fill(paddedStr, c);

		// Copies s to the right end of the filled array, e.g. padLeft("7", '0', 3) gives "007".
		System.arraycopy(s.toCharArray(), 0, paddedStr, n - s.length(), s.length());

		return new String(paddedStr);
	}

	public static String formatNumber(double number) {
		return numberFormat.format(number);
	}

	public static String formatNumber(long number) {
		return numberFormat.format(number);
	}
}
