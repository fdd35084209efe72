/*
 * Trap handler that, on trigger, gives mining fatigue to the player who set it off, lasting the
 * event's duration at the event's amplifier.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class MiningFatigueTrapTrigger extends BaseUpgradeTriggerHandler {

	public MiningFatigueTrapTrigger(){
		super(
				UpgradeTriggerHandlerType.MINING_FATIGUE_TRAP,
				Message.UpgradeShop_Name_EnemyMiningFatigue,
				Message.UpgradeShop_Description_EnemyMiningFatigue,
				true);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent e){
		final int amplifier = (int) e.getAmplifier();

		// Returns early only when the amplifier is negative and the duration is not positive at
		// the same time.
		if(amplifier < 0 && e.getDuration() <= 0)
			return;

		// The duration in seconds is multiplied by 20 ticks per second, so 5 seconds is 100 ticks.
		e.getPlayer().addPotionEffect(new PotionEffect(PotionEffectType.SLOW_DIGGING, 20 * e.getDuration(), amplifier));
	}
}
