/*
 * Describes a player's attempt to open a chest in an arena, and listeners may cancel it. It
 * records the chest block, its kind, the opening purpose and the owning team when there is one.
 * The inventory itself is not held but fetched through a supplier on demand.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.function.Supplier;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

public class PlayerOpenArenaChestEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final Arena arena;
	/**
	 * Null when the chest is not tied to a team.
	 */
	private final @Nullable Team team;
	/**
	 * Kept as a Supplier so the inventory is only produced when someone asks for it.
	 */
	private final Supplier<Inventory> inventorySupplier;
	private final Block chestBlock;
	private final ChestType chestType;
	private final OpenPurpose purpose;
	/**
	 * Starts false, and only setCancelled changes it.
	 */
	private boolean cancelled = false;
	
	public PlayerOpenArenaChestEvent(Player player, Arena arena, @Nullable Team team, Supplier<Inventory> inventorySupplier, Block chestBlock, ChestType chestType, OpenPurpose purpose){
		this.player = player;
		this.arena = arena;
		this.team = team;
		this.inventorySupplier = inventorySupplier;
		this.chestBlock = chestBlock;
		this.chestType = chestType;
		this.purpose = purpose;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public @Nullable Team getTeam(){
		return this.team;
	}
	
	public Supplier<Inventory> getInventorySupplier(){
		return this.inventorySupplier;
	}
	
	public Block getChestBlock(){
		return this.chestBlock;
	}
	
	public ChestType getChestType(){
		return this.chestType;
	}
	
	public OpenPurpose getPurpose(){
		return this.purpose;
	}
	
	/**
	 * Calls the supplier on every use, so repeated calls may return different Inventory objects if
	 * the supplier builds a new one each time.
	 */
	public Inventory getInventory(){
		return this.inventorySupplier.get();
	}
	
	public enum ChestType {
		VANILLA,
		TEAM_CHEST,
		PRIVATE_CHEST;
	}
	
	public enum OpenPurpose {
		/**
		 * REGULAR is the only purpose declared so far.
		 */
		REGULAR;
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
