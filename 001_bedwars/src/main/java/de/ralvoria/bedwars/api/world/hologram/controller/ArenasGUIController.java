package de.ralvoria.bedwars.api.world.hologram.controller;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.world.hologram.HologramController;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

/**
 * Opens the arenas GUI for players who interact with the hologram.
 */
public interface ArenasGUIController extends HologramController {
	
	/**
	 * The id of the layout of the GUI.
	 */
	String getLayoutId();
	
	/**
	 * Takes the id of a layout, not the layout itself.
	 */
	void setLayoutId(String layoutId);
	
	/**
	 * The title of the GUI.
	 */
	String getName();
	
	/**
	 * Sets the title shown on the GUI.
	 */
	void setName(String name);
	
	/**
	 * Limits the arenas that are shown; null shows all.
	 */
	void setArenasCondition(@Nullable ArenaConditionGroup condition);
}
