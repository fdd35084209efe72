package de.ralvoria.bedwars.tools;

import java.util.function.Supplier;

/**
 * Computes its value on the first {@link #get()} and keeps it for the later calls, until
 * {@link #clear()} makes the next call compute it anew. The supplier runs once per computation,
 * also when several threads ask at the same time; a null result is kept too.
 */
public class LazyReference<T> implements Supplier<T> {

	private final Supplier<T> supplier;
	/**
	 * Volatile and written after value, so a thread that sees true also sees the value, without
	 * taking the lock.
	 */
	private volatile boolean computed = false;
	private T value;

	public LazyReference(Supplier<T> supplier) {
		Validate.notNull(supplier, "supplier");

		this.supplier = supplier;
	}

	public static <T> LazyReference<T> of(Supplier<T> supplier) {
		return new LazyReference<>(supplier);
	}

	@Override
	public T get() {
		if (!this.computed) {
			synchronized (this) {
				// Checked again under the lock so that only one of several waiting threads runs
				// the supplier.
				if (!this.computed) {
					this.value = this.supplier.get();
					// Set even when the supplier returns null, so null is kept rather than
					// computed again.
					this.computed = true;
				}
			}
		}

		return this.value;
	}

	/**
	 * Forgets the value, so that the next {@link #get()} computes it again.
	 */
	public synchronized void clear() {
		this.computed = false;
		this.value = null;
	}

	@Override
	public String toString() {
		return this.computed ? "LazyReference(" + this.value + ")" : "LazyReference(not computed)";
	}
}
