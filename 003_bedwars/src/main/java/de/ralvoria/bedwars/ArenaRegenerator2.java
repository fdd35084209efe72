/*
 * Contract for restoring an arena from a schematic's block reader, reporting success and a message
 * to a callback, with stop and running checks.
 */
package de.ralvoria.bedwars;


import java.util.function.BiConsumer;

public interface ArenaRegenerator2 {

	boolean start(Arena2 arena, ArenaSchematic schematic, ArenaSchematic.BlockReader reader, BiConsumer<Boolean, String> callback);
	
	boolean stop();
	
	boolean isRunning();
}
