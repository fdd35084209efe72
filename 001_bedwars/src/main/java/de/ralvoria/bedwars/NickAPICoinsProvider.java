/*
 * Pays configured coin amounts for game events through the NickAPI coins API, crediting the player
 * by UUID.
 */
package de.ralvoria.bedwars;

import cloud.evaped.nickapi.api.APIManager;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class NickAPICoinsProvider extends CurrencyRewardHook {

	@Override
	public HookType getType() {
		return HookType.Coins_NickAPI;
	}

	@Override
	public void enable(Plugin pl) {
		// no implementation
	}

	@Override
	public void onDisable() {
		// no implementation
	}

	@Override
	public void rewardPlayer(Player p, PlayerStatEvent event) {
		// Rewards stop entirely while coins are disabled in the config.
		if (!Config2.coins_enabled)
			return;

		// Each event type has its own configured amount: WIN, LOSE, BED_DESTROY and the three kill
		// kinds are paid, and any other event falls to the empty default.
		switch (event) {
			case WIN:
				giveCoins(p, Config2.coins_give_win);
				break;

			case LOSE:
				giveCoins(p, Config2.coins_give_lose);
				break;

			case BED_DESTROY:
				giveCoins(p, Config2.coins_give_beddestroy);
				break;

			case KILL_PLAYER:
				giveCoins(p, Config2.coins_give_killplayer);
				break;

			case KILL_PLAYER_FINAL:
				giveCoins(p, Config2.coins_give_killplayer_final);
				break;

			case KILL_PLAYER_LAST_IN_TEAM:
				giveCoins(p, Config2.coins_give_killplayer_lastinteam);
				break;

			default:
		}
	}

	private void giveCoins(Player p, int coins) {
		APIManager.getCoinsAPI().addCoins(p.getUniqueId(), coins);
	}
}
