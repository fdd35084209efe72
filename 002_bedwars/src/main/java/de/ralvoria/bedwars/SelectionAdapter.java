/*
 * Contract for reading and setting a player's two selection corners, with a version number that
 * identifies the implementation.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface SelectionAdapter {

	int getAPIVersion();

	void setFirstPoint(Player p, @Nullable Location loc);
	void setSecondPoint(Player p, @Nullable Location loc);

	@Nullable
	Location getFirstPoint(Player p);

	@Nullable
	Location getSecondPoint(Player p);
}
