/*
 * Applies a bought protection upgrade to a whole team. The level comes from the event's amplifier,
 * truncated to an int, and is stored as an armor Protection enchantment in the arena's team
 * effects.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.TeamEnchantment;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import org.bukkit.enchantments.Enchantment;

public class ArmorProtectionTrigger extends TriggerHandlerBase {
	
	public ArmorProtectionTrigger() {
		super(
			UpgradeTriggerHandlerType.ARMOR_PROTECTION,
			Message.UpgradeShop_Name_Protection,
			Message.UpgradeShop_Description_Protection,
			false);
	}
	
	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent event) {
		final int level = (int) event.getAmplifier();
		final Arena2 arena = (Arena2) event.getArena().getNative();
		
		// A negative level adds nothing. An amplifier of 1.9 becomes level 1.
		if (level < 0)
			return;
		
		arena.getTeamEffects().addTeamEnchantment(event.getTeam(), new TeamEnchantment(TeamEnchantment.Target.ARMOR, Enchantment.PROTECTION_ENVIRONMENTAL, level));
	}
}
