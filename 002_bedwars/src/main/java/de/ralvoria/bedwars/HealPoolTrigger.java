/*
 * Team upgrade handler that, on trigger, adds a regeneration potion effect for the event's team
 * through the native arena's team effects, at the event's amplifier.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;
import de.ralvoria.bedwars.game.arena.Arena;

import org.bukkit.potion.PotionEffectType;

public class HealPoolTrigger extends BaseUpgradeTriggerHandler {

	public HealPoolTrigger(){
		super(
				UpgradeTriggerHandlerType.HEAL_POOL,
				MessageKey.UpgradeShop_Name_HealRange,
				MessageKey.UpgradeShop_Description_HealRange,
				false);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent e){
		final Arena arena = (Arena) e.getArena().getNative();
		final int amplifier = (int) e.getAmplifier();

		// Negative amplifiers add nothing; zero and above are applied.
		if(amplifier < 0)
			return;

		// The boolean argument is true here, where HasteTrigger passes false for the same call.
		arena.getTeamEffects().addPotionEffect(e.getTeam(), true, PotionEffectType.REGENERATION, amplifier);
	}
}
