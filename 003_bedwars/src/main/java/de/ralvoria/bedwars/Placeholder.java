package de.ralvoria.bedwars;

import de.ralvoria.bedwars.game.arena.Arena;

/**
 * Base for arena-only placeholders; the value-based formatValue is deprecated and returns null.
 */
public abstract class Placeholder extends PlaceholderBase<Void> {
	
	@Deprecated
	@Override
	public String formatValue(Void v){
		return null;
	}
	@Override
	public abstract String format(Arena arena);
}
