// Stand-in for Mojang's brigadier: a cursor over a string, for parsing (not served by any registry here).
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {

    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char peek(int offset) {
        return string.charAt(cursor + offset);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek()))
            skip();
    }

    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c)
            throw error("Expected '" + c + "'");
        skip();
    }

    public String readUnquotedString() {
        final int start = cursor;

        while (canRead() && isAllowedInUnquotedString(peek()))
            skip();

        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead())
            return "";

        final char quote = peek();

        if (quote != '"' && quote != '\'')
            throw error("Expected quote to start a string");

        skip();

        final StringBuilder result = new StringBuilder();
        boolean escaped = false;

        while (canRead()) {
            final char c = read();

            // An escaped character is kept whatever it is in this stub, unlike Brigadier, which
            // allows only a backslash or the closing quote after a backslash and throws for any
            // other.
            if (escaped) {
                result.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return result.toString();
            } else {
                result.append(c);
            }
        }

        throw error("Unclosed quoted string");
    }

    public String readString() throws CommandSyntaxException {
        if (canRead() && (peek() == '"' || peek() == '\''))
            return readQuotedString();

        return readUnquotedString();
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /**
     * Errors here carry only a built message, unlike Brigadier's, which also hold an exception
     * type, the input and the cursor as separate parts.
     */
    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + cursor + ": " + string);
    }
}
