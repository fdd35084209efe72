/*
 * Switches the FeatherBoard scoreboard off and back on for a player on request.
 */
package de.ralvoria.bedwars;

import be.maximvdw.featherboard.api.FeatherBoardAPI;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class FeatherBoardHook extends ScoreboardHookBase {

	@Override
	public HookType getType() {
		return HookType.FeatherBoard;
	}

	@Override
	public void enable(Plugin pl) {
		// no implementation
	}

	@Override
	public void onDisable() {
		// no implementation
	}

	@Override
	public void hideScoreboard(Player p) {
		// Only a board that is currently shown is hidden, so hiding twice leaves the base-class
		// hook state untouched.
		if (!FeatherBoardAPI.isToggled(p))
			return;

		disableScoreboardHook(p);
		FeatherBoardAPI.toggle(p, false);
	}

	@Override
	public void showScoreboard(Player p) {
		final boolean wasEnabled = isScoreboardHookEnabled(p);

		if (FeatherBoardAPI.isToggled(p))
			return;

		// The board is switched back on only when the base class reports the hook enabled for this
		// player; an already shown board is left alone.
		if (wasEnabled)
			FeatherBoardAPI.toggle(p, true);
	}
}
