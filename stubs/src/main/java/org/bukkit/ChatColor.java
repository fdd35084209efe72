// Stand-in for the Bukkit API (no registry here serves it): the chat colour and format codes.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {

    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'),
    DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    MAGIC('k', true), BOLD('l', true), STRIKETHROUGH('m', true), UNDERLINE('n', true), ITALIC('o', true), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    private static final Pattern STRIP_COLOR_PATTERN = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private final char code;
    private final boolean format;
    private final String toString;

    ChatColor(char code) {
        this(code, false);
    }

    ChatColor(char code, boolean format) {
        this.code = code;
        this.format = format;
        this.toString = new String(new char[] { COLOR_CHAR, code });
    }

    public char getChar() {
        return code;
    }

    public boolean isFormat() {
        return format;
    }

    public boolean isColor() {
        return !format && this != RESET;
    }

    @Override
    public String toString() {
        return toString;
    }

    public net.md_5.bungee.api.ChatColor asBungee() {
        return net.md_5.bungee.api.ChatColor.getByChar(code);
    }

    public static ChatColor getByChar(char code) {
        for (ChatColor color : values())
            if (color.code == Character.toLowerCase(code))
                return color;
        return null;
    }

    public static ChatColor getByChar(String code) {
        // A null or empty code gives null in this stub, unlike Bukkit, which throws
        // IllegalArgumentException.
        return code == null || code.isEmpty() ? null : getByChar(code.charAt(0));
    }

    public static String stripColor(String input) {
        return input == null ? null : STRIP_COLOR_PATTERN.matcher(input).replaceAll("");
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        final char[] b = textToTranslate.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }

    public static String getLastColors(String input) {
        String result = "";
        for (int index = input.length() - 1; index > 0; index--) {
            if (input.charAt(index - 1) != COLOR_CHAR)
                continue;
            final ChatColor color = getByChar(input.charAt(index));
            if (color == null)
                continue;
            result = color + result;
            if (color.isColor() || color == RESET)
                break;
        }
        return result;
    }
}
