/*
 * Drives the shop dealer hologram. A click opens the item shop, but only for a player whose arena
 * is running and who is not spectating. Anyone else gets the not-ingame message. It stores no
 * state of its own.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.game.shop.ShopOpenCause;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;

import org.bukkit.entity.Player;

public class DealerHologramController extends HologramControllerBase {

	@Override
	public HologramControllerType getType() {
		return HologramControllerType.DEALER;
	}

	@Override
	public void handleInteract(Player player) {
		final Arena arena = BedwarsGlobals.getArenaOfPlayer_(player);

		// A null arena covers players who are in no arena at all.
		if (arena == null || arena.getStatus() != ArenaStatus.RUNNING || SpectatorManager.spectators.containsKey(player))
			MessageBuilder.ofConfig(MessageKey.Not_Ingame).send(player);
		else
			ShopOpener.openShop(player, arena, ShopOpenCause.VILLAGER);
	}

	@Override
	public void serialize(JsonObject obj) throws Exception {
		// nothing
	}

	@Override
	public void deserialize(JsonObject obj) throws Exception {
		// nothing
	}

	/**
	 * Sets the hologram's display name from the configured dealer title.
	 */
	@Override
	public void applyProperties() {
		getHologramEntity().setDisplayName(ConfigValue.dealer_title);
	}

}
