package de.ralvoria.bedwars.api.event;

import de.ralvoria.bedwars.api.ExtraItem;
import de.ralvoria.bedwars.Arena2;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Called when a player uses an extra item in an arena. The interaction that caused it is kept, so
 * that the clicked block is known when a block was clicked.
 */
public class PlayerUseExtraItemEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final ExtraItem extraItem;
	private final Arena2 arena;
	private final PlayerEvent interaction;
	private final ItemStack item;
	private boolean cancelled = false;
	
	public PlayerUseExtraItemEvent(ExtraItem extraItem, Arena2 arena, PlayerEvent interaction, ItemStack item){
		this.extraItem = extraItem;
		this.arena = arena;
		this.interaction = interaction;
		this.item = item;
	}
	
	public ExtraItem getExtraItem(){
		return this.extraItem;
	}
	
	public Arena2 getArena(){
		return this.arena;
	}
	
	public Player getPlayer(){
		return this.interaction.getPlayer();
	}
	
	public PlayerEvent getInteraction(){
		return this.interaction;
	}
	
	public ItemStack getItem(){
		return this.item;
	}
	
	public @Nullable Block getClickedBlock(){
		if(this.interaction instanceof PlayerInteractEvent)
			return ((PlayerInteractEvent) this.interaction).getClickedBlock();
		
		return null;
	}
	
	public @Nullable BlockFace getBlockFace(){
		if(this.interaction instanceof PlayerInteractEvent)
			return ((PlayerInteractEvent) this.interaction).getBlockFace();
		
		return null;
	}
	
	@Override
	public boolean isCancelled(){
		return this.cancelled;
	}
	
	@Override
	public void setCancelled(boolean cancelled){
		this.cancelled = cancelled;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
