/*
 * Keeps parties together in arenas. When a player joins an arena without issues, the listener
 * waits a tick, then asks every registered party hook for the player's membership. A plain member
 * is sent after the first online leader, while a leader pulls every online member into the
 * leader's arena. Hook callbacks can arrive on other threads, so arena changes are handed to
 * MainThread.runSync. Joining a lobby adds the player to a team, joining a running game makes them
 * a spectator, and anyone removed from an arena but placed nowhere is reset.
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

public class PartyListener implements Listener {

	public void registerListeners(){
		Bukkit.getServer().getPluginManager().registerEvents(this, MBedwars.instance);
	}
	

	/**
	 * MONITOR priority plus the issue check means only joins that went ahead are handled.
	 */
	@EventHandler(priority=EventPriority.MONITOR)
	public void onPlayerJoinArena(PlayerJoinArenaEvent e) {
		if(!e.getIssues().isEmpty())
			return;
		
		final Arena2 arena = (Arena2) e.getArena().getNative();
		final Player player = e.getPlayer();
		
		// get party within next tick
		Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {
			// player is not in the arena
			if(!arena.players.containsKey(player))
				return;
			
			// Each hook is asked in turn, so a player found by two party plugins is handled once
			// per hook.
			for(PartiesHook hook: Registries.partiesHooks.getKeys()) {
				// Only exceptions thrown during the call itself are caught and logged, so one
				// failing hook doesn't stop the rest. Errors inside a callback that runs later are
				// not caught here.
				try {
					hook.getMember(player, optional -> {
						if(!optional.isPresent())
							return; // is not in party
						
						handleMember(player, optional.get());
					});
				}catch(Throwable t) {
					MBedwars.instance.getLogger().log(Level.SEVERE,
							"Could not call PartiesHook#getMember(...) to "
							+ hook.getManagingPlugin().getDescription().getFullName(),
							t);
				}
			}
		}, 1L);
	}
	
	/**
	 * For a member, the party's leaders are scanned in order and only the first one online on this
	 * server is followed. For a leader, the non-leader members online here are collected and
	 * moved, and nothing is scheduled when none are online.
	 */
	private void handleMember(Player player, PartiesHook.Member member) {
		if(!member.isLeader()) {
			// switch to leader arena if they are in one
			
			for(PartiesHook.Member leader: member.getParty().getLeaders()) {
				final Player leaderPlayer = Bukkit.getPlayer(leader.getUniqueId());
				if(leaderPlayer == null)
					continue;
				
				// ok now switch to their arena
				MainThread.runSync(() -> switchToLeaderArena(player, leaderPlayer));
				break;
			}
		}else {
			// is leader. move all online members to the leader's arena
			
			final Collection<PartiesHook.Member> rawMembers = member.getParty().getMembers(false);
			final List<Player> onlineMembers = new ArrayList<>(rawMembers.size());
			
			for(PartiesHook.Member rawMember: rawMembers) {
				final Player p = Bukkit.getPlayer(rawMember.getUniqueId());
				if(p != null)
					onlineMembers.add(p);
			}
			
			if(!onlineMembers.isEmpty())
				MainThread.runSync(() -> movePartyToArena(player, onlineMembers));
		}
	}
	
	/**
	 * Runs on the main thread. Example: a player in arena X whose leader is in lobby arena Y is
	 * kicked from X and added to the leader's team in Y. If Y is neither in lobby nor running, the
	 * player ends up in no arena and is reset.
	 */
	protected void switchToLeaderArena(Player player, Player leader) {
		// validate if player is even still online
		// after requesting the party
		
		if(!player.isOnline())
			return;
		
		final Arena2 leaderArena = PlayerUtil.getArena(leader);
		if(leaderArena == null)
			return; // not in an arena
		
		Arena2 current = PlayerUtil.getArena(player);
		boolean reset = false;
		boolean added = false;
		
		if(current != null) {
			if(current == leaderArena) {
				// they are in the same arena, no sense to join
				current.setPlayerTeam(player, leaderArena.getPlayerTeam(leader));
				return;
			}
			
			// The kick sets reset, so a join that fails later still resets the player.
			current.kickPlayer(player, KickReason.PARTY_SWITCH_ARENA);
			reset = true;
		}
		
		// now join
		if(leaderArena.getStatus() == ArenaStatus.LOBBY) {
			final boolean wasSpectating = SpectatorManager.kickSpectator(player, KickSpectatorReason.FOLLOW_PARTY);
			
			// addPlayer returns null when there is no issue, so added means the join succeeded.
			added = leaderArena.addPlayer(player, leaderArena.getPlayerTeam(leader), AddPlayerCause.PARTY_SWITCH_ARENA) == null;
			// A lobby join that fails after pulling the player out of spectating also triggers a
			// reset.
			reset |= wasSpectating;
		}else if(leaderArena.getStatus() == ArenaStatus.RUNNING){
			SpectatorManager.spectate(player, leaderArena, SpectateReason.FOLLOW_PARTY);
			added = true;
		}
		
		if(!added && reset)
			PlayerUtil.resetPlayer(player);
	}
	
	/**
	 * member is the leader whose arena the others follow, and members already in that arena only
	 * have their team set.
	 */
	protected void movePartyToArena(Player member, Collection<Player> members) {
		final Arena2 memberArena = PlayerUtil.getArena(member);
		if(memberArena == null || members.isEmpty())
			return;
		
		Team team = memberArena.getPlayerTeam(member);
		
		// A leader without a team gets the enabled team with the fewest players: red with 2 and
		// blue with 1 gives blue. With no enabled teams, team stays null.
		if(team == null) {
			team = memberArena.getTeamManager().getEnabledTeams().stream()
					.min(Comparator.comparingInt(t -> memberArena.getPlayersInTeam(t).size()))
					.orElse(null);
			
			memberArena.setPlayerTeam(member, team);
		}
		
		for(Player player: members) {
			final Arena2 current = PlayerUtil.getArena(player);
			boolean reset = false;
			boolean added = false;
			
			if(current != null) {
				if(current == memberArena) {
					// they are in the same arena, no sense to join
					current.setPlayerTeam(player, team);
					continue;
				}
				
				current.kickPlayer(player, KickReason.PARTY_SWITCH_ARENA);
				reset = true;
			}
			
			if(memberArena.getStatus() == ArenaStatus.LOBBY) {
				final boolean wasSpectating = SpectatorManager.kickSpectator(player, KickSpectatorReason.FOLLOW_PARTY);
				
				final AddPlayerIssue issue = memberArena.addPlayer(player, team, AddPlayerCause.PARTY_SWITCH_ARENA);
				added = issue == null;
				reset |= wasSpectating;
			}else if(memberArena.getStatus() == ArenaStatus.RUNNING){
				SpectatorManager.spectate(player, memberArena, SpectateReason.FOLLOW_PARTY);
				added = true;
			}
			
			// A player who was kicked or pulled out of spectating and then placed nowhere is reset.
			if(!added && reset)
				PlayerUtil.resetPlayer(player);
		}
	}
}
