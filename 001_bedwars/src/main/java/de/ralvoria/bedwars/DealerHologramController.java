/*
 * Turns a hologram into a shop dealer titled with the configured dealer title. Interacting opens
 * the shop with a villager open cause, and there is no per-hologram data to persist.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.game.shop.ShopOpenCause;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;

import org.bukkit.entity.Player;

public class DealerHologramController extends HologramControllerBase {

	@Override
	public HologramControllerType getType() {
		return HologramControllerType.DEALER;
	}
	
	@Override
	public void handleInteract(Player player) {
		// Only a non-spectating player in a RUNNING arena may open the shop; anyone else,
		// including a player outside any arena, gets the not-ingame message.
		Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);
		
		// check for running arena
		if(arena == null || arena.getStatus() != ArenaStatus.RUNNING || SpectatorManager.isSpectating(player)) {
			MessageBuilder.ofConfig(Message.Not_Ingame)
					.send(player);
			return;
		}
		
		ShopOpener.openShop(player, arena, ShopOpenCause.VILLAGER);
	}

	@Override
	public void applyProperties() {
		getHologramEntity().setDisplayName(Config2.dealer_title);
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
