/*
 * Handles the counter-offensive trap by giving every member of the event's team who is not
 * spectating both jump and speed effects. The effects use the event's amplifier and duration.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class CounterOffensiveTrapUpgradeTrigger extends TriggerHandlerBase {

	public CounterOffensiveTrapUpgradeTrigger() {
		super(UpgradeTriggerHandlerType.COUNTER_OFFENSIVE_TRAP, Message.UpgradeShop_Name_CounterOffensiveTrap, Message.UpgradeShop_Description_CounterOffensiveTrap, true);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent event) {
		// The cast drops any fraction, so a value such as -1 fails the check below and no effects
		// are applied.
		final int amplifier = (int) event.getAmplifier();

		// Runs when the amplifier is at least 0 and the duration is positive. Duration counts
		// seconds at 20 ticks each, so 5 becomes 100 ticks.
		if (amplifier >= 0 && event.getDuration() > 0) {
			// This acts on the whole team and never reads the triggering player, so a null player
			// does not stop it.
			for (Player player: event.getArena().getPlayersInTeam(event.getTeam())) {
				// Spectators are still in the team list, so they are skipped here.
				if (SpectatorManager.isSpectating(player))
					continue;

				player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, 20 * event.getDuration(), amplifier));
				player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20 * event.getDuration(), amplifier));
			}
		}
	}
}
