/*
 * Upgrade dealer hologram. A click opens the upgrade shop for the clicking player's team, but only
 * in a running arena and not while spectating. It has no state to serialize. Its display name
 * comes from the configured upgrade dealer title.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeShopOpenCause;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;

import org.bukkit.entity.Player;

public class UpgradeDealerHologramController extends HologramControllerBase {

	@Override
	public HologramControllerType getType() {
		return HologramControllerType.UPGRADE_DEALER;
	}

	@Override
	public void handleInteract(Player player) {
		final Arena2 arena = BedwarsGlobals.getArenaOfPlayer(player);

		if (arena == null || arena.getStatus() != ArenaStatus.RUNNING || SpectatorManager.isSpectating(player)) {
			MessageBuilder.ofConfig(Message.Not_Ingame).send(player);
			return;
		}

		final Team team = arena.getPlayerTeam(player);

		// A player with no team gets nothing, not even a message.
		if (team == null)
			return;

		UpgradeShopGUI.openForTeam(player, arena, team, UpgradeShopOpenCause.UPGRADE_DEALER);
	}

	@Override
	public void serialize(JsonObject obj) {
		// nothing
	}

	@Override
	public void deserialize(JsonObject obj) {
		// nothing
	}

	@Override
	public void applyProperties() {
		getHologramEntity().setDisplayName(Config2.upgradedealer_title);
	}

}
