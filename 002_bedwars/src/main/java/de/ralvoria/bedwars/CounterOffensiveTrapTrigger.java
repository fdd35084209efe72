/*
 * Trap handler that, when triggered, gives jump boost and speed to every non-spectating player in
 * the event's team, lasting the event's duration at the event's amplifier.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class CounterOffensiveTrapTrigger extends BaseUpgradeTriggerHandler {

	public CounterOffensiveTrapTrigger(){
		super(
				UpgradeTriggerHandlerType.COUNTER_OFFENSIVE_TRAP,
				Message.UpgradeShop_Name_CounterOffensiveTrap,
				Message.UpgradeShop_Description_CounterOffensiveTrap,
				true);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent e){
		final int amplifier = (int) e.getAmplifier();

		// The handler returns early only when both conditions hold, a negative amplifier and a
		// non-positive duration; either one alone still applies the effects.
		if(amplifier < 0 && e.getDuration() <= 0)
			return;

		for(Player p:e.getArena().getPlayersInTeam(e.getTeam())){
			// Spectators are skipped and receive neither effect.
			if(p.getGameMode() == GameMode.SPECTATOR)
				continue;

			// The duration is in seconds and is converted to ticks at 20 per second, so 10 seconds
			// becomes 200 ticks.
			p.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, 20 * e.getDuration(), amplifier));
			p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20 * e.getDuration(), amplifier));
		}
	}
}
