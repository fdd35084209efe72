/*
 * Reports what the player is doing: "PLAY" when the arena manager finds them in an arena, else
 * "SPECTATE" while spectating, else "NONE"; the arena check runs first, so it wins over
 * spectating.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;

public class ActivityPlaceholder extends PlaceholderDefinition {

	public ActivityPlaceholder() {
		super("activity");
	}

	@Override
	public boolean isGlobal() {
		return true;
	}

	@Override
	public String getValue(Player p) {
		if (ServiceRegistry.arenaManager.getArenaOfPlayer(p) != null)
			return "PLAY";

		if (SpectatorManager.isSpectating(p))
			return "SPECTATE";

		return "NONE";
	}
}
