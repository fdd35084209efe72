/*
 * Sums the player counts of all remote arenas that satisfy an arena condition, under
 * "players-in-mode-<mode>". The condition arrives either already built or as text, which is parsed
 * on first use and then kept for later calls.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaCondition;
import de.ralvoria.bedwars.api.exception.ArenaConditionParseException;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.entity.Player;

public class PlayerPickerPlaceholder extends PlaceholderDefinition {

	ArenaCondition condition;
	/**
	 * Set only by the text constructor and read only while condition is still null.
	 */
	String conditionString;

	public PlayerPickerPlaceholder(String mode, ArenaCondition condition) {
		super("players-in-mode-" + mode);
		this.condition = condition;
	}

	public PlayerPickerPlaceholder(String mode, String condition) {
		super("players-in-mode-" + mode);
		this.conditionString = condition;
	}

	@Override
	public boolean isGlobal() {
		return false;
	}

	@Override
	public String getValue(Player p) {
		// A failed parse leaves condition null, so each later call parses the text and logs the
		// error again.
		if (condition == null) {
			try {
				condition = new ArenaConditionParser().parse(conditionString);
			} catch (ArenaConditionParseException e) {
				Logger.error("Error parsing arena condition \"" + conditionString + "\" (Config: player-picker-placeholder): " + e.getMessage(), "Main");
				return "Failed to parse arena picker. See logs";
			}
		}

		int sumPlayers = 0;

		for (RemoteArena a: RemoteAPI.get().getArenas()) {
			if (condition.check(a))
				sumPlayers += a.getPlayersCount();
		}

		return NumberFormatter.formatNumber(sumPlayers);
	}
}
