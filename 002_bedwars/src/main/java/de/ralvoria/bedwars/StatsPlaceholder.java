/*
 * Global placeholder keyed "gamestats-<id>" that shows a player's value for one stat set, read
 * from cached stats. On a cache miss it starts a load and returns the configured loading message,
 * or null when that message is empty.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStatSet;

import java.util.Optional;

import org.bukkit.entity.Player;

public class StatsPlaceholder extends Placeholder {

	final PlayerStatSet stats;

	public StatsPlaceholder(final PlayerStatSet stats){
		this(stats, stats.getId());
	}

	public StatsPlaceholder(final PlayerStatSet stats, final String key) {
		super("gamestats-" + key);

		this.stats = stats;
	}

	@Override
	public boolean isGlobal() {
		return true;
	}

	@Override
	public String getValue(final Player player) {
		final Optional<PlayerStats2> cache = PlayerStats2.getCached(player);

		if (!cache.isPresent()) {
			// The load callback does nothing; the value shows up on a later lookup once the cache
			// is filled.
			PlayerStats2.load(player, (success) -> {});

			final String msg = MessageBuilder.ofConfig(Message.PlaceholderAPI_Stats_Loading).done(player);

			return msg.isEmpty() ? null : msg;
		}

		return this.stats.getDisplayedValue(cache.get());
	}
}
