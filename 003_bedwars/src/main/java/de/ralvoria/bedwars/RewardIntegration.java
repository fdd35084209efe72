/*
 * An integration that gives a player a reward for a given game event.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;

public abstract class RewardIntegration extends Integration {
	
	public abstract void giveReward(Player player, GameEventType eventType);
}
