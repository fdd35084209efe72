package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.spawner.Spawner;
import de.ralvoria.bedwars.api.game.spawner.SpawnerDurationModifier;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;
import de.ralvoria.bedwars.tools.location.XYZD;

/**
 * Speeds up spawners near the team's bed by turning the amount multiplier into a drop-duration
 * multiplier.
 */
public class SpawnerMultiplierTrigger extends TriggerHandlerBase {
	
	public SpawnerMultiplierTrigger() {
		super(
			UpgradeTriggerHandlerType.SPAWNER_MULTIPLIER,
			Message.UpgradeShop_Name_SpawnerMultiplier,
			Message.UpgradeShop_Description_SpawnerMultiplier,
			false);
	}
	
	@Override
	public void onTrigger(PlayerTriggerUpgradeEvent event) {
		final XYZD bedLoc = event.getArena().getBedLocation(event.getTeam());
		
		// Without a bed location there is nothing to measure distance from, so no spawner changes.
		if (bedLoc == null)
			return;
		
		double multiplyBy = event.getAmplifier();
		
		if (multiplyBy <= 0) // we need a positive value at this point
			multiplyBy = 0.1;
		
		// the API takes the multiplier as "duration multiplier".
		// but since we get a requested value for amount, we gotta flip the value.
		multiplyBy = 1 / multiplyBy;
		
		for (Spawner spawner: event.getArena().getSpawners()) {
			// Compares squared distances to avoid a square root.
			if (bedLoc.distanceSquared(spawner.getLocation()) > Config2.upgrade_spawnsize * Config2.upgrade_spawnsize)
				continue;
			
			// Reusing one modifier key means buying again replaces the value instead of stacking
			// it, e.g. amplifier 2 then 4 leaves 0.25, not 0.125.
			final SpawnerDurationModifier modifier = spawner.getDropDurationModifier("bedwars:upgrade_dealer");
			
			if (modifier == null)
				spawner.addDropDurationModifier(
					"bedwars:upgrade_dealer",
					MBedwars.instance,
					SpawnerDurationModifier.Operation.MULTIPLY,
					multiplyBy);
			else
				modifier.setValue(multiplyBy);
		}
	}
}
