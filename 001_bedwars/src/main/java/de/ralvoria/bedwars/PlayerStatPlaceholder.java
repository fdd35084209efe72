/*
 * Resolves "stats-<key>" to a stat's displayed value from the player's stats. Cached stats are
 * used directly; otherwise a load is started, and what is returned depends on the calling thread.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.api.player.PlayerStats;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlayerStatPlaceholder extends PlaceholderDefinition {

	final PlayerStatSet statSet;

	public PlayerStatPlaceholder(PlayerStatSet statSet) {
		this(statSet, statSet.getId());
	}

	public PlayerStatPlaceholder(PlayerStatSet statSet, String key) {
		super("stats-" + key);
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
			return statSet.getDisplayedValue(optStats.get());
		else if (Bukkit.isPrimaryThread()) {
			PlayerStats2.loadAsync(p, stats -> {});

			// loading stats - then show loading text (config)
			return getLoadingText(p);
		} else {
			// Off the main thread the call blocks up to 50 milliseconds for the load callback;
			// stats that arrive in time are shown, otherwise the loading text.
			final CountDownLatch latch = new CountDownLatch(1);
			final AtomicReference<PlayerStats> loadedStats = new AtomicReference<>();

			PlayerStats2.loadAsync(p, (loadedPlayerStats) -> {
				loadedStats.set(loadedPlayerStats);
				latch.countDown();
			});

			try {
				// The result of await is ignored, because a still-null reference is what marks a
				// timeout; an interrupt is handled the same way.
				latch.await(50, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ignored) {}

			if (loadedStats.get() != null)
				return statSet.getDisplayedValue(loadedStats.get());

			// loading stats - then show loading text (config)
			return getLoadingText(p);
		}
	}

	private static String getLoadingText(@Nullable Player recipient) {
		final String loadingText = MessageBuilder.ofConfig(Message.PlaceholderAPI_Stats_Loading).done(recipient);

		// Empty configured text becomes null.
		return loadingText.isEmpty() ? null : loadingText;
	}
}
