/*
 * Grants PvPLevels experience for game events, one configured amount per event, but only while
 * PvPLevels rewards are enabled in the config; events without a case are ignored.
 */
package de.ralvoria.bedwars;

import me.MathiasMC.PvPLevels.api.PvPLevelsAPI;
import me.MathiasMC.PvPLevels.api.events.PlayerGetXPEvent;
import me.MathiasMC.PvPLevels.data.PlayerConnect;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PvPLevelsCoinsProvider extends CurrencyRewardHook {

	@Override
	public HookType getType() {
		return HookType.Coins_PvPLevels;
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
		if (!Config2.pvplevels_enabled)
			return;

		switch (event) {
			case WIN:
				giveExperience(p, Config2.pvplevels_exp_win);
				break;

			case LOSE:
				giveExperience(p, Config2.pvplevels_exp_lose);
				break;

			case BED_DESTROY:
				giveExperience(p, Config2.pvplevels_exp_beddestroy);
				break;

			case KILL_PLAYER:
				giveExperience(p, Config2.pvplevels_exp_killplayer);
				break;

			case KILL_PLAYER_FINAL:
				giveExperience(p, Config2.pvplevels_exp_killplayer_final);
				break;

			case KILL_PLAYER_LAST_IN_TEAM:
				giveExperience(p, Config2.pvplevels_exp_killplayer_lastinteam);
				break;

			default:
		}
	}

	/**
	 * Builds a PlayerGetXPEvent whose target XP is the current XP plus the amount, with key "get"
	 * and its default commands. It records the amount as the last gain and then fires the event
	 * through the Bukkit plugin manager. If a listener cancels the event, execute is skipped. The
	 * last gain is recorded before firing, so it stays set even when the event is cancelled.
	 */
	private void giveExperience(Player p, long experience) {
		// The player record is looked up by the string form of the UUID.
		final PlayerConnect playerConnect = PvPLevelsAPI.getInstance().getPlayerConnect(p.getUniqueId().toString());
		// Create event
		final PlayerGetXPEvent event = new PlayerGetXPEvent(p, null, playerConnect, playerConnect.getXp() + experience);
		// Key
		event.setKey("get");
		// Last XP
		playerConnect.setXpLast(experience);
		// Get commands
		event.setCommands(event.getDefaultCommands());
		// Call event
		Bukkit.getPluginManager().callEvent(event);
		// Check if event is canceled
		if (event.isCancelled())
			return;
		// Execute
		event.execute();
	}
}
