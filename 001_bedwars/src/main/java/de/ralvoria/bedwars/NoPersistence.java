/*
 * Persistence that keeps nothing: load reads nothing, nothing is saved, and saveAsync never runs
 * its callback.
 */
package de.ralvoria.bedwars;

public class NoPersistence implements Persistence {

	@Override
	public void load() {
		// no-op
	}

	@Override
	public void saveAsync(final Runnable onFinished) {
		// no-op
	}

	@Override
	public void saveNow() {
		// no-op
	}

}
