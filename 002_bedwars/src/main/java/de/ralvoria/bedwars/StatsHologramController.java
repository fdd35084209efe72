/*
 * Stats hologram controller. Beyond its type it does nothing: clicks, serialization and property
 * application are all no-ops.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;

import org.bukkit.entity.Player;

public class StatsHologramController extends HologramControllerBase {

	@Override
	public HologramControllerType getType() {
		return HologramControllerType.STATS_HOLO;
	}

	@Override
	public void handleInteract(Player player) {
		// nothing
	}

	@Override
	public void serialize(JsonObject obj) throws Exception {
		// nothing
	}

	@Override
	public void deserialize(JsonObject obj) throws Exception {
		// nothing
	}

	@Override
	public void applyProperties() {
		// nothing
	}
}
