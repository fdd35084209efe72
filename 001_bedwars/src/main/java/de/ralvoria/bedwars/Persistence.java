/*
 * Loading and saving of arena data; the asynchronous save takes a callback for when it is done.
 */
package de.ralvoria.bedwars;

public interface Persistence {

	void load();
	void saveAsync(Runnable onFinished);
	void saveNow();

}
