/*
 * Generic one-method parser that turns a string into a value of type T.
 */
package de.ralvoria.bedwars;

public interface StringParser<T> {
    T parse(String str);
}
