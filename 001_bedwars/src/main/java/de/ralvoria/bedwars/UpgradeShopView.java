/*
 * Abstract carrier for everything a layout handler needs when the upgrade shop opens: the layout,
 * the viewer, arena, team and player properties, the levels to show, the team's upgrade state, a
 * default title and an optional data object. Lombok generates the all-fields constructor and the
 * getters.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeState;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayout;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutHandler;
import de.ralvoria.bedwars.api.player.PlayerProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.entity.Player;

@AllArgsConstructor
@Getter
public abstract class UpgradeShopView implements UpgradeShopLayoutHandler.OpenEvent {

	private final UpgradeShopLayout layout;

	private final Player player;
	private final Arena arena;
	private final Team team;
	private final PlayerProperties playerProperties;

	private final List<UpgradeLevel> upgradeLevels;
	private final UpgradeState upgradeState;

	private final String defaultGUITitle;
	private final Object data;

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getData(T defaultValue) {
		// Unchecked cast: a wrong T only fails with a ClassCastException where the caller uses the
		// value, and null data yields the default.
		return data != null ? (T) data : defaultValue;
	}
}
