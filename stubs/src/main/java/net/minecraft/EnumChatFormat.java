// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a chat color or format.
package net.minecraft;

public enum EnumChatFormat {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'),
    DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    OBFUSCATED('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

    private final char code;

    EnumChatFormat(char code) {
        this.code = code;
    }

    /** The format of that code, or null. */
    public static EnumChatFormat a(char code) {
        final char lower = Character.toLowerCase(code);

        for (EnumChatFormat format : values()) {
            if (format.code == lower)
                return format;
        }

        return null;
    }

    public char getChar() {
        return code;
    }
}
