/*
 * Trap handler that, when triggered, removes invisibility from the player who set it off, so an
 * intruder hidden by a potion becomes visible again.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import org.bukkit.potion.PotionEffectType;

public class AlarmTrapTrigger extends BaseUpgradeTriggerHandler {

	public AlarmTrapTrigger(){
		// The final true marks this handler as a trap.
		super(
				UpgradeTriggerHandlerType.ALARM_TRAP,
				Message.UpgradeShop_Name_EnemyAlarmTrap,
				Message.UpgradeShop_Description_EnemyAlarmTrap,
				true);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent e){
		e.getPlayer().removePotionEffect(PotionEffectType.INVISIBILITY);
	}
}
