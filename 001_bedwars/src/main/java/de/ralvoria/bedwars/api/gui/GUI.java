package de.ralvoria.bedwars.api.gui;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * A chest window of 9 columns and 1 to 6 rows whose items react to clicks. Positions are given as
 * column x (0-8) and row y, or as a slot (y * 9 + x).
 */
public class GUI {
	
	/**
	 * The GUI each player has open at the moment.
	 */
	public static final Map<Player, GUI> openInventories = new HashMap<>();
	
	private final String title;
	private int height;
	private GUIItem[] items;
	private boolean cancellable = true;
	private @Nullable Inventory inventory;
	
	public GUI(String title, int height){
		if(height < 1 || height > 6)
			throw new IllegalArgumentException("height must be between 1 and 6");
		
		this.title = title;
		this.height = height;
		this.items = new GUIItem[height * 9];
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public int getHeight(){
		return this.height;
	}
	
	/**
	 * Items of rows that are cut off are dropped. Players who have the GUI open get it anew with
	 * {@link #update()}.
	 */
	public void setHeight(int height){
		if(height < 1 || height > 6)
			throw new IllegalArgumentException("height must be between 1 and 6");
		
		final GUIItem[] newItems = new GUIItem[height * 9];
		
		System.arraycopy(this.items, 0, newItems, 0, Math.min(this.items.length, newItems.length));
		
		this.height = height;
		this.items = newItems;
		this.inventory = null;
	}
	
	/**
	 * Whether players are kept from taking items out of it.
	 */
	public boolean isCancellable(){
		return this.cancellable;
	}
	
	public void setCancellable(boolean cancellable){
		this.cancellable = cancellable;
	}
	
	public @Nullable GUIItem getItemAt(int slot){
		return slot >= 0 && slot < this.items.length ? this.items[slot] : null;
	}
	
	public @Nullable GUIItem getItemAt(int x, int y){
		return getItemAt(y * 9 + x);
	}
	
	public void setItemAt(@Nullable GUIItem item, int x, int y){
		this.items[y * 9 + x] = item;
	}
	
	/**
	 * Puts the item into the first free slot, row by row, within the bounds of the flags.
	 *
	 * @return false when there was no free slot
	 */
	public boolean addItem(GUIItem item, AddItemFlag... flags){
		for(int y=0; y<this.height; y++){
			for(int x=0; x<9; x++){
				if(this.items[y * 9 + x] != null || !AddItemFlag.allow(flags, x, y))
					continue;
				
				this.items[y * 9 + x] = item;
				return true;
			}
		}
		
		return false;
	}
	
	public void clear(){
		for(int i=0; i<this.items.length; i++)
			this.items[i] = null;
	}
	
	/**
	 * Moves the items of a row to its middle, keeping their order.
	 */
	public void centerAtY(int y, CenterFormatType type){
		centerAtY(y, type, 0, 9);
	}
	
	/**
	 * Moves the items between the columns fromX (included) and toX (excluded) of a row to the middle
	 * of that range, keeping their order.
	 */
	public void centerAtY(int y, CenterFormatType type, int fromX, int toX){
		final List<GUIItem> row = new ArrayList<>();
		
		for(int x=fromX; x<toX; x++){
			final GUIItem item = this.items[y * 9 + x];
			
			if(item != null)
				row.add(item);
			
			this.items[y * 9 + x] = null;
		}
		
		final int[] positions = type.arrange(row.size(), toX - fromX);
		
		for(int i=0; i<row.size(); i++)
			this.items[y * 9 + fromX + positions[i]] = row.get(i);
	}
	
	public void centerAtYAll(CenterFormatType type){
		for(int y=0; y<this.height; y++)
			centerAtY(y, type);
	}
	
	public void centerYAll(CenterFormatType type, int fromX, int toX){
		for(int y=0; y<this.height; y++)
			centerAtY(y, type, fromX, toX);
	}
	
	/**
	 * Moves the items between the rows fromY and toY (the latter excluded) of a column to the middle
	 * of that range, keeping their order.
	 */
	public void centerAtX(int x, CenterFormatType type, int fromY, int toY){
		toY = Math.min(toY, this.height);
		
		final List<GUIItem> column = new ArrayList<>();
		
		for(int y=fromY; y<toY; y++){
			final GUIItem item = this.items[y * 9 + x];
			
			if(item != null)
				column.add(item);
			
			this.items[y * 9 + x] = null;
		}
		
		final int[] positions = type.arrange(column.size(), toY - fromY);
		
		for(int i=0; i<column.size(); i++)
			this.items[(fromY + positions[i]) * 9 + x] = column.get(i);
	}
	
	/**
	 * Opens the GUI for the player.
	 */
	public void open(Player player){
		player.openInventory(getInventory());
		openInventories.put(player, this);
	}
	
	/**
	 * Shows the current items to everyone who has the GUI open.
	 */
	public void update(){
		final Inventory previous = this.inventory;
		
		if(previous != null && previous.getSize() != this.items.length){
			this.inventory = null;
			
			for(Map.Entry<Player, GUI> e:new ArrayList<>(openInventories.entrySet())){
				if(e.getValue() == this)
					open(e.getKey());
			}
			
			return;
		}
		
		if(previous != null)
			fill(previous);
	}
	
	/**
	 * Called when the player clicks a slot of this GUI.
	 */
	public void onClick(Player player, int slot, boolean rightClick, boolean shiftClick){
		final GUIItem item = getItemAt(slot);
		
		if(item != null)
			item.onClick(player, rightClick, shiftClick);
	}
	
	public void onClose(Player player){
		openInventories.remove(player, this);
	}
	
	private Inventory getInventory(){
		if(this.inventory == null)
			this.inventory = Bukkit.createInventory(null, this.items.length, this.title);
		
		fill(this.inventory);
		
		return this.inventory;
	}
	
	private void fill(Inventory inv){
		for(int i=0; i<this.items.length; i++)
			inv.setItem(i, this.items[i] != null ? this.items[i].getItemStack() : null);
	}
	
	
	public enum CenterFormatType {
		/** The items are put next to each other */
		Normal,
		/** A free slot is left between the items where there is room for it */
		Beautiful;
		
		/**
		 * The positions of the given amount of items within a range of the given length.
		 */
		int[] arrange(int amount, int length){
			final int[] positions = new int[amount];
			
			if(amount == 0)
				return positions;
			
			final int step = (this == Beautiful && amount * 2 - 1 <= length) ? 2 : 1;
			final int used = (amount - 1) * step + 1;
			final int start = Math.max(0, (length - used) / 2);
			
			for(int i=0; i<amount; i++)
				positions[i] = Math.min(length - 1, start + i * step);
			
			return positions;
		}
	}
	
	/**
	 * Limits where {@link GUI#addItem(GUIItem, AddItemFlag...)} may put an item.
	 */
	public static class AddItemFlag {
		
		private final int fromX, toX, fromY, toY;
		
		private AddItemFlag(int fromX, int toX, int fromY, int toY){
			this.fromX = fromX;
			this.toX = toX;
			this.fromY = fromY;
			this.toY = toY;
		}
		
		/**
		 * Only the columns fromX to toX and the rows fromY to toY, each range with its start and end.
		 */
		public static AddItemFlag createWithin(int fromX, int toX, int fromY, int toY){
			return new AddItemFlag(fromX, toX, fromY, toY);
		}
		
		/**
		 * Only the rows from fromY (included) to toY (excluded).
		 */
		public static AddItemFlag createWithinY(int fromY, int toY){
			return new AddItemFlag(0, 8, fromY, toY - 1);
		}
		
		static boolean allow(AddItemFlag[] flags, int x, int y){
			for(AddItemFlag flag:flags){
				if(x < flag.fromX || x > flag.toX || y < flag.fromY || y > flag.toY)
					return false;
			}
			
			return true;
		}
	}
}
