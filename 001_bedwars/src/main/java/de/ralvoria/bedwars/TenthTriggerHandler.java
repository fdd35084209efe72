package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;
import de.ralvoria.bedwars.tools.location.XYZ;
import de.ralvoria.bedwars.tools.location.XYZD;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Counter offensive trap: the members of the base's team who are near their base get speed and
 * jump boost to fight back.
 */
public class TenthTriggerHandler extends TriggerHandlerBase {

	public TenthTriggerHandler() {
		super(
			UpgradeTriggerHandlerType.COUNTER_OFFENSIVE_TRAP,
			Message.UpgradeShop_Name_CounterOffensiveTrap,
			Message.UpgradeShop_Description_CounterOffensiveTrap,
			true);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent event) {
		final XYZD base = event.getArena().getBedLocation(event.getTeam());
		final int radius = Config2.upgrade_spawnsize;

		for (Player member : event.getArena().getPlayersInTeam(event.getTeam())) {
			if (!member.isOnline() || member.isDead())
				continue;

			// without a bed location, everyone of the team counts as defending
			if (base != null && base.distanceSquared(new XYZ(member.getLocation())) > radius * radius)
				continue;

			member.addPotionEffect(createEffect(event, PotionEffectType.SPEED), true);
			member.addPotionEffect(createEffect(event, PotionEffectType.JUMP), true);
		}
	}

	/**
	 * The level's duration is given in seconds; the amplifier is the effect's level starting at 0.
	 */
	static PotionEffect createEffect(PlayerTriggerUpgradeEvent event, PotionEffectType type) {
		return new PotionEffect(type, Math.max(1, event.getDuration()) * 20, Math.max(0, (int) event.getAmplifier()));
	}
}
