/*
 * Pays configured coin amounts into the NickAPI coins account, keyed by the player's UUID, for
 * game outcomes; nothing is paid while coins are disabled in the config.
 */
package de.ralvoria.bedwars;

import cloud.evaped.nickapi.api.APIManager;

import de.ralvoria.bedwars.config.ConfigValue;

import org.bukkit.entity.Player;

public class NickAPICoinsIntegration extends RewardIntegration {

	@Override
	public HookType getType() {
		return HookType.Coins_NickAPI;
	}

	@Override
	public void onEnable() {
	}

	@Override
	public void onDisable() {
	}

	@Override
	public void rewardPlayer(Player player, GameEventType type) {
		if(!ConfigValue.coins_enabled)
			return;
		
		// Only five event types carry an amount; any other type falls through to default and pays
		// nothing.
		switch(type){
		case WIN:
			addCoins2(player, ConfigValue.coins_give_win);
			break;
		case LOSE:
			addCoins2(player, ConfigValue.coins_give_lose);
			break;
		case BED_DESTROY:
			addCoins2(player, ConfigValue.coins_give_beddestroy);
			break;
		case KILL_PLAYER:
			addCoins2(player, ConfigValue.coins_give_killplayer);
			break;
		case KILL_PLAYER_LAST_IN_TEAM:
			addCoins2(player, ConfigValue.coins_give_killplayer_lastinteam);
			break;
		default:
			break;
		}
	}

	/**
	 * The configured amount is passed on unchanged, with no check for zero or negative values.
	 */
	private void addCoins2(Player player, int amount){
		APIManager.getCoinsAPI().addCoins(player.getUniqueId(), amount);
	}
}
