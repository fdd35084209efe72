/*
 * Resolves entity ids from a player's interact and attack packets to hologram entities in that
 * player's world. Entities farther away than 4 blocks are ignored. For the rest it fires
 * PlayerInteractHologramEntityEvent and, unless the event is cancelled, notifies the hologram's
 * viewer. Respawns and chunk sends clear the player's state in the visibility tracker.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerInteractHologramEntityEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class HologramInteractHandler implements InteractionListener {
	
	public static final HologramInteractHandler INSTANCE = new HologramInteractHandler();
	
	private HologramInteractHandler(){}
	
	@Override
	public void onInteract(Player player, int entityId){
		// The range check below compares squared distance against 4*4 = 16 to avoid a square root;
		// a hologram 5 blocks away (25) is ignored.
		final AbstractHologramSkin holEntity = ServiceRegistry.visibilityTracker.findEntityById(player.getWorld(), entityId);
		
		// check if player is not in distance
		if(holEntity == null || holEntity.getLocation().distanceSquared(player.getLocation()) > 4 * 4)
			return;
		
		this.fireInteractEvent(new PlayerInteractHologramEntityEvent(player, holEntity.getHologramImpl(), false), () -> {
			if(holEntity.getHologramImpl().getViewer() != null)
				holEntity.getHologramImpl().getViewer().onInteract(player);
		});
	}
	
	@Override
	public void onAttack(Player player, int entityId){
		final AbstractHologramSkin holEntity = ServiceRegistry.visibilityTracker.findEntityById(player.getWorld(), entityId);
		
		// check if player is not in distance
		if(holEntity == null || holEntity.getLocation().distanceSquared(player.getLocation()) > 4 * 4)
			return;
		
		final float dmg = ServerVersion.getNms().getAttackDamage(player);
		
		// An attack with zero or negative damage fires no event at all.
		if(dmg <= 0f)
			return;
		
		this.fireInteractEvent(new PlayerInteractHologramEntityEvent(player, holEntity.getHologramImpl(), true), () -> {
			if(holEntity.getHologramImpl().getViewer() != null)
				holEntity.getHologramImpl().getViewer().onAttack(player, dmg);
		});
	}
	
	@Override
	public void onRespawn(Player player){
		ServiceRegistry.visibilityTracker.removePlayer(player);
	}
	
	@Override
	public void onChunkSend(Player player, int chunkX, int chunkZ){
		ServiceRegistry.visibilityTracker.removePlayerFromChunk(player, chunkX, chunkZ);
	}

	/**
	 * With no registered listeners, the callback runs at once on the calling thread. Otherwise the
	 * event and the callback both run on the main thread, and a cancelled event skips the
	 * callback.
	 */
	private void fireInteractEvent(PlayerInteractHologramEntityEvent e, Runnable onSuccess){
		if(PlayerInteractHologramEntityEvent.getHandlerList().getRegisteredListeners().length == 0){
			onSuccess.run();
			return;
		}
		
		Scheduler.runOnMainThread(() -> {
			Bukkit.getPluginManager().callEvent(e);
			
			if(e.isCancelled())
				return;
			
			onSuccess.run();
		});
	}
	
}
