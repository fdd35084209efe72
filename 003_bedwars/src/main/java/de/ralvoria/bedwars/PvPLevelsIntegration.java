/*
 * Grants configured PvPLevels experience for game outcomes by reading the player's stored XP and
 * writing back the sum; nothing happens while this feature is disabled in the config.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.config.ConfigValue;

import me.MathiasMC.PvPLevels.api.PvPLevelsAPI;
import me.MathiasMC.PvPLevels.data.PlayerConnect;

import org.bukkit.entity.Player;

public class PvPLevelsIntegration extends RewardIntegration {

	@Override
	public HookType getType() {
		return HookType.Coins_PvPLevels;
	}

	@Override
	public void onEnable() {
	}

	@Override
	public void onDisable() {
	}

	@Override
	public void rewardPlayer(Player player, GameEventType type) {
		if(!ConfigValue.pvplevels_enabled)
			return;
		
		// Each of the five handled event types maps to its own config value; any other type grants
		// nothing.
		switch(type){
		case WIN:
			addExperience(player, ConfigValue.pvplevels_exp_win);
			break;
		case LOSE:
			addExperience(player, ConfigValue.pvplevels_exp_lose);
			break;
		case BED_DESTROY:
			addExperience(player, ConfigValue.pvplevels_exp_beddestroy);
			break;
		case KILL_PLAYER:
			addExperience(player, ConfigValue.pvplevels_exp_killplayer);
			break;
		case KILL_PLAYER_LAST_IN_TEAM:
			addExperience(player, ConfigValue.pvplevels_exp_killplayer_lastinteam);
			break;
		default:
			break;
		}
	}

	/**
	 * Looks the player up by their UUID as a string, then adds exp to the current XP; e.g. 120 XP
	 * plus 25 becomes 145.
	 */
	private void addExperience(Player player, long exp){
		final PlayerConnect playerConnect = PvPLevelsAPI.getInstance().getPlayerConnect(player.getUniqueId().toString());
		playerConnect.setXp(playerConnect.getXp() + exp);
	}
}
