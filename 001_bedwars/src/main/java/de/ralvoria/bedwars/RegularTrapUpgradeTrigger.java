/*
 * Gives the triggering player both blindness and slowness with the same amplifier and length.
 * Nothing happens if there is no player, the amplifier is negative or the duration is not
 * positive.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class RegularTrapUpgradeTrigger extends TriggerHandlerBase {

	public RegularTrapUpgradeTrigger() {
		super(UpgradeTriggerHandlerType.REGULAR_TRAP, Message.UpgradeShop_Name_EnemyTrap, Message.UpgradeShop_Description_EnemyTrap, true);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent event) {
		if (event.getPlayer() == null)
			return;

		// For example, an amplifier of 1 and a duration of 4 give both effects for 80 ticks at
		// amplifier 1.
		final int amplifier = (int) event.getAmplifier();

		if (amplifier >= 0 && event.getDuration() > 0) {
			event.getPlayer().addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 20 * event.getDuration(), amplifier));
			event.getPlayer().addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 20 * event.getDuration(), amplifier));
		}
	}
}
