package de.ralvoria.bedwars.tools.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * A window that the plug-in shows to a player: a chest, an anvil or a villager trade. While it is
 * open, the plug-in's inventory listeners route the player's clicks to it, and closing it calls
 * {@link #onClose(Player)} and then the close listeners.
 */
public abstract class GUI {

	private String title;
	private boolean itemsMoveable = false;
	private boolean ignoreCancelEvent = false;
	private final List<Consumer<Player>> closeListeners = new ArrayList<>();

	protected GUI(String title) {
		// A null title becomes the empty one.
		this.title = title != null ? title : "";
	}

	/**
	 * Shows the GUI to the player.
	 */
	public abstract void open(Player player);

	/**
	 * The players who have the GUI open.
	 */
	public abstract List<Player> getPlayers();

	/**
	 * Closes the GUI for every player who has it open; their closing is handled like any other
	 * (see {@link #onClose(Player)}).
	 */
	public void closeAll() {
		for (Player player : getPlayers())
			player.closeInventory();
	}

	public String getTitle() {
		return this.title;
	}

	/**
	 * Changes the title for the next time the GUI is opened.
	 */
	public void setTitle(String title) {
		// Players who have the GUI open keep seeing the old title.
		this.title = title != null ? title : "";
	}

	/**
	 * Whether players may take and move the items of the GUI. Otherwise every click in it is
	 * cancelled and only reported to the items' listeners.
	 */
	public boolean areItemsMoveable() {
		return this.itemsMoveable;
	}

	public void setItemsMoveable(boolean itemsMoveable) {
		this.itemsMoveable = itemsMoveable;
	}

	/**
	 * Whether closing the window is ignored: the GUI then stays registered as open, and neither
	 * {@link #onClose(Player)} nor the close listeners are called.
	 */
	public boolean ignoresCancelEvent() {
		return this.ignoreCancelEvent;
	}

	public void setIgnoresCancelEvent(boolean ignore) {
		this.ignoreCancelEvent = ignore;
	}

	/**
	 * Called when the player has closed the GUI, before the close listeners. Subclasses that keep
	 * track of open windows forget the player's here.
	 */
	public void onClose(Player player) { }

	/**
	 * Adds something to do when a player closes the GUI.
	 */
	public void addCloseListener(Consumer<Player> listener) {
		this.closeListeners.add(listener);
	}

	public List<Consumer<Player>> getCloseListeners() {
		return new ArrayList<>(this.closeListeners); // a copy: listeners may add listeners
	}
}
