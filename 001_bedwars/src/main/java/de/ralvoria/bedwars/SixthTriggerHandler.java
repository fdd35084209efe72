package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.TeamEnchantment;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import org.bukkit.enchantments.Enchantment;

/**
 * Sword damage: adds a sharpness enchantment at the amplifier level to the team's swords and
 * axes.
 */
public class SixthTriggerHandler extends TriggerHandlerBase {

	public SixthTriggerHandler() {
		super(
			UpgradeTriggerHandlerType.SHARPNESS,
			Message.UpgradeShop_Name_SwordDamage,
			Message.UpgradeShop_Description_SwordDamage,
			false);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent event) {
		final int level = (int) event.getAmplifier();
		final Arena2 arena = (Arena2) event.getArena().getNative();

		// A negative amplifier adds nothing.
		if (level < 0)
			return;

		arena.getTeamEffects().addTeamEnchantment(event.getTeam(), new TeamEnchantment(TeamEnchantment.Target.SWORD, Enchantment.DAMAGE_ALL, level));
		arena.getTeamEffects().addTeamEnchantment(event.getTeam(), new TeamEnchantment(TeamEnchantment.Target.AXE, Enchantment.DAMAGE_ALL, level));
	}
}
