/*
 * Wraps one of two alternative values with a flag saying which side is present; the factory
 * methods set the flag, and the getters check it before returning that side.
 */
package de.ralvoria.bedwars.tools;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Holds exactly one of two values: a left or a right one. Check {@link #hasLeft()} or
 * {@link #hasRight()} before reading a side; reading the absent side throws.
 */
public final class Either<L, R> {

	private final L left;
	private final R right;
	/**
	 * Decides the side on its own, since the held value may be null: left(null) still counts as a
	 * left.
	 */
	private final boolean isLeft;

	private Either(L left, R right, boolean isLeft) {
		this.left = left;
		this.right = right;
		this.isLeft = isLeft;
	}

	public static <L, R> Either<L, R> left(L value) {
		// The unused right side stays null, so equals and hashCode always see it as null on both.
		return new Either<>(value, null, true);
	}

	public static <L, R> Either<L, R> right(R value) {
		return new Either<>(null, value, false);
	}

	public boolean hasLeft() {
		return this.isLeft;
	}

	public boolean hasRight() {
		return !this.isLeft;
	}

	public L left() {
		if (!this.isLeft)
			throw new NoSuchElementException("Either holds a right value");

		return this.left;
	}

	public R right() {
		if (this.isLeft)
			throw new NoSuchElementException("Either holds a left value");

		return this.right;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Either))
			return false;

		final Either<?, ?> other = (Either<?, ?>) obj;

		// Compares the flag too, so left(x) and right(x) differ even when x is equal.
		return this.isLeft == other.isLeft
				&& Objects.equals(this.left, other.left)
				&& Objects.equals(this.right, other.right);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.isLeft, this.left, this.right);
	}

	@Override
	public String toString() {
		return this.isLeft ? "Either.left(" + this.left + ")" : "Either.right(" + this.right + ")";
	}
}
