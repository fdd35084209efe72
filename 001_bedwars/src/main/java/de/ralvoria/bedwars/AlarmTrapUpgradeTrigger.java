/*
 * Handles the alarm-trap upgrade by removing invisibility from the player who set off the trap, so
 * that player can be seen again.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import org.bukkit.potion.PotionEffectType;

public class AlarmTrapUpgradeTrigger extends TriggerHandlerBase {

	public AlarmTrapUpgradeTrigger() {
		super(UpgradeTriggerHandlerType.ALARM_TRAP, Message.UpgradeShop_Name_EnemyAlarmTrap, Message.UpgradeShop_Description_EnemyAlarmTrap, true);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent event) {
		// With no player on the event there is nobody to reveal, so nothing happens.
		if (event.getPlayer() == null)
			return;

		event.getPlayer().removePotionEffect(PotionEffectType.INVISIBILITY);
	}
}
