package de.ralvoria.bedwars;

import de.ralvoria.bedwars.ArenaEvent.ArenaChangeType;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaCondition;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.configuration.ConfigurationSection;

public interface GUIElement extends Cloneable {
	
	String getId();
	
	default boolean isUpdatable(){
		return false;
	}
	
	void setCondition(@Nullable ArenaCondition condition);
	
	boolean isInside(int xPos, int yPos, int slot); // if you're inside the borders of this gui (if it's a single slot, then check for direct match)
	
	void load(ConfigurationSection cfg);
	
	void fill(ArenasGui gui);
	
	boolean fillAt(ArenasGui gui, int xIcon, int yIcon);
	
	/**
	 * Only called for elements that reported isUpdatable() when filled; others keep the no-op.
	 */
	default void updateArena(RemoteArena arena, ArenaChangeType changeType){}
	
	/**
	 * Each opened GUI works on its own copy, so condition and state set on one viewer's elements
	 * never reach the registered layout.
	 */
	GUIElement copy();
	
}
