/*
 * Team upgrade handler that, on trigger, adds a haste (FAST_DIGGING) potion effect for the event's
 * team through the native arena's team effects, at the event's amplifier.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;
import de.ralvoria.bedwars.game.arena.Arena;

import org.bukkit.potion.PotionEffectType;

public class HasteTrigger extends BaseUpgradeTriggerHandler {

	public HasteTrigger(){
		super(
				UpgradeTriggerHandlerType.HASTE,
				MessageKey.UpgradeShop_Name_Haste,
				MessageKey.UpgradeShop_Description_Haste,
				false);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent e){
		final int amplifier = (int) e.getAmplifier();
		final Arena arena = (Arena) e.getArena().getNative();

		// The amplifier goes through without a range check, so every value reaches
		// addPotionEffect. HealPoolTrigger passes true for the boolean argument where this passes
		// false.
		arena.getTeamEffects().addPotionEffect(e.getTeam(), false, PotionEffectType.FAST_DIGGING, amplifier);
	}
}
