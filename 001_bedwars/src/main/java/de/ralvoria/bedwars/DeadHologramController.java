/*
 * Controller with no behaviour: interaction, property updates and JSON persistence are all no-ops,
 * so a hologram using it gains nothing and stores no controller data.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;

import org.bukkit.entity.Player;

public class DeadHologramController extends HologramControllerBase {

	@Override
	public HologramControllerType getType() {
		return HologramControllerType.DEAD;
	}
	
	@Override
	public void handleInteract(Player player) {
		// do nothing
	}

	@Override
	public void applyProperties() {
		// do nothing
	}

	@Override
	public void serialize(JsonObject object) {
		// do nothing
	}

	@Override
	public void deserialize(JsonObject object) {
		// do nothing
	}

}
