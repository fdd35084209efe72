/*
 * Base for placeholders resolved against a player context. The arena-only getValue returns null,
 * since these values need that context.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.util.PlaceholderContext;

public abstract class PlayerPlaceholder extends PlaceholderBase<PlaceholderContext> {

	@Override
	public PlaceholderType getType(){
		return PlaceholderType.PLAYER;
	}

	@Override
	public String getValue(Arena2 none){
		return null;
	}
}
