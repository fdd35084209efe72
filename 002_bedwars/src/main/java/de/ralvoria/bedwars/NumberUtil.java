/*
 * Static helpers for parsing and validating numbers, formatting numbers, durations, dates, clock
 * times, byte sizes and UUIDs, stripping colours, and splitting or wrapping chat lines. The parse
 * methods return null for malformed input instead of throwing. `evaluateDouble` evaluates a string
 * with a JavaScript engine. If the JVM has none, it loads one on first use. The duration and date
 * formatters take their templates and patterns from `Config2`.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.bukkit.ChatColor;

public class NumberUtil {

	/**
	 * Splits 32 word characters into groups of 8, 4, 4, 4 and 12 for `toDashedUuid`.
	 */
	private final static Pattern uuidPattern = Pattern.compile("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})");
	/**
	 * Uses the default locale at class load, so grouping and decimal separators follow the
	 * server's locale.
	 */
	private final static NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
	/**
	 * Null when the JVM has no engine registered under "JavaScript". `evaluateDouble` then fills
	 * it in.
	 */
	private static ScriptEngine scriptEngine = new ScriptEngineManager().getEngineByName("JavaScript");

	public static String stripColors(String s){
		return s != null ? ChatColor.stripColor(s): null;
	}

	public static List<String> stripColorsAll(List<String> list){
		return list.stream().map(NumberUtil::stripColors).collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * Evaluates the string as a JavaScript expression and converts the numeric result, so "2*3"
	 * gives 6.0. A missing engine, a script error or a non-number result is printed and yields
	 * null.
	 */
	@Nullable
	public static Double evaluateDouble(String s){
		try{
			if (scriptEngine == null){
				// no built-in engine available: load nashorn as a dependency
				final DatabaseDriver dependency = ConfigUtil.getJavaVersion() >= 11 ? DatabaseDriver.NASHORN_JRE11 : DatabaseDriver.NASHORN;

				// Selects the dependency by Java version, loads it as a module, then creates the
				// engine reflectively through the driver class's `getScriptEngine`. If that fails,
				// the field stays null, the `eval` below throws, null is returned, and the next
				// call tries again.
				ServiceRegistry.moduleManager.load(dependency);

				try{
					final Class<?> factoryClass = dependency.getDriverClass();

					scriptEngine = (ScriptEngine) factoryClass.getMethod("getScriptEngine").invoke(factoryClass.newInstance());
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			return ((Number) scriptEngine.eval(s)).doubleValue();
		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The greedy, dot-all `(.*)` pushes the match as far right as possible, so only the last
	 * occurrence of `find` is replaced. `find` is a regex and `replace` a replacement string. For
	 * example, `replaceLast("a.b.c", "\\.", "-")` gives "a.b-c".
	 */
	public static String replaceLast(String s, String find, String replace){
		return s.replaceFirst("(?s)(.*)" + find, "$1" + replace);
	}

	/**
	 * Example: `padLeft("7", '0', 3)` gives "007". A string already at least `pad` long is
	 * returned unchanged, never truncated.
	 */
	public static String padLeft(String s, char c, int pad){
		if (s.length() >= pad)
			return s;

		final char[] result = new char[pad];
		Arrays.fill(result, c);

		System.arraycopy(s.toCharArray(), 0, result, pad - s.length(), s.length());

		return new String(result);
	}

	public static String formatNumber(double number){
		return numberFormat.format(number);
	}

	public static String formatNumber(long number){
		return numberFormat.format(number);
	}

	public static String formatNumber(BigDecimal number){
		return numberFormat.format(number);
	}

	@Nullable
	public static Integer parseInt(String s){
		try{
			return Integer.parseInt(s);
		}catch(NumberFormatException e){
			return null;
		}
	}

	@Nullable
	public static Long parseLong(String s){
		try{
			return Long.parseLong(s);
		}catch(NumberFormatException e){
			return null;
		}
	}

	@Nullable
	public static Double parseDouble(String s){
		try{
			return Double.parseDouble(s);
		}catch(NumberFormatException e){
			return null;
		}
	}

	@Nullable
	public static Float parseFloat(String s){
		try{
			return Float.parseFloat(s);
		}catch(NumberFormatException e){
			return null;
		}
	}

	/**
	 * Accepts only "true" or "false" in any case. Anything else gives null rather than false.
	 */
	@Nullable
	public static Boolean parseBoolean(String s){
		if (s.equalsIgnoreCase("true"))
			return true;

		if (s.equalsIgnoreCase("false"))
			return false;

		return null;
	}

	@Nullable
	public static BigDecimal parseBigDecimal(String s){
		try{
			return new BigDecimal(s);
		}catch(NumberFormatException e){
			return null;
		}
	}

	/**
	 * Lowercases, turns underscores into spaces and capitalises the first letter and each letter
	 * after a space, so `DARK_RED` becomes "Dark Red".
	 */
	public static String toDisplayName(Enum<?> e){
		final StringBuilder name = new StringBuilder(e.name().toLowerCase().replace("_", " "));
		boolean toUpper = true;

		for (int i = 0; i < name.length(); i++){
			char c = name.charAt(i);

			if (toUpper){
				name.setCharAt(i, Character.toUpperCase(c));
				toUpper = false;

			}else if (c == ' ')
				toUpper = true;
		}

		return name.toString();
	}

	public static List<String> splitLines(String str){
		// The regex matches a literal backslash followed by "n", not a newline. "a\nb" written
		// with a real backslash gives ["a", "b"].
		final String[] parts = str.split("\\\\n");

		return Arrays.asList(parts);
	}

	public static List<String> wrapLines(String[] lines, ChatColor defaultColor){
		return wrapLines(lines, defaultColor, 40, 50);
	}

	/**
	 * A line longer than preferredLength, counting the 2-character color prefix, is cut at the
	 * first space from preferredLength on, or at maxLength. A space at the cut is dropped
	 * and the rest is prepended to the next line, which is wrapped in turn.
	 */
	public static List<String> wrapLines(String[] iLines, ChatColor defaultColor, int preferredLength, int maxLength){
		final List<String> lines = new ArrayList<>(Arrays.asList(iLines));

		for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++){
			final String line = lines.get(lineIndex);
			// Lengths include the two-character colour prefix. Each stored line keeps that prefix,
			// and a carried-over remainder gets it again when its turn comes.
			String withPrefix = defaultColor + line;

			if (withPrefix.length() > preferredLength){
				// Scans from `preferredLength` for a space. At `maxLength` it cuts regardless. A
				// line without spaces and no longer than `maxLength` is therefore left whole.
				// Example with 40/50: a 60-character line with its first late space at 44 becomes
				// characters 0–43, and the text from 45 moves to the next line.
				for (int i = preferredLength; i < withPrefix.length(); i++){
					if (withPrefix.charAt(i) != ' ' && i < maxLength)
						continue;

					final String postLine = withPrefix.substring(withPrefix.charAt(i) == ' ' ? i + 1 : i);
					final String preLine = withPrefix.substring(0, i);

					// The remainder either becomes a new last line or is joined by a space to the
					// front of the next, still unprocessed, line.
					if (lineIndex + 1 == lines.size()){
						lines.add(postLine);

					}else
						lines.set(lineIndex + 1, postLine + " " + lines.get(lineIndex + 1));

					withPrefix = preLine;
					break;
				}
			}

			lines.set(lineIndex, withPrefix);
		}

		return lines;
	}

	public static boolean isInt(String s){
		try{
			Integer.valueOf(s);
		}catch(NumberFormatException e){
			return false;
		}

		return true;
	}

	public static boolean isLong(String s){
		try{
			Long.valueOf(s);
		}catch(NumberFormatException e){
			return false;
		}

		return true;
	}

	public static boolean isDouble(String s){
		try{
			Double.valueOf(s);
		}catch(NumberFormatException e){
			return false;
		}

		return true;
	}

	public static boolean isBoolean(String s){
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false");
	}

	public static boolean isByte(String s){
		try{
			Byte.valueOf(s);
			return true;
		}catch (Exception e){
			return false;
		}
	}

	/**
	 * Takes milliseconds. For example, 3,723,000 gives 0 days, 1 hour, 2 minutes and 3 seconds.
	 */
	public static String formatDuration(long timestamp){
		int days = (int) (timestamp / (1000 * 60 * 60 * 24));
		int hours = (int) (timestamp / (1000 * 60 * 60) % 24);
		int minutes = (int) (timestamp / (1000 * 60) % 60);
		int seconds = (int) (timestamp / 1000) % 60;

		String secondsString = "";
		String minutesString = "";
		String hoursString = "";
		String daysString = "";

		// With the only-nonnull option set, zero parts become empty strings. Their placeholders
		// then vanish from the template.
		if (seconds != 0 || !Config2.display_counting_time_entry_only_nonnull)
			secondsString = Config2.display_counting_time_entry_seconds.replace("{value}", "" + seconds);

		if (minutes != 0 || !Config2.display_counting_time_entry_only_nonnull)
			minutesString = Config2.display_counting_time_entry_minutes.replace("{value}", "" + minutes);

		if (hours != 0 || !Config2.display_counting_time_entry_only_nonnull)
			hoursString = Config2.display_counting_time_entry_hours.replace("{value}", "" + hours);

		if (days != 0 || !Config2.display_counting_time_entry_only_nonnull)
			daysString = Config2.display_counting_time_entry_days.replace("{value}", "" + days);

		String combined = Config2.display_counting_time.replace("{seconds}", secondsString)
				.replace("{minutes}", minutesString)
				.replace("{hours}", hoursString)
				.replace("{days}", daysString);

		// Tidies the spaces left by removed parts. If nothing remains, "0 seconds" in the
		// configured entry format is returned instead of an empty string.
		combined = combined.replace("  ", " ");

		while (combined.startsWith(" "))
			combined = combined.substring(1);

		return combined.isEmpty() ? Config2.display_counting_time_entry_seconds.replace("{value}", "0"): combined;
	}

	public static String currentDate(){
		return formatDate(LocalDateTime.now(), Config2.dateformat.toPattern());
	}

	public static String formatDate(TemporalAccessor date){
		return formatDate(date, Config2.dateformat.toPattern());
	}

	public static String formatDate(TemporalAccessor date, String format){
		// An `OffsetDateTime` is moved to the system time zone first, so the output shows the
		// server's local time. Other temporals are formatted as given, and the pattern must fit
		// the fields they have.
		final TemporalAccessor zonedDate = date instanceof OffsetDateTime ? ((OffsetDateTime) date).atZoneSameInstant(ZoneId.systemDefault()): date;

		return DateTimeFormatter.ofPattern(format).format(zonedDate);
	}

	/**
	 * Example: 125 gives "2:05". Minutes are neither padded nor wrapped into hours, so 3700 gives
	 * "61:40".
	 */
	public static String formatClock(int secs){
		final int mins = secs / 60;
		secs -= mins * 60;

		String secsStr = String.valueOf(secs);

		// add 0
		if (secsStr.length() == 1)
			secsStr = "0" + secsStr;

		return mins + ":" + secsStr;
	}

	public static boolean isUuid(String s){
		try{
			UUID.fromString(s);

			return true;
		}catch(IllegalArgumentException e){
			return false;
		}
	}

	/**
	 * Uses decimal units of 1000. For example, 1,500,000 gives exp 2, the prefix "M" and "1.5 MB".
	 * The number is formatted with the default locale, so the decimal separator can vary.
	 */
	@SuppressWarnings("SpellCheckingInspection")
	public static String formatBytes(long bytes){
		final int unit = 1000;

		if (bytes < unit) return bytes + " B";
		final int exp = (int) (Math.log(bytes) / Math.log(unit));
		final String pre = ("kMGTPE").charAt(exp - 1) + "";
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public static int countChar(String s, char c){
		int counted = 0;

		for (int i = 0; i < s.length(); i++){
			if (s.charAt(i) == c)
				counted++;
		}

		return counted;
	}

	/**
	 * A 36-character string is returned as is and 32 characters get dashes inserted. Any other
	 * length throws `IllegalArgumentException`.
	 */
	public static String toDashedUuid(String uuid){
		if (uuid.length() == 36)
			return uuid;

		if (uuid.length() != 32)
			throw new IllegalArgumentException("UUID not a trimmed");

		return uuidPattern.matcher(uuid).replaceAll("$1-$2-$3-$4-$5");
	}
}
