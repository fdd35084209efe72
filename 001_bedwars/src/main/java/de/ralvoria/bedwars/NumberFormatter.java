/*
 * Static helpers that turn strings into numbers, booleans and UUIDs, and turn numbers, enum
 * constants, durations, times and byte counts into display text, plus chat line handling such as
 * color stripping, splitting on escaped newlines and word wrapping. The parse methods return null
 * instead of throwing on malformed text, and the is-methods report the same check as a boolean.
 * Duration and date output is shaped by values read from Config2, so those results change with
 * configuration.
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

import org.bukkit.ChatColor;

public class NumberFormatter {

    /**
     * Captures the five hex blocks of an undashed UUID (8, 4, 4, 4 and 12 characters) so
     * toDashedUuid can rejoin them with dashes.
     */
    private static final Pattern uuidPattern = Pattern.compile("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})");

    /**
     * Shared by all formatNumber overloads; it uses the JVM default locale, so grouping and
     * decimal separators follow that locale.
     */
    private static final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
    private static final ExpressionParser parser = new ExpressionParser();

    public static String stripColor(String s) {
        return s != null ? ChatColor.stripColor(s) : null;
    }

    public static List<String> stripColors(List<String> list) {
        return list.stream()
                .map(NumberFormatter::stripColor)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Returns null when the parser rejects the expression with IllegalArgumentException; otherwise
     * the parser's result is cast to Double.
     */
    public static @Nullable Double parseDoubleExpression(final String expr) {
        try {
            return (Double) parser.parse(expr);
        } catch (IllegalArgumentException exc) {
            return null;
        }
    }

    /**
     * Both replace and with go into a regex replacement, so replace is matched as a regex; the
     * greedy (.*) under (?s) swallows as much as it can, newlines included, so only the last match
     * is replaced. Example: replaceLast("a-b-c", "-", "+") gives "a-b+c".
     */
    public static String replaceLast(String str, String replace, String with) {
        return str.replaceFirst("(?s)(.*)" + replace, "$1" + with);
    }

    /**
     * Strings already at or beyond strLen come back unchanged; otherwise the text is copied to the
     * right end of a buffer prefilled with rep, e.g. padLeft("7", '0', 3) gives "007".
     */
    public static String padLeft(String s, final char rep, int strLen) {
        if (s.length() >= strLen)
            return s;
        else {
            final char[] cvs = s.toCharArray();
            char[] cvsN = new char[strLen];
            Arrays.fill(cvsN, rep);
            System.arraycopy(cvs, 0, cvsN, strLen - cvs.length, cvs.length);

            return new String(cvsN);
        }
    }

    public static String formatNumber(final double n) {
        return numberFormat.format(n);
    }

    public static String formatNumber(final long n) {
        return numberFormat.format(n);
    }

    public static String formatNumber(final BigDecimal n) {
        return numberFormat.format(n);
    }

    public static @Nullable Integer parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException exc) {
            return null;
        }
    }

    public static @Nullable Long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException exc) {
            return null;
        }
    }

    public static @Nullable Double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException exc) {
            return null;
        }
    }

    public static @Nullable Float parseFloat(String s) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException exc) {
            return null;
        }
    }

    /**
     * Only the words true or false, ignoring case, are recognized; anything else gives null rather
     * than false.
     */
    public static @Nullable Boolean parseBoolean(String s) {
        if (s.equalsIgnoreCase("true"))
            return true;
        else if (s.equalsIgnoreCase("false"))
            return false;
        else
            return null;
    }

    public static @Nullable BigDecimal parseBigDecimal(String s) {
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException exc) {
            return null;
        }
    }

    public static boolean isInt(String s) {
        try {
            Integer.valueOf(s);
            return true;
        } catch (NumberFormatException exc) {
            return false;
        }
    }

    public static boolean isLong(String s) {
        try {
            Long.valueOf(s);
            return true;
        } catch (NumberFormatException exc) {
            return false;
        }
    }

    public static boolean isDouble(String s) {
        try {
            Double.valueOf(s);
            return true;
        } catch (NumberFormatException exc) {
            return false;
        }
    }

    public static boolean isBooleanText(String s) {
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false");
    }

    /**
     * Fails for values outside the byte range -128 to 127 as well as for non-numbers.
     */
    public static boolean isByte(final String s) {
        try {
            Byte.valueOf(s);
            return true;
        } catch(Exception exc) {
            return false;
        }
    }

    /**
     * Lowercases the constant name, turns underscores into spaces and capitalizes the first letter
     * of each word, e.g. DIAMOND_SWORD becomes "Diamond Sword".
     */
    public static String formatEnumName(final Enum<?> enoom) {
        final StringBuilder str = new StringBuilder(enoom.name().toLowerCase().replace("_", " "));
        boolean upcomingUppercase = true;

        for (int i = 0; i < str.length(); i++) {
            final char c = str.charAt(i);

            if (upcomingUppercase) {
                str.setCharAt(i, Character.toUpperCase(c));
                upcomingUppercase = false;
            } else if (c == ' ')
                upcomingUppercase = true;
        }

        return str.toString();
    }

    public static String[] splitNewlines(String s) {
        // The regex matches a literal backslash followed by n, the two-character escape typed into
        // text, not a real line break.
        return s.split("\\\\n");
    }

    /**
     * Each entry holding escaped newlines is replaced by its first piece and the other pieces are
     * inserted right after it; i then skips past the inserted pieces so they are not split again.
     * Example: ["a\nb\nc", "d"] becomes ["a", "b", "c", "d"].
     */
    public static void splitNewlinesInPlace(List<String> list) {
        for (int i = 0; i < list.size(); i++) {
            final String str = list.get(i);
            final String[] split = splitNewlines(str);

            if (split.length == 1)
                continue;

            list.set(i, split[0]);

            for (int i2 = 1; i2 < split.length; i2++)
                list.add(i + i2, split[i2]);

            i += split.length - 1;
        }
    }

    public static List<String> wrapLines(String[] input, ChatColor c) {
        return wrapLines(input, c, 40, 50);
    }

    /**
     * Each line gets the color prefix, which counts toward its length. Lines longer than minLength
     * are cut at the first space at or after index minLength, or at maxLineLength if no space
     * comes first; the cut-off rest is prepended with a space to the next line, or appended as a
     * new last line, and is wrapped again when the loop reaches it.
     */
    public static List<String> wrapLines(String[] input, ChatColor c, int minLength, int maxLineLength) {
        final List<String> list = new ArrayList<>(Arrays.asList(input));

        for (int i = 0; i < list.size(); i++) {
            String line = list.get(i);
            line = c + line;

            if (line.length() > minLength) {
                int i2 = minLength;

                while (i2 < line.length()) {
                    final char ch = line.charAt(i2);

                    if (ch == ' ' || i2 >= maxLineLength) {
                        // A space at the cut point is dropped; a hard cut at maxLineLength keeps
                        // the character at i2 for the next line.
                        final String shift = line.substring(ch == ' ' ? i2 + 1 : i2);

                        line = line.substring(0, i2);

                        // list is at end
                        if (i + 1 == list.size()) {
                            list.add(shift);

                            break;
                        }

                        list.set(i + 1, shift + " " + list.get(i + 1));

                        break;
                    } else
                        i2++;
                }
            }

            list.set(i, line);
        }

        return list;
    }

    /**
     * Example: 90061000 ms splits into 1 day, 1 hour, 1 minute and 1 second; each entry is left
     * blank when zero if display_counting_time_entry_only_nonnull is set.
     */
    public static String formatDuration(final long timeMS) {
        final int days = (int) (timeMS / 86400000L);
        final int hours = (int) (timeMS / 3600000L % 24L);
        final int minutes = (int) (timeMS / 60000L % 60L);
        final int seconds = (int) (timeMS / 1000L) % 60;

        String secondsS = "",
                minutesS = "",
                hoursS = "",
                daysS = "";

        if (seconds != 0 || !Config2.display_counting_time_entry_only_nonnull)
            secondsS = Config2.display_counting_time_entry_seconds.replace("{value}", seconds+"");
        if (minutes != 0 || !Config2.display_counting_time_entry_only_nonnull)
            minutesS = Config2.display_counting_time_entry_minutes.replace("{value}", minutes+"");
        if (hours != 0 || !Config2.display_counting_time_entry_only_nonnull)
            hoursS = Config2.display_counting_time_entry_hours.replace("{value}", hours+"");
        if (days != 0 || !Config2.display_counting_time_entry_only_nonnull)
            daysS = Config2.display_counting_time_entry_days.replace("{value}", days+"");

        String message = Config2.display_counting_time
                .replace("{seconds}", secondsS)
                .replace("{minutes}", minutesS)
                .replace("{hours}", hoursS)
                .replace("{days}", daysS);

        // Blank entries leave gaps in the template, so doubled spaces are collapsed and leading
        // spaces trimmed.
        message = message.replace("  ", " ");
        while (message.startsWith(" "))
            message = message.substring(1);

        // With every entry blank, as for durations under one second, a zero-seconds entry is shown
        // instead of an empty string.
        if (message.isEmpty())
            message = Config2.display_counting_time_entry_seconds.replace("{value}", "0");

        return message;
    }

    public static String formatNow() {
        return formatTime(LocalDateTime.now(), Config2.dateformat.toFormatter());
    }

    public static String formatTime(TemporalAccessor date) {
        return formatTime(date, Config2.dateformat.toFormatter());
    }

    public static String formatTime(TemporalAccessor date, DateTimeFormatter format) {
        // Converted to the system time zone so an offset time is shown as local wall-clock time.
        if (date instanceof OffsetDateTime)
            date = ((OffsetDateTime) date).atZoneSameInstant(ZoneId.systemDefault());

        return format.format(date);
    }

    /**
     * Example: 125 seconds gives minutes 2 and remainder 5, padded to "2:05".
     */
    public static String formatClock(int seconds) {
        final int minutes = seconds / 60;
        final String secondsS = String.valueOf((seconds - minutes * 60));

        return minutes + ":" + (secondsS.length() == 1 ? "0" + secondsS : secondsS);
    }

    public static boolean isUuid(String uuid) {
        try {
            UUID.fromString(uuid);

            return true;
        } catch (IllegalArgumentException exc) {
            return false;
        }
    }

    /**
     * Uses decimal units of 1000: exp is the power of 1000 at or below the value and picks the
     * prefix, e.g. 1500 gives exp 1, prefix k and "1.5 kB"; values under 1000 stay in plain bytes.
     */
    public static String formatBytes(long bytes) {
        final int unit = 1000;

        if (bytes < unit)
            return bytes + " B";

        final int exp = (int) (Math.log(bytes) / Math.log(unit));
        final String pre = ("kMGTPE").charAt(exp - 1) + "";

        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static int countChar(String str, char chr) {
        int counter = 0;

        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == chr)
                counter++;
        }

        return counter;
    }

    /**
     * A 36-character string is taken as already dashed; any length other than 32 or 36 throws
     * IllegalArgumentException.
     */
    public static String toDashedUuid(String uuid) {
        if (uuid.length() == 36)
            return uuid;
        else if (uuid.length() == 32)
            return uuidPattern.matcher(uuid).replaceAll("$1-$2-$3-$4-$5");

        throw new IllegalArgumentException("UUID not a trimmed");
    }

}
