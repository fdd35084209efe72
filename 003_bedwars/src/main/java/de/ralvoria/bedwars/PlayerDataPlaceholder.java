/*
 * Base for placeholders that take stored PlayerData. The arena-only getValue returns null, since
 * these values need player data.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.game.playerdata.PlayerData;

public abstract class PlayerDataPlaceholder extends PlaceholderBase<PlayerData> {

	@Override
	public PlaceholderType getType(){
		return PlaceholderType.PLAYER_STATS;
	}

	@Override
	public String getValue(Arena2 none){
		return null;
	}
}
