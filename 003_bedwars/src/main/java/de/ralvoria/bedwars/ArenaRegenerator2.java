package de.ralvoria.bedwars;

import de.ralvoria.bedwars.game.arena.Arena;

import java.util.function.BiConsumer;

public interface ArenaRegenerator2 {

	/**
	 * The callback receives a Boolean and a String.
	 */
	boolean start(Arena arena, ArenaSchematic schematic, ArenaSchematic.BlockReader reader, BiConsumer<Boolean, String> callback);
	
	boolean stop();
	
	boolean isRunning();
}
