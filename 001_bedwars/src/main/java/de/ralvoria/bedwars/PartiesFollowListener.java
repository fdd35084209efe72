/*
 * Moves party members together when one of them joins an arena. After a join with no issues it
 * waits a tick, checks that the player is in the arena, then asks each registered parties hook for
 * the player's membership. A non-leader is sent after the first online leader of their party. A
 * leader instead pulls every online non-leader member into their own arena and team. The moves run
 * on the main thread, and register subscribes the listener at most once.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.arena.AddPlayerIssue;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerJoinArenaEvent;
import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.hook.PartiesHook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class PartiesFollowListener implements Listener {

	/**
	 * Guards register so that repeated hook enables don't subscribe this listener twice, which
	 * would run every follow twice.
	 */
	private boolean registered = false;

	public void register(){
		if(this.registered)
			return;
		else
			this.registered = true;

		Bukkit.getServer().getPluginManager().registerEvents(this, MBedwars.instance);
	}

	/**
	 * MONITOR priority runs this after other handlers; the issues check below skips joins that
	 * were refused.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerJoinArena(final PlayerJoinArenaEvent e){
		if(!Config2.parties_member_follow_enabled)
			return;

		if(!e.getIssues().isEmpty())
			return;

		final Arena2 arena = (Arena2) e.getArena().getNative();
		final Player player = e.getPlayer();

		// wait a tick until they are actually on the arena
		Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {
			// just in case something goes wrong
			if(!arena.getPlayerManager().containsPlayer(player))
				return;

			// Every registered hook is asked, so a player who belongs to parties in several hooks
			// is handled once for each hook that reports a membership.
			for(final PartiesHook hook: Registries.partiesHookRunnables.getKeys()){
				try{
					hook.getMember(player, result -> {
						// they aren't in a party
						if(!result.isPresent())
							return;

						followParty(player, result.get());
					});
				}catch(Throwable t){
					MBedwars.instance.getLogger().log(
							Level.SEVERE,
							"Could not call PartiesHook#getMember(...) to " + hook.getManagingPlugin().getDescription().getFullName(),
							t);
				}
			}
		}, 1L);
	}

	private void followParty(final Player player, final PartiesHook.Member member){
		Player nextMember = null;

		if(!member.isLeader()){
			// The first leader who is online wins and the loop breaks; offline leaders are
			// skipped, and if no leader is online nothing happens.
			for(final PartiesHook.Member leader: member.getParty().getLeaders()){
				nextMember = Bukkit.getPlayer(leader.getUniqueId());

				if(nextMember == null)
					continue;

				final Player fNextMember = nextMember;

				// The member callback can arrive from the parties hook's async loading thread, so
				// the arena changes are handed to the main thread.
				Scheduler.runOnMainThread(() ->
					followLeader(player, fNextMember));
				break;
			}
		}else{
			// Passing false leaves leaders out, so only the other members are collected; offline
			// members are dropped in the loop.
			final Collection<PartiesHook.Member> members = member.getParty().getMembers(false);
			final List<Player> foundMembers = new ArrayList<>(members.size());

			for(final PartiesHook.Member otherMember: members){
				nextMember = Bukkit.getPlayer(otherMember.getUniqueId());

				if(nextMember != null)
					foundMembers.add(nextMember);
			}

			if(!foundMembers.isEmpty())
				Scheduler.runOnMainThread(() ->
					followPartyMembers(player, foundMembers));
		}
	}

	/**
	 * Brings the player to the leader's arena. If they share it, the player only takes the
	 * leader's team while in lobby; a different arena is left first. In lobby the player stops
	 * spectating and joins the leader's team; in a running game they spectate. For example, a
	 * spectator whose addPlayer returns an issue ends with kickedFromPreviousArena true and
	 * inTargetArena false, so they are sent to the hub.
	 */
	protected void followLeader(final Player player, final Player leader){
		if(!player.isOnline())
			return;

		final Arena2 leaderArena = ServiceRegistry.arenaManager.getArenaOfPlayer(leader);

		if(leaderArena == null)
			return;

		final Arena2 previousArena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

		boolean kickedFromPreviousArena = false;
		boolean inTargetArena = false;

		// handle previous arena
		if(previousArena != null){
			if(previousArena == leaderArena){
				if(previousArena.getStatus() == ArenaStatus.LOBBY)
					previousArena.getPlayerManager().setTeam(
							player,
							leaderArena.getPlayerManager().getPlayerTeam(leader)
					);

				return;
			}else{
				previousArena.getPlayerManager().kickPlayer(player, KickReason.PARTY_SWITCH_ARENA);
				kickedFromPreviousArena = true;
			}
		}

		// handle target arena
		if(leaderArena.getStatus() == ArenaStatus.LOBBY){
			// Returns whether the player was spectating; it then counts as leaving a previous
			// place, which matters for the hub rule at the end.
			final boolean wasSpectator = SpectatorManager.kick(player, KickSpectatorReason.FOLLOW_PARTY);

			// join arena (if possible)
			inTargetArena = leaderArena.getPlayerManager().addPlayer(
					player,
					leaderArena.getPlayerManager().getPlayerTeam(leader),
					AddPlayerCause.PARTY_SWITCH_ARENA
			) == null;

			if(!kickedFromPreviousArena && wasSpectator)
				kickedFromPreviousArena = true;
		}else if(leaderArena.getStatus() == ArenaStatus.RUNNING){
			SpectatorManager.spectate(player, leaderArena, SpectateReason.FOLLOW_PARTY);
			inTargetArena = true;
		}

		// send to the lobby if they now actually have nothing to do on this server
		if(!inTargetArena && kickedFromPreviousArena)
			ServiceRegistry.teleportManager.teleportToHub(player);
	}

	/**
	 * Called for a leader: uses the leader's team, or gives them the least-filled enabled team if
	 * they have none, then moves each member into that arena and team by the same rules as
	 * followLeader.
	 */
	protected void followPartyMembers(final Player player, final Collection<Player> members){
		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

		if(arena == null || members.isEmpty())
			return;

		Team team = arena.getPlayerManager().getPlayerTeam(player);

		if(team == null){
			// Ties go to the first minimum in stream order; with no enabled teams, team is null
			// and setTeam receives null.
			team = arena.getTeamManager().getEnabledTeams().stream()
					.min(Comparator.comparingInt(tempTeam -> arena.getPlayerManager().getTeamPlayers(tempTeam).size()))
					.orElse(null);

			arena.getPlayerManager().setTeam(player, team);
		}

		for(final Player otherPlayer: members){
			final Arena2 otherArena = ServiceRegistry.arenaManager.getArenaOfPlayer(otherPlayer);

			if(otherArena != null){
				// A member already in this arena is only moved to the leader's team, and only
				// while the arena is in lobby.
				if(otherArena == arena){
					if(otherArena.getStatus() == ArenaStatus.LOBBY)
						otherArena.getPlayerManager().setTeam(otherPlayer, team);

					continue;
				}else
					otherArena.getPlayerManager().kickPlayer(otherPlayer, KickReason.PARTY_SWITCH_ARENA);
			}

			// A player kicked from another arena or taken out of spectating whose join fails is
			// sent to the lobby.
			if(arena.getStatus() == ArenaStatus.LOBBY){
				// Members who were spectating, or who were kicked from another arena, go to the
				// hub if addPlayer reports an issue; members who had no prior place stay where
				// they are.
				final boolean wasSpectator = SpectatorManager.kick(otherPlayer, KickSpectatorReason.FOLLOW_PARTY);

				// join arena (if possible)
				final AddPlayerIssue issue = arena.getPlayerManager().addPlayer(
						otherPlayer,
						team,
						AddPlayerCause.PARTY_SWITCH_ARENA
				);

				// send to the lobby if they now actually have nothing to do on this server
				if((wasSpectator || otherArena != null) && issue != null)
					ServiceRegistry.teleportManager.teleportToHub(otherPlayer);
			}else if(arena.getStatus() == ArenaStatus.RUNNING)
				SpectatorManager.spectate(otherPlayer, arena, SpectateReason.FOLLOW_PARTY);
			else if(otherArena != null)
				ServiceRegistry.teleportManager.teleportToHub(otherPlayer);
		}
	}
}
