/*
 * Team upgrade handler that changes the drop timing of spawners near the team's bed. Each spawner
 * within the configured upgrade range of the bed gets a multiply modifier on its drop duration,
 * set to the reciprocal of the amplifier. A team without a bed location gets nothing.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.spawner.Spawner;
import de.ralvoria.bedwars.api.game.spawner.SpawnerDurationModifier;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.tools.location.XYZD;

public class SpawnerMultiplierTrigger extends BaseUpgradeTriggerHandler {

	public SpawnerMultiplierTrigger(){
		super(
				UpgradeTriggerHandlerType.SPAWNER_MULTIPLIER,
				MessageKey.UpgradeShop_Name_SpawnerMultiplier,
				MessageKey.UpgradeShop_Description_SpawnerMultiplier,
				false);
	}

	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent e){
		final XYZD bed = e.getArena().getBedLocation(e.getTeam());

		if(bed == null)
			return;

		double multi = e.getAmplifier();

		// Non-positive amplifiers become 0.1, so the division below is never by zero. For example,
		// amplifier 2 gives a factor of 0.5, halving the drop duration, while 0 gives a factor of
		// 10.
		if(multi <= 0)
			multi = 0.1;

		multi = (1.0d / (double) multi);

		for(Spawner s:e.getArena().getSpawners()){
			// The range check is inclusive: a spawner exactly at the configured distance still
			// counts.
			if(bed.distance(s.getLocation()) <= ConfigValue.upgrade_spawnsize){

				// Each spawner has one modifier under a fixed id. The first trigger adds it and
				// later triggers overwrite its value, so levels replace each other rather than
				// stack.
				final SpawnerDurationModifier mod = s.getDropDurationModifier("bedwars:upgrade_dealer");

				if(mod == null)
					s.addDropDurationModifier(
							"bedwars:upgrade_dealer",
							MBedwars.instance,
							SpawnerDurationModifier.Operation.MULTIPLY,
							multi);
				else
					mod.setValue(multi);
			}
		}
	}
}
