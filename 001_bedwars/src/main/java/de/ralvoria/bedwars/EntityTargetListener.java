/*
 * Decides for each EntityTargetEvent whether a mob may aim at a player. The checks run in order:
 * spectators first, then players whose arena isn't running, then a companion's own owner, then the
 * owner's teammates. Players outside any arena keep being targeted.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.Team;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTargetEvent;

/**
 * Mobs don't go for spectators or for players who aren't in a running match, and companions (e.g.
 * the guard dog) don't go for their owner's team.
 */
public class EntityTargetListener implements Listener {

	@EventHandler(ignoreCancelled = true)
	public void onEntityTarget(EntityTargetEvent event){
		final Entity target = event.getTarget();

		if(!(target instanceof Player))
			return;

		final Player player = (Player) target;

		if(GameAPI.get().isSpectator(player)){
			event.setCancelled(true);
			return;
		}

		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

		if(arena == null)
			return;

		if(arena.getStatus() != ArenaStatus.RUNNING){
			event.setCancelled(true);
			return;
		}

		// Mobs without an owner stop here, so only companions reach the team check below.
		final UUID ownerId = GameAPI.get().getCompanionOwner(event.getEntity());

		if(ownerId == null)
			return;

		if(ownerId.equals(player.getUniqueId())){
			event.setCancelled(true);
			return;
		}

		final Team targetTeam = arena.getPlayerTeam(player);

		// The owner is looked up among the arena's current players. If he has left, no match is
		// found and the target stands. A target without a team is never shielded.
		for(Player owner:arena.getPlayers()){
			if(owner.getUniqueId().equals(ownerId)){
				if(targetTeam != null && targetTeam == arena.getPlayerTeam(owner))
					event.setCancelled(true);

				return;
			}
		}
	}
}
