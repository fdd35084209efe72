package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.fathzer.soft.javaluator.DoubleEvaluator;

/**
 * Evaluates arithmetic expressions such as {@code "(4 + 2) * 3 / 2"} with the served javaluator's
 * DoubleEvaluator (+ - * / % ^, signs, parentheses, its functions and constants). The result is a
 * Double; an invalid expression throws an IllegalArgumentException.
 */
public class ExpressionParser {

    private final DoubleEvaluator evaluator = new DoubleEvaluator();

    /**
     * Returns a Double typed as Object, so callers must cast. "(4 + 2) * 3 / 2" gives 9.0.
     */
    public Object parse(String expression) {
        return this.evaluator.evaluate(expression);
    }
}
