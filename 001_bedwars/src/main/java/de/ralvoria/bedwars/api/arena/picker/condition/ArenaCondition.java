package de.ralvoria.bedwars.api.arena.picker.condition;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.remote.RemoteArena;

/**
 * A condition that an arena does or does not meet.
 */
public abstract class ArenaCondition {

	/**
	 * One overload is for arenas of this server, the other for a RemoteArena.
	 */
	public abstract boolean check(Arena arena);

	public abstract boolean check(RemoteArena arena);
}
