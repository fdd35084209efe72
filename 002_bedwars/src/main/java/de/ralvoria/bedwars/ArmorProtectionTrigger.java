/*
 * Team upgrade handler that grants protection on armor. Each trigger registers a team-wide armor
 * enchantment in the arena's team effects, using the event's amplifier as the level.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.TeamEnchantment;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;
import de.ralvoria.bedwars.game.arena.Arena;

import org.bukkit.enchantments.Enchantment;

public class ArmorProtectionTrigger extends BaseUpgradeTriggerHandler {

	public ArmorProtectionTrigger(){
		super(
				UpgradeTriggerHandlerType.ARMOR_PROTECTION,
				MessageKey.UpgradeShop_Name_Protection,
				MessageKey.UpgradeShop_Description_Protection,
				false);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent e){
		final int amplifier = (int) e.getAmplifier();
		// The API arena is unwrapped to the native Arena because that type gives access to the
		// team effects.
		final Arena arena = (Arena) e.getArena().getNative();

		// Only negative amplifiers are skipped, so a level of zero still adds an entry.
		if(amplifier < 0)
			return;

		arena.getTeamEffects().addEnchantment(
				e.getTeam(),
				new TeamEnchantment(TeamEnchantment.Target.ARMOR, Enchantment.PROTECTION_ENVIRONMENTAL, amplifier));
	}
}
