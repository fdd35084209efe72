/*
 * Pays configured coin amounts for game events through one of two coin backends. enable picks the
 * backend once from the providing plugin's version string. rewardPlayer maps each stat event to
 * its configured amount and passes it to that backend. enable must run before any reward, because
 * the giver is null until then.
 */
package de.ralvoria.bedwars;

import ch.dkrieger.coinsystem.core.CoinSystem;

import java.util.Collection;
import java.util.function.BiConsumer;

import net.pretronic.dkcoins.api.DKCoins;
import net.pretronic.dkcoins.api.currency.Currency;
import net.pretronic.dkcoins.api.user.DKCoinsUser;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class CoinsDKCoinsProvider extends CurrencyRewardHook {

	/**
	 * Chosen in enable; holds the backend that actually credits the coins.
	 */
	private BiConsumer<Player, Integer> coinsGiver = null;

	@Override
	public HookType getType() {
		return HookType.Coins_DKCoins;
	}

	@Override
	public void enable(Plugin pl) {
		final String version = pl.getDescription().getVersion();

		// A version string containing "McNative loader" selects the DKCoins API; any other version
		// falls back to the CoinSystem API.
		if (version.contains("McNative loader"))
			coinsGiver = new DKCoinsGiver();
		else
			coinsGiver = new CoinSystemGiver();
	}

	@Override
	public void onDisable() {
		// no implementation
	}

	@Override
	public void rewardPlayer(Player p, PlayerStatEvent event) {
		// Nothing is paid while coins are disabled in the config; events without a case fall to
		// the empty default and are ignored.
		if (!Config2.coins_enabled)
			return;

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
		this.coinsGiver.accept(p, coins);
	}

	static class CoinSystemGiver implements BiConsumer<Player, Integer> {
		@Override
		public void accept(Player player, Integer coins) {
			CoinSystem.getInstance().getPlayerManager().getPlayer(player.getUniqueId()).addCoins(coins);
		}
	}

	static class DKCoinsGiver implements BiConsumer<Player, Integer> {
		@Override
		public void accept(Player p, Integer coins) {
			final DKCoinsUser user = DKCoins.getInstance().getUserManager().getUser(p.getUniqueId());
			final Collection<Currency> currencies = DKCoins.getInstance().getCurrencyManager().getCurrencies();

			if (currencies.isEmpty())
				return;

			// Credits the user's default account in whichever currency the currency manager lists
			// first; with no currencies the reward is skipped.
			user.getDefaultAccount().addCredit(currencies.iterator().next(), coins);
		}
	}
}
