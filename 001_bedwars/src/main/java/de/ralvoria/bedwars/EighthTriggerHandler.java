package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Alarm trap: reveals the enemy who ran into the base, i.e. takes away an invisibility and makes them glow for the trap's duration.
 */
public class EighthTriggerHandler extends TriggerHandlerBase {

	public EighthTriggerHandler() {
		super(
			UpgradeTriggerHandlerType.ALARM_TRAP,
			Message.UpgradeShop_Name_EnemyAlarmTrap,
			Message.UpgradeShop_Description_EnemyAlarmTrap,
			true);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent event) {
		final Player intruder = event.getPlayer();

		if (intruder == null || !intruder.isOnline())
			return;

		intruder.removePotionEffect(PotionEffectType.INVISIBILITY);
		intruder.addPotionEffect(createEffect(event, PotionEffectType.GLOWING), true);
	}

	/**
	 * The level's duration is given in seconds; the amplifier is the effect's level starting at 0.
	 */
	static PotionEffect createEffect(PlayerTriggerUpgradeEvent event, PotionEffectType type) {
		return new PotionEffect(type, Math.max(1, event.getDuration()) * 20, Math.max(0, (int) event.getAmplifier()));
	}
}
