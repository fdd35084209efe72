/*
 * On a successful arena join, requests the player's party data through a PartyAndFriends callback,
 * then either brings the online members along when the player leads, or sends the player after the
 * leader if that leader is online. The listener is registered in onEnable and unregistered in
 * onDisable.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.PlayerJoinArenaEvent;
import de.simonsator.partyandfriendsgui.api.datarequest.DataRequestPlayerInfo;
import de.simonsator.partyandfriendsgui.api.datarequest.party.PartyDataRequestCallbackAPI;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class PartyAndFriendsJoinListener extends PartyIntegration implements Listener {

	@Override
	public HookType getType() {
		return HookType.PartyAndFriends_BungeeExtended;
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
	 * Runs at MONITOR priority and ignores any join that carries a fail reason.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerJoinArena(PlayerJoinArenaEvent e){
		if(e.getFailReason() != null)
			return;
		
		joinWithParty(e.getPlayer());
	}
	
	private void joinWithParty(Player player){
		PartyDataRequestCallbackAPI.getInstance().fetchPartyData(player, (requester, data, callbackId) -> {
			// A player without a party gets no further handling.
			if(!data.DOES_EXIST)
				return;
			
			// we are leader
			if(data.getPartyLeader().PLAYER_UUID.equals(player.getUniqueId())){
				final List<Player> members = new ArrayList<>();
				
				// Members not online on this server resolve to null and are left out.
				for(DataRequestPlayerInfo info : data.getPartyMembers()){
					final Player member = Bukkit.getPlayer(info.PLAYER_UUID);
					
					if(member != null)
						members.add(member);
				}
				
				joinParty(player, members);
				
				
			// we are member, so we join the leader!
			} else{
				final Player leader = Bukkit.getPlayer(data.getPartyLeader().PLAYER_UUID);
				
				// If the leader is not online here, nothing happens.
				if(leader == null)
					return;
				
				joinParty(player, leader);
			}
		});
	}
}
