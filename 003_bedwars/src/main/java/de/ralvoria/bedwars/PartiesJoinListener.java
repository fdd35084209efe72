/*
 * When a player successfully joins an arena, pulls their party in after a one-tick delay: a member
 * follows the leader if the leader is online, while a leader brings along every online member.
 * Registering as a Bukkit listener in onEnable and unregistering in onDisable ties the handler's
 * lifetime to the hook.
 */
package de.ralvoria.bedwars;

import com.alessiodp.parties.api.Parties;
import com.alessiodp.parties.api.interfaces.PartiesAPI;
import com.alessiodp.parties.api.interfaces.Party;

import de.ralvoria.bedwars.api.event.PlayerJoinArenaEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class PartiesJoinListener extends PartyIntegration implements Listener {

	@Override
	public HookType getType() {
		return HookType.Parties;
	}
	
	@Override
	public void onEnable() {
		Bukkit.getServer().getPluginManager().registerEvents(this, MBedwars.plugin);
	}

	@Override
	public void onDisable() {
		HandlerList.unregisterAll(this);	
	}
	
	/**
	 * Runs at MONITOR priority and skips joins that carry a fail reason, so only completed joins
	 * trigger party handling.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerJoinArena(PlayerJoinArenaEvent e){
		if(e.getFailReason() != null)
			return;
		
		// The party lookup runs in a task scheduled one tick (1L) after the event, not inside the
		// event itself.
		Bukkit.getScheduler().runTaskLater(MBedwars.plugin, () -> {
			final Player player = e.getPlayer();
			final PartiesAPI api = getPartiesApi();
			final Party party = api.getParty(api.getPartyPlayer(player.getUniqueId()).getPartyName());
			
			if(party == null)
				return;
			
			// we aren't the leader
			// we get the leader and add us to their party!
			if(!party.getLeader().equals(player.getUniqueId())){
				final Player leader = Bukkit.getPlayer(party.getLeader());
				
				if(leader != null)
					joinParty(player, leader);
				
				return;
			}
			
			// we are leader
			// add all players to this party
			
			final List<Player> onlineMembers = new ArrayList<>();
			
			// Members who are offline are dropped, since Bukkit.getPlayer yields null for them.
			for(UUID uuid : party.getMembers()){
				final Player member = Bukkit.getPlayer(uuid);
				
				if(member != null)
					onlineMembers.add(member);
			}
			
			joinParty(player, onlineMembers);
		}, 1L);
	}
	
	private PartiesAPI getPartiesApi(){
		return Parties.getApi();
	}
}
