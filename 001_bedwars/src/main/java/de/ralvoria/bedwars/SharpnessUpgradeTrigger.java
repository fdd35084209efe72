/*
 * Adds the event's level of the DAMAGE_ALL enchantment for the team to both the sword and axe
 * targets, through the arena's team-enchantment registry. A negative level adds nothing.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.TeamEnchantment;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import org.bukkit.enchantments.Enchantment;

public class SharpnessUpgradeTrigger extends TriggerHandlerBase {

	public SharpnessUpgradeTrigger() {
		super(UpgradeTriggerHandlerType.SHARPNESS, Message.UpgradeShop_Name_SwordDamage, Message.UpgradeShop_Description_SwordDamage, false);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent event) {
		final int level = (int) event.getAmplifier();
		// This cast requires the API arena's native object to be an Arena2. It runs before the
		// level check, so it also runs when the level is negative.
		final Arena2 arena = (Arena2) event.getArena().getNative();

		if (level < 0)
			return;

		arena.getTeamEnchantments().addTeamEnchantment(event.getTeam(), new TeamEnchantment(TeamEnchantment.Target.SWORD, Enchantment.DAMAGE_ALL, level));
		arena.getTeamEnchantments().addTeamEnchantment(event.getTeam(), new TeamEnchantment(TeamEnchantment.Target.AXE, Enchantment.DAMAGE_ALL, level));
	}
}
