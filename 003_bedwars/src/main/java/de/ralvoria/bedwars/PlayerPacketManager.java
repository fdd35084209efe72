/*
 * Holds one player's packet listeners and the handler that hooks that player's connection, picking
 * the Netty interceptor on version 8 or later and the legacy one otherwise. The handler calls back
 * into the on and filter methods, which walk the listeners from last added to first; boolean
 * filters stop at the first true, while the value filters let every listener run and keep the last
 * result, which is the earliest-added listener's. inject, isInjected and uninject all return false
 * once the player is offline.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.LoadTask;
import de.ralvoria.bedwars.versions.Version;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class PlayerPacketManager {

	/**
	 * The name under which the handler is placed in the channel pipeline; it is also used to tell
	 * whether an injection already exists.
	 */
	public static final String CHANNEL_NAME = "MBedwars_NI";
	private final Player player;
	private final PlayerPacketHandler handler;
	private List<PlayerPacketListener> listeners = new ArrayList<>();
	/**
	 * Shared by onInteractAt and onAttack, so any click within 200 ms of the last accepted one is
	 * dropped; e.g. an attack at t=1000 followed by an interact at t=1150 ignores the interact.
	 */
	private long lastEventTime = 0;
	
	public PlayerPacketManager(Player player){
		this.player = player;
		
		if(Version.getCurrent().getVersionNumber() >= 8)
			this.handler = new NettyPacketInterceptor(this);
		else
			this.handler = new LegacyPacketInterceptor(this);
	}
	
	public boolean addListener(PlayerPacketListener listener){
		if(listener == null)
			return false;
		
		return listeners.add(listener);
	}
	
	public boolean removeListener(PlayerPacketListener listener){
		if(listener == null)
			return false;
		
		return listeners.remove(listener);
	}
	
	public boolean isInjected(){
		if(!player.isOnline())
			return false;
		
		return handler.isInjected();
	}
	
	public boolean inject(){
		if(!player.isOnline())
			return false;
		
		return handler.inject();
	}
	
	public boolean uninject(){
		if(!player.isOnline())
			return false;
		
		// Uninjection runs inside a LoadTask, and the method returns true right after starting
		// that task, not after the handler has been removed.
		new LoadTask(LoadTask.Type.Netty_Uninject, player.getName()){
			
			@Override
			public void run() {
				handler.uninject();
			}
		}.start();
		
		return true;
	}
	
	public void onInteractAt(int entityId){
		final long curTime = System.currentTimeMillis();
		
		if((curTime - lastEventTime) < 200)
			return;
		
		lastEventTime = curTime;
		
		// send to listeners
		for(int i=listeners.size()-1; i>=0; i--)
			listeners.get(i).onInteractAt(player, entityId);
	}
	
	public void onAttack(int entityId){
		final long curTime = System.currentTimeMillis();
		
		if((curTime - lastEventTime) < 200)
			return;
		
		lastEventTime = curTime;
		
		// send to listeners
		for(int i=listeners.size()-1; i>=0; i--)
			listeners.get(i).onAttack(player, entityId);
	}
	
	public boolean filterMove(float health, int food, float saturation){
		for(int i=listeners.size()-1; i>=0; i--){
			final boolean ret = listeners.get(i).filterMove(player, health, food, saturation);
			
			if(ret)
				return true;
		}
		
		return false;
	}
	
	public boolean filterHealth(float health){
		for(int i=listeners.size()-1; i>=0; i--){
			final boolean ret = listeners.get(i).filterHealth(player, health);
			
			if(ret)
				return true;
		}
		
		return false;
	}
	
	public Long filterTimestamp(long totalWorldTime, long timeOfDay){
		// Each listener receives the original timeOfDay, not the previous listener's result, and
		// may return null to cancel; with no listeners the input comes back unchanged.
		Long newTime = timeOfDay;
		
		for(int i=listeners.size()-1; i>=0; i--)
			newTime = listeners.get(i).filterTimestamp(player, totalWorldTime, timeOfDay);
		
		return newTime;
	}
	
	public boolean isBlocked(){
		for(int i=listeners.size()-1; i>=0; i--){
			final boolean ret = listeners.get(i).isBlocked(player);
			
			if(ret)
				return true;
		}
		
		return false;
	}
	
	public void flushPending(){
		for(int i=listeners.size()-1; i>=0; i--)
			listeners.get(i).flushPending(player);
	}
	
	public @Nullable Float filterValue(int reason, float value){
		Float newValue = value;
		
		for(int i=listeners.size()-1; i>=0; i--)
			newValue = listeners.get(i).filterValue(player, reason, value);
		
		return newValue;
	}
	
	public Player getPlayer(){
		return player;
	}
	
	public PlayerPacketHandler getHandler(){
		return handler;
	}
}
