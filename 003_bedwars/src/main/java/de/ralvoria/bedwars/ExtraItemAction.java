/*
 * Base class for extra items that stay active for a while. activate stores the use event, runs
 * onUse, and registers the action with the arena unless onUse already finished. A non-null event
 * means the action is active; done() unregisters it, clears the event, then calls cleanup.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.PlayerUseExtraItemEvent;
import de.ralvoria.bedwars.util.EntityUtil;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public abstract class ExtraItemAction {

	private PlayerUseExtraItemEvent useEvent;
	
	protected abstract void onUse(PlayerUseExtraItemEvent event);
	public abstract void cleanup();
	
	public Player getPlayer(){
		return this.useEvent.getPlayer();
	}
	
	public void activate(PlayerUseExtraItemEvent event){
		this.useEvent = event;
		
		onUse(event);
		
		if(isActive())
			((Arena2) event.getArena()).extraItemActions.add(this);
	}
	
	public boolean isActive(){
		return this.useEvent != null;
	}
	
	public void stop(){
		done();
	}
	
	protected void done(){
		if(!isActive())
			return;
		
		((Arena2) this.useEvent.getArena()).extraItemActions.remove(this);
		// Cleared before cleanup runs, so a cleanup that reaches done() again returns at once.
		this.useEvent = null;
		cleanup();
	}
	
	protected void consumeItem(){
		if(this.useEvent.getPlayer().getGameMode() == GameMode.CREATIVE)
			return;
		
		EntityUtil.removeFromSlot(this.useEvent.getPlayer(), this.useEvent.getExtraItem().getItemStack(1), this.useEvent.getPlayer().getInventory().getHeldItemSlot());
	}
}
