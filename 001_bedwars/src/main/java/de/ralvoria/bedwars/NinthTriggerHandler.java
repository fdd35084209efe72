package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Mining fatigue trap: the enemy who ran into the base gets mining fatigue, so that breaking the bed takes longer.
 */
public class NinthTriggerHandler extends TriggerHandlerBase {

	public NinthTriggerHandler() {
		super(
			UpgradeTriggerHandlerType.MINING_FATIGUE_TRAP,
			Message.UpgradeShop_Name_EnemyMiningFatigue,
			Message.UpgradeShop_Description_EnemyMiningFatigue,
			true);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent event) {
		final Player intruder = event.getPlayer();

		if (intruder == null || !intruder.isOnline())
			return;

		intruder.addPotionEffect(createEffect(event, PotionEffectType.SLOW_DIGGING), true);
	}

	/**
	 * The level's duration is given in seconds; the amplifier is the effect's level starting at 0.
	 */
	static PotionEffect createEffect(PlayerTriggerUpgradeEvent event, PotionEffectType type) {
		return new PotionEffect(type, Math.max(1, event.getDuration()) * 20, Math.max(0, (int) event.getAmplifier()));
	}
}
