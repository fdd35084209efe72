/*
 * Pays DKCoins for game events. The amount for each event type comes from config, and nothing is
 * paid while coins are disabled.
 */
package de.ralvoria.bedwars;

import ch.dkrieger.coinsystem.core.CoinSystem;

import de.ralvoria.bedwars.config.ConfigValue;

import org.bukkit.entity.Player;

public class DKCoinsRewarder extends RewardIntegration {

	@Override
	public HookType getCloudType() {
		return HookType.Coins_DKCoins;
	}

	@Override
	public void onEnable(){}

	@Override
	public void onDisable(){}

	@Override
	public void giveReward(Player player, GameEventType eventType){
		if(!ConfigValue.coins_enabled)
			return;

		// KILL_PLAYER_FINAL has no case here, so it pays nothing.
		switch(eventType){
			case WIN:
				addCoins(player, ConfigValue.coins_give_win);
				break;

			case LOSE:
				addCoins(player, ConfigValue.coins_give_lose);
				break;

			case BED_DESTROY:
				addCoins(player, ConfigValue.coins_give_beddestroy);
				break;

			case KILL_PLAYER:
				addCoins(player, ConfigValue.coins_give_killplayer);
				break;

			case KILL_PLAYER_LAST_IN_TEAM:
				addCoins(player, ConfigValue.coins_give_killplayer_lastinteam);
				break;
		}
	}

	/**
	 * The coin account is found by the player's UUID.
	 */
	private void addCoins(Player player, int coins){
		CoinSystem.getInstance()
				.getPlayerManager()
				.getPlayer(player.getUniqueId())
				.addCoins(coins);
	}
}
