/*
 * Trap handler that, on trigger, blinds and slows the player who set it off, both for the event's
 * duration and at the event's amplifier.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class RegularTrapTrigger extends BaseUpgradeTriggerHandler {

	public RegularTrapTrigger(){
		super(
				UpgradeTriggerHandlerType.REGULAR_TRAP,
				Message.UpgradeShop_Name_EnemyTrap,
				Message.UpgradeShop_Description_EnemyTrap,
				true);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent e){
		final int amplifier = (int) e.getAmplifier();

		// Skipped only when the amplifier is negative and the duration is not positive.
		if(amplifier < 0 && e.getDuration() <= 0)
			return;

		// Both effects share one length, the duration in seconds times 20 ticks; for example, 3
		// seconds gives 60 ticks.
		e.getPlayer().addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 20 * e.getDuration(), amplifier));
		e.getPlayer().addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 20 * e.getDuration(), amplifier));
	}
}
