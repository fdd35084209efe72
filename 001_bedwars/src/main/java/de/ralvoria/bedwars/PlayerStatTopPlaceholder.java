/*
 * Resolves "gamestats-<key>" to a stat's displayed value, taken from the game stats inside the
 * player's cached stats. Without a cache entry it starts an asynchronous load and returns the
 * configured loading text, or null when that text is empty.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.api.player.PlayerStats;

import java.util.Optional;

import org.bukkit.entity.Player;

public class PlayerStatTopPlaceholder extends PlaceholderDefinition {

	final PlayerStatSet statSet;

	public PlayerStatTopPlaceholder(PlayerStatSet statSet) {
		this(statSet, statSet.getId());
	}

	public PlayerStatTopPlaceholder(PlayerStatSet statSet, String key) {
		super("gamestats-" + key);
		this.statSet = statSet;
	}

	@Override
	public boolean isGlobal() {
		return true;
	}

	@Override
	public String getValue(Player p) {
		final Optional<? extends PlayerStats> optStats = PlayerStats2.getCached(p);

		if (optStats.isPresent())
			return statSet.getDisplayedValue(((PlayerStats2) optStats.get()).getGameStats());
		else {
			PlayerStats2.loadAsync(p, stats -> {});

			// loading stats - then show loading text (config)
			final String loadingText = MessageBuilder.ofConfig(Message.PlaceholderAPI_Stats_Loading).done(p);

			return loadingText.isEmpty() ? null : loadingText;
		}
	}
}
