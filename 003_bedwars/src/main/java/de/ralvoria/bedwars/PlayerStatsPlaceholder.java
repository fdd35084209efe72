/*
 * Base for placeholders that show one statistic. getValue passes the player's stats object to the
 * subclass's getStatValue, and the arena-only lookup returns null.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.game.playerdata.PlayerData;

public abstract class PlayerStatsPlaceholder extends PlayerDataPlaceholder {

	@Override
	public PlaceholderType getType(){
		return PlaceholderType.PLAYER_STATS;
	}
	
	protected abstract String getStatValue(PlayerData playerData);

	@Override
	public String getValue(Arena2 none){
		return null;
	}

	/**
	 * playerData must not be null, because its stats are read directly.
	 */
	@Override
	public String getValue(PlayerData playerData){
		return getStatValue(playerData.getStats());
	}
}
