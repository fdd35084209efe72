package de.ralvoria.bedwars;


import java.io.File;
import java.util.function.BiConsumer;

/**
 * Rebuilds an arena's world from a stored file. The outcome may reach resultConsumer after
 * regenerate has returned.
 */
public interface ArenaRegenerator {

	/**
	 * @param arena The arena that will be regenerated
	 * @param file The worlds file / folder whatever
	 * @param resultConsumer Gets either called when the regeneration finished successfully or not. When the latter
	 *                       the String parameter may contain a description of the problem.
	 */
	boolean regenerate(final Arena2 arena, final File file, final BiConsumer<Boolean, String> resultConsumer);

	boolean stop();

	boolean isRunning();

}
