package de.ralvoria.bedwars;

/**
 * Evaluates arithmetic expressions such as {@code "(4 + 2) * 3 / 2"}: numbers (also with decimals
 * and exponents like 1e3), + - * / % and ^ (power, right-associative), signs and parentheses.
 * Spaces are ignored. The result is a Double; an invalid expression throws an
 * IllegalArgumentException. An instance keeps no state, so it may be shared between threads.
 */
public class ExpressionParser {

    public Object parse(String expression) {
        if (expression == null)
            throw new IllegalArgumentException("No expression given");

        final Reader reader = new Reader(expression);
        final double result = reader.readSum();

        reader.skipSpaces();

        if (!reader.isAtEnd())
            throw reader.error("Unexpected '" + reader.peek() + "'");

        return result;
    }

    private static class Reader {

        private final String text;
        private int pos;

        Reader(String text) {
            this.text = text;
        }

        // sum := product (('+' | '-') product)*
        double readSum() {
            double value = readProduct();

            while (true) {
                skipSpaces();

                if (take('+'))
                    value += readProduct();
                else if (take('-'))
                    value -= readProduct();
                else
                    return value;
            }
        }

        // product := power (('*' | '/' | '%') power)*
        double readProduct() {
            double value = readPower();

            while (true) {
                skipSpaces();

                if (take('*'))
                    value *= readPower();
                else if (take('/'))
                    value /= readPower();
                else if (take('%'))
                    value %= readPower();
                else
                    return value;
            }
        }

        // power := unary ('^' power)?
        double readPower() {
            final double base = readUnary();

            skipSpaces();

            if (take('^'))
                return Math.pow(base, readPower());

            return base;
        }

        // unary := ('+' | '-') unary | atom
        double readUnary() {
            skipSpaces();

            if (take('-'))
                return -readUnary();
            if (take('+'))
                return readUnary();

            return readAtom();
        }

        // atom := number | '(' sum ')'
        double readAtom() {
            skipSpaces();

            if (take('(')) {
                final double value = readSum();

                skipSpaces();

                if (!take(')'))
                    throw error("Missing ')'");

                return value;
            }

            final int start = this.pos;

            while (!isAtEnd() && (Character.isDigit(peek()) || peek() == '.'))
                this.pos++;

            // exponent, e.g. 1.5e3 or 2E-2
            if (this.pos > start && !isAtEnd() && (peek() == 'e' || peek() == 'E')) {
                final int mark = this.pos;

                this.pos++;

                if (!isAtEnd() && (peek() == '+' || peek() == '-'))
                    this.pos++;

                if (!isAtEnd() && Character.isDigit(peek())) {
                    while (!isAtEnd() && Character.isDigit(peek()))
                        this.pos++;
                } else
                    this.pos = mark;
            }

            if (start == this.pos)
                throw error(isAtEnd() ? "Unexpected end of the expression" : "Unexpected '" + peek() + "'");

            try {
                return Double.parseDouble(this.text.substring(start, this.pos));
            } catch (NumberFormatException e) {
                throw error("Invalid number '" + this.text.substring(start, this.pos) + "'");
            }
        }

        boolean take(char c) {
            if (!isAtEnd() && peek() == c) {
                this.pos++;
                return true;
            }

            return false;
        }

        void skipSpaces() {
            while (!isAtEnd() && Character.isWhitespace(peek()))
                this.pos++;
        }

        char peek() {
            return this.text.charAt(this.pos);
        }

        boolean isAtEnd() {
            return this.pos >= this.text.length();
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " (at char " + (this.pos + 1) + " of \"" + this.text + "\")");
        }
    }
}
