/*
 * Player selection that keeps no state itself and passes every read and write to the given
 * SelectionAdapter, keyed by the player. getMin and getMax return the first and second stored
 * points as they are, without sorting the coordinates.
 */
package de.ralvoria.bedwars;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class StoredCuboidSelection extends AbstractSelection {

	private final SelectionAdapter storage;

	public StoredCuboidSelection(Player player, SelectionAdapter storage) {
		super(player);

		this.storage = storage;
	}

	@Override
	public void setPos1(Location loc) {
		storage.setFirstPoint(player, loc);
	}

	@Override
	public void setPos2(Location loc) {
		storage.setSecondPoint(player, loc);
	}

	@Override
	public Location getMin() {
		return storage.getFirstPoint(player);
	}

	@Override
	public Location getMax() {
		return storage.getSecondPoint(player);
	}
}
