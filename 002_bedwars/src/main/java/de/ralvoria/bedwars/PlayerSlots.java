package de.ralvoria.bedwars;

import java.util.UUID;

public class PlayerSlots {
	
	public final Entry[] entries = new Entry[10];
	
	/**
	 * Slots are 1-based, 1 to 10; 0 or anything above 10 throws ArrayIndexOutOfBoundsException.
	 */
	public void setEntry(int slot, Entry entry){
		this.entries[slot-1] = entry;
	}
	
	public Entry getEntry(int slot){
		return this.entries[slot-1];
	}
	
	public static class Entry {
		
		public final UUID uuid;
		public final String playerName;
		
		public Entry(UUID uuid, String playerName){
			this.uuid = uuid;
			this.playerName = playerName;
		}
		
	}
	
}
