/*
 * Holds an opening and a closing bracket as one-character strings, with four shared constants for
 * the common pairs. toString joins both, so PARENTHESES prints as "()".
 */
package de.ralvoria.bedwars;

public class BracketPair {

    public static final BracketPair PARENTHESES = new BracketPair('(', ')');
    public static final BracketPair SQUARE_BRACKETS = new BracketPair('[', ']');
    public static final BracketPair CURLY_BRACES = new BracketPair('{', '}');
    public static final BracketPair ANGLE_BRACKETS = new BracketPair('<', '>');

    private String open,
            close;

    public BracketPair(char open, char close) {
        // Each char is wrapped in a one-character String so callers can concatenate it without
        // converting.
        this.open = new String(new char[] { open });
        this.close = new String(new char[] { close });
    }

    public String getOpen() {
        return this.open;
    }

    public String getClose() {
        return this.close;
    }

    @Override
    public String toString() {
        return this.open + this.close;
    }
}
