/*
 * Gives the triggering player mining fatigue at the event's amplifier for the event's duration in
 * seconds. Nothing happens if there is no player, the amplifier is negative or the duration is not
 * positive.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class MiningFatigueTrapUpgradeTrigger extends TriggerHandlerBase {

	public MiningFatigueTrapUpgradeTrigger() {
		super(UpgradeTriggerHandlerType.MINING_FATIGUE_TRAP, Message.UpgradeShop_Name_EnemyMiningFatigue, Message.UpgradeShop_Description_EnemyMiningFatigue, true);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent event) {
		if (event.getPlayer() == null)
			return;

		// The cast drops any fraction. The duration becomes 20 times its value in ticks, so 3
		// seconds give 60 ticks.
		final int level = (int) event.getAmplifier();

		if (level >= 0 && event.getDuration() > 0)
			event.getPlayer().addPotionEffect(new PotionEffect(PotionEffectType.SLOW_DIGGING, 20 * event.getDuration(), level));
	}
}
