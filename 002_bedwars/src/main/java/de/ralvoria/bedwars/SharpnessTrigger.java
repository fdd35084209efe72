/*
 * Team upgrade handler that, on trigger, registers a sharpness (DAMAGE_ALL) enchantment for both
 * swords and axes of the event's team in the arena's team effects, with the amplifier as the
 * level.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.TeamEnchantment;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import org.bukkit.enchantments.Enchantment;

public class SharpnessTrigger extends BaseUpgradeTriggerHandler {

	public SharpnessTrigger(){
		super(
				UpgradeTriggerHandlerType.SHARPNESS,
				Message.UpgradeShop_Name_SwordDamage,
				Message.UpgradeShop_Description_SwordDamage,
				false);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent e){
		final int amplifier = (int) e.getAmplifier();
		final Arena2 arena = (Arena2) e.getArena().getNative();

		// Negative amplifiers add nothing; zero and above are applied.
		if(amplifier < 0)
			return;

		// Two entries share the same enchantment and level, one for each target, so axes receive
		// the same bonus as swords.
		arena.getTeamEffects().addTeamEnchantment(e.getTeam(), new TeamEnchantment(TeamEnchantment.Target.SWORD, Enchantment.DAMAGE_ALL, amplifier));
		arena.getTeamEffects().addTeamEnchantment(e.getTeam(), new TeamEnchantment(TeamEnchantment.Target.AXE, Enchantment.DAMAGE_ALL, amplifier));
	}
}
