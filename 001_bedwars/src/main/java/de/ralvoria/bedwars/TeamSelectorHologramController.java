/*
 * Lets lobby players join a fixed team by interacting with a hologram named in that team's colour
 * and display name. The team is saved by enum name and defaults to PINK.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.controller.TeamSelectorController;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.tools.Validate;

import lombok.Getter;

import org.bukkit.entity.Player;

@Getter
public class TeamSelectorHologramController extends HologramControllerBase implements TeamSelectorController {
	
	private Team team = Team.PINK;
	
	@Override
	public HologramControllerType getType() {
		return HologramControllerType.TEAM_SELECTOR;
	}
	
	@Override
	public void handleInteract(Player player) {
		// Selection only works while the player's arena is in LOBBY status; otherwise the
		// not-ingame message is sent.
		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);
		
		// found no arena or not in lobby
		if(arena == null || arena.getStatus() != ArenaStatus.LOBBY) {
			MessageBuilder.ofConfig(Message.Not_Ingame)
				.send(player);
			return;
		}
		
		// assign player to it
		arena.getPlayerList().setTeam(player, team);
	}
	
	@Override
	public void applyProperties() {
		getHologramEntity().setDisplayName(team.getBungeeChatColor() + team.getDisplayName());
	}
	
	@Override
	public void serialize(JsonObject object) {
		object.addProperty("team", team.name());
	}
	
	@Override
	public void deserialize(JsonObject object) {
		// An unknown name throws, so a bad entry fails loading instead of leaving the team null.
		team = Team.getByName(object.get("team").getAsString());
		
		if(team == null)
			throw new NullPointerException("Unknown team");
	}
	
	@Override
	public void setTeam(Team team) {
		Validate.notNull(team, "team");
		
		this.team = team;
	}
}
