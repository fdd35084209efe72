/*
 * A cancellable event for a player using a special item in an arena, by left or right click, with
 * or without a clicked block. Besides that fixed context it carries decisions listeners may
 * change: whether the item is taken, whether the natural interaction stays cancelled (true by
 * default), and callbacks that receive a SpecialItemUseSession. The inventory slot of the used
 * stack is resolved once in the constructor by findSlot, so later inventory changes don't move it.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItem;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemUseSession;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class PlayerUseSpecialItemEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final SpecialItem specialItem;
	private final Arena arena;
	private final ItemStack item;
	private final boolean rightClick;
	/**
	 * Either may be null; check before use.
	 */
	private final @Nullable Block clickedBlock;
	private final @Nullable BlockFace clickedBlockFace;
	private boolean takingItem;
	private final int inventorySlot;
	/**
	 * Starts true; a listener must call setNaturalInteractionCancelled(false) to change that.
	 */
	private boolean naturalInteractionCancelled = true;
	/**
	 * getSessionListeners returns this list itself, so callers can add to it directly.
	 * setSessionListeners swaps in the caller's list object, and addSessionListener then appends
	 * to that new list.
	 */
	private List<Consumer<SpecialItemUseSession>> sessionListeners = new ArrayList<>();
	private boolean cancelled = false;
	
	public PlayerUseSpecialItemEvent(Player player, SpecialItem specialItem, Arena arena, ItemStack item, boolean rightClick,
			@Nullable Block clickedBlock, @Nullable BlockFace clickedBlockFace, boolean takingItem){
		this.player = player;
		this.specialItem = specialItem;
		this.arena = arena;
		this.item = item;
		this.rightClick = rightClick;
		this.clickedBlock = clickedBlock;
		this.clickedBlockFace = clickedBlockFace;
		this.takingItem = takingItem;
		// Calls player.getInventory() here, so player must be non-null when the event is built.
		this.inventorySlot = findSlot(player.getInventory(), item);
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public SpecialItem getSpecialItem(){
		return this.specialItem;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public ItemStack getItem(){
		return this.item;
	}
	
	public boolean isRightClick(){
		return this.rightClick;
	}
	
	public @Nullable Block getClickedBlock(){
		return this.clickedBlock;
	}
	
	public @Nullable BlockFace getClickedBlockFace(){
		return this.clickedBlockFace;
	}
	
	public boolean isTakingItem(){
		return this.takingItem;
	}
	
	public void setTakingItem(boolean takingItem){
		this.takingItem = takingItem;
	}
	
	public int getInventorySlot(){
		return this.inventorySlot;
	}
	
	public boolean isNaturalInteractionCancelled(){
		return this.naturalInteractionCancelled;
	}
	
	public void setNaturalInteractionCancelled(boolean naturalInteractionCancelled){
		this.naturalInteractionCancelled = naturalInteractionCancelled;
	}
	
	public List<Consumer<SpecialItemUseSession>> getSessionListeners(){
		return this.sessionListeners;
	}
	
	public void setSessionListeners(List<Consumer<SpecialItemUseSession>> sessionListeners){
		this.sessionListeners = sessionListeners;
	}
	
	public void addSessionListener(Consumer<SpecialItemUseSession> listener){
		this.sessionListeners.add(listener);
	}
	
	// the used stack normally is the held one; otherwise it is looked up by equality
	private static int findSlot(PlayerInventory inv, ItemStack item){
		// The held slot is checked first, so it wins when the same stack sits in more than one
		// slot. For example, if held slot 3 and slot 0 both equal item, the result is 3.
		final int held = inv.getHeldItemSlot();
		
		if(Objects.equals(inv.getItem(held), item))
			return held;
		
		final ItemStack[] contents = inv.getContents();
		
		// Otherwise the lowest matching index wins. Objects.equals counts two nulls as equal, so a
		// null item matches the first empty slot.
		for(int i=0; i<contents.length; i++){
			if(Objects.equals(contents[i], item))
				return i;
		}
		
		// With no match anywhere it still returns the held slot, so the result is never -1.
		return held;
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
