package de.ralvoria.bedwars;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.entity.Player;

/**
 * Per-player link between the packet injector and the interaction listener.
 */
public class PlayerNetworkHandler {
	
	@Getter
	private final Player player;
	private final NetworkInjector injector;
	private final InteractionListener listener;
	@Getter @Setter
	private boolean respawning = false;
	/**
	 * Both timestamps start at 0, so the first interaction and the first attack always go through.
	 */
	private long lastInteractTime;
	private long lastAttackTime;
	
	public PlayerNetworkHandler(Player player, InteractionListener listener){
		this.player = player;
		this.injector = new ChannelInjector(this);
		this.listener = listener;
	}
	
	public boolean inject(){
		// check if player is online
		if(!this.player.isOnline())
			return false;
		
		// Returns false when the injector was already in place.
		return this.injector.inject();
	}
	
	public boolean eject(){
		// check if player is online
		if(!this.player.isOnline())
			return false;
		
		// eject the packet injector
		this.injector.eject();
		return true;
	}
	
	public void interact(int entityId){
		final long now = System.currentTimeMillis();
		
		// check cooldown
		if(now - this.lastInteractTime < 50) // 1/20 of a second
			return;
		
		// set cooldown
		this.lastInteractTime = now;
		
		// fire event
		this.listener.onInteract(this.player, entityId);
	}
	
	public void attack(int entityId){
		final long now = System.currentTimeMillis();
		
		// check cooldown
		if(now - this.lastAttackTime < 100) // 1/10 of a second
			return;
		
		// set cooldown
		this.lastAttackTime = now;
		
		// fire event
		this.listener.onAttack(this.player, entityId);
	}
	
	public void respawned(){
		this.listener.onRespawn(this.player);
	}
	
	/**
	 * Not rate-limited, unlike interact and attack.
	 */
	public void chunkSent(int chunkX, int chunkZ){
		this.listener.onChunkSend(this.player, chunkX, chunkZ);
	}

}
