package de.ralvoria.bedwars;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * Every method defaults to a no-op and getViewers to null, so callers must handle a null viewer
 * list.
 */
public interface HologramWorld {

	// viewer information
	default List<Player> getViewers() {
		return null;
	}

	default void runSync(Runnable runnable) {
		// do nothing
	}

	// events
	default void onRemove() {
		// do nothing
	}

	default void onInteract(Player player) {
		// do nothing
	}

	default void onAttack(Player player, float damage) {
		// do nothing
	}
}
