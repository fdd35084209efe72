package de.ralvoria.bedwars.tools.gui.type;

import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.WriteListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;

/**
 * An anvil window in which the player types a text: the default message stands in the input
 * field, and taking the renamed result hands the text to the write listeners.
 */
public class AnvilGUI extends GUI {

	private String defaultMessage;
	private final List<WriteListener> listeners = new ArrayList<>();
	/**
	 * Being a set, it lists a player who opens twice only once, in the order they first opened.
	 */
	private final Set<Player> viewers = new LinkedHashSet<>();

	/**
	 * @param defaultMessage the text that stands in the input field at first
	 */
	public AnvilGUI(String defaultMessage) {
		super("");

		// A null message becomes empty, so getDefaultMessage never returns null.
		this.defaultMessage = defaultMessage != null ? defaultMessage : "";
	}

	public String getDefaultMessage() {
		return this.defaultMessage;
	}

	public void addListener(WriteListener listener) {
		this.listeners.add(listener);
	}

	public List<WriteListener> getListeners() {
		return new ArrayList<>(this.listeners); // a copy: listeners may add listeners
	}

	@Override
	public void open(Player player) {
		BedwarsAPILayer.INSTANCE.open(this, player);
		this.viewers.add(player);
	}

	@Override
	public List<Player> getPlayers() {
		// Players who went offline are dropped here, even if onClose never ran for them.
		this.viewers.removeIf(p -> !p.isOnline());

		return new ArrayList<>(this.viewers);
	}

	@Override
	public void onClose(Player player) {
		// Later getPlayers calls no longer list this player.
		this.viewers.remove(player);
	}
}
