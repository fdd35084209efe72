/*
 * Gives the buying team a Haste potion effect through the arena's team effects, using the event's
 * amplifier truncated to an int.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import org.bukkit.potion.PotionEffectType;

public class HasteTrigger extends TriggerHandlerBase {
	
	public HasteTrigger() {
		super(
			UpgradeTriggerHandlerType.HASTE,
			Message.UpgradeShop_Name_Haste,
			Message.UpgradeShop_Description_Haste,
			false);
	}
	
	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent event) {
		final int amplifier = (int) event.getAmplifier();
		final Arena2 arena = (Arena2) event.getArena().getNative();
		
		// There is no negative check here, unlike the neighbouring triggers, so any amplifier
		// value is passed on unchanged.
		arena.getTeamEffects().setTeamPotionEffect(event.getTeam(), false, PotionEffectType.FAST_DIGGING, amplifier);
	}
}
