/*
 * Placeholder that renders an arena's name, with no player or timer context.
 */
package de.ralvoria.bedwars;


public class ArenaNamePlaceholder extends Placeholder {
	
	public static ArenaNamePlaceholder INSTANCE = new ArenaNamePlaceholder();
	
	@Override
	public PlaceholderType getType(){
		return PlaceholderType.NONE;
	}
	@Override
	public String format(Arena2 arena){
		return arena.getName();
	}
}
