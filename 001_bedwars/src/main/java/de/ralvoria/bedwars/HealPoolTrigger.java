/*
 * Grants the team a Regeneration effect through the arena's team effects when the heal-pool
 * upgrade is bought. The amplifier is taken from the event.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import org.bukkit.potion.PotionEffectType;

public class HealPoolTrigger extends TriggerHandlerBase {
	
	public HealPoolTrigger() {
		super(
			UpgradeTriggerHandlerType.HEAL_POOL,
			Message.UpgradeShop_Name_HealRange,
			Message.UpgradeShop_Description_HealRange,
			false);
	}
	
	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent event) {
		final Arena2 arena = (Arena2) event.getArena().getNative();
		final int amplifier = (int) event.getAmplifier();
		
		// Negative amplifiers are ignored, so no effect is set for them.
		if (amplifier < 0)
			return;
		
		arena.getTeamEffects().setTeamPotionEffect(event.getTeam(), true, PotionEffectType.REGENERATION, amplifier);
	}
}
