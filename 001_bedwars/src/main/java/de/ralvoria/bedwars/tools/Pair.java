/*
 * Holds two values in final fields, and both of them make up equality and the hash code.
 */
package de.ralvoria.bedwars.tools;

import java.util.Objects;

/**
 * Two values kept together: a key and a value. Either of them may be null.
 */
public class Pair<K, V> {

	private final K key;
	private final V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return this.key;
	}

	public V getValue() {
		return this.value;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Pair))
			return false;

		// The wildcard cast accepts any Pair, so type arguments don't matter, and Objects.equals
		// counts two nulls as equal.
		final Pair<?, ?> other = (Pair<?, ?>) obj;

		return Objects.equals(this.key, other.key) && Objects.equals(this.value, other.value);
	}

	@Override
	public int hashCode() {
		// This hashes the same fields that equals compares, so equal pairs hash alike.
		return Objects.hash(this.key, this.value);
	}

	@Override
	public String toString() {
		return "Pair(key=" + this.key + ", value=" + this.value + ")";
	}
}
