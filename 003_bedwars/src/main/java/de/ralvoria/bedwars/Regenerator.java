/*
 * Contract for restoring an arena's world from a file, with cancellation and a running check.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.game.arena.Arena;

import java.io.File;
import java.util.function.BiConsumer;

public interface Regenerator {
	
	public boolean regenerate(Arena arena, File file, BiConsumer<Boolean, String> callback);
	
	public boolean stop();
	
	public boolean isRunning();
}
