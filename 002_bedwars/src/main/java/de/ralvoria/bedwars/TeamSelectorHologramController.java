/*
 * Team selector hologram. A click in a lobby-state arena picks the stored team for the player. The
 * team is saved to and loaded from JSON under "team" by its name. The hologram's display name
 * shows the team in its color.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.tools.Validate;

import org.bukkit.entity.Player;

public class TeamSelectorHologramController extends HologramControllerBase {

	/**
	 * Defaults to pink until deserialize or setTeam replaces it.
	 */
	private Team team = Team.PINK;

	@Override
	public HologramControllerType getType() {
		return HologramControllerType.TEAM_SELECTOR;
	}

	@Override
	public void handleInteract(Player player) {
		final Arena arena = BedwarsGlobals.getArenaOfPlayer_(player);

		// Only the lobby state allows team selection; players in no arena or in any other state
		// get the not-ingame message.
		if (arena != null && arena.getStatus() == ArenaStatus.LOBBY) {
			arena.selectTeam_(player, this.team);
		} else
			MessageBuilder.ofConfig(MessageKey.Not_Ingame).send(player);
	}

	@Override
	public void serialize(JsonObject obj) throws Exception {
		obj.addProperty("team", this.team.name());
	}

	@Override
	public void deserialize(JsonObject obj) throws Exception {
		// Throws if the key is missing or the name is unknown, so a bad entry leaves no null team
		// behind.
		this.team = Team.getByName(obj.get("team").getAsString());

		if (this.team == null)
			throw new NullPointerException("Unknown team");
	}

	@Override
	public void applyProperties() {
		getHologramEntity().setDisplayName(this.team.getBungeeChatColor() + this.team.getDisplayName());
	}

	public void setTeam(Team team) {
		Validate.notNull(team, "team");

		this.team = team;
	}

	public Team getTeam() {
		return this.team;
	}
}
