package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerDataPurgeEvent;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * Clears player stats, achievements and properties, either for one UUID or for every player. Both
 * entry points throw if all three flags are false, fire a PlayerDataPurgeEvent, and report false
 * when a listener cancels it. Otherwise they empty the matching cached data in memory and, unless
 * memoryOnly is set, ask the storage management to delete the stored data. The callback given to
 * storage is wrapped by MainThread.wrapSync.
 */
public class PlayerDataPurger {

	/**
	 * @param memoryOnly if true, only the cached data is cleared and the storage is left untouched
	 */
	public static void purge(@Nullable final CommandSender sender, final UUID uuid,
			final boolean stats, final boolean achievements, final boolean properties, final boolean memoryOnly,
			@Nullable final Consumer<Boolean> callback) {

		Validate.notNull(uuid, "uuid");
		if (!stats && !achievements && !properties)
			throw new IllegalArgumentException("Passed false with each component");

		// ensure non-null
		final Consumer<Boolean> safeCallback = callback == null ? success -> {} : callback;

		// The event fires before anything is cleared, so a cancelling listener leaves both the
		// cache and the storage untouched.
		final PlayerDataPurgeEvent event = new PlayerDataPurgeEvent(sender, uuid, stats, achievements, properties, memoryOnly);
		Bukkit.getPluginManager().callEvent(event);

		if (event.isCancelled()) {
			safeCallback.accept(false);
			return;
		}

		// The cached objects are emptied rather than removed, so anything holding them keeps the
		// same instance, now with no entries.
		if (stats) {
			Optional<PlayerStatsData> cached = PlayerStatsData.getStats(uuid);
			if (cached.isPresent())
				cached.get().getStatsMap().clear();
		}

		if (achievements) {
			Optional<PlayerAchievementsData> cached = PlayerAchievementsData.getAchievements(uuid);
			if (cached.isPresent())
				cached.get().getEarnDateMap().clear();
		}

		if (properties) {
			Optional<PlayerProperties> cached = PlayerProperties.findByUUID(uuid);
			if (cached.isPresent())
				cached.get().getValues().clear();
		}

		// With memoryOnly the callback runs right away on the caller's thread with true.
		if (memoryOnly) {
			safeCallback.accept(true);
			return;
		}

		// The storage layer may report from another thread, so it receives the wrapped callback
		// rather than the raw one.
		final Consumer<Boolean> mSafeCallback = MainThread.wrapSync(safeCallback);

		BedwarsGlobals.storage.getManagement().purgePlayer(
				uuid, stats, achievements, properties,
				mSafeCallback);
	}

	/**
	 * @param memoryOnly if true, only the cached data is cleared and the storage is left untouched
	 */
	public static void purgeAll(@Nullable final CommandSender sender,
			final boolean stats, final boolean achievements, final boolean properties, final boolean memoryOnly,
			@Nullable final Consumer<Boolean> callback) {

		if (!stats && !achievements && !properties)
			throw new IllegalArgumentException("Passed false with each component");

		// ensure non-null
		final Consumer<Boolean> safeCallback = callback == null ? success -> {} : callback;

		// The event gets null as its uuid here, which is what tells it apart from the
		// single-player purge.
		final PlayerDataPurgeEvent event = new PlayerDataPurgeEvent(sender, null, stats, achievements, properties, memoryOnly);
		Bukkit.getPluginManager().callEvent(event);

		if (event.isCancelled()) {
			safeCallback.accept(false);
			return;
		}

		// Only objects currently held in the registries are cleared; data of players not loaded is
		// reached only by the storage purge below.
		if (stats) {
			for (PlayerStatsData store: Registries.playerStats.getValues())
				store.getStatsMap().clear();
		}

		if (achievements) {
			for (PlayerAchievementsData manager: Registries.playerAchievements.getValues())
				manager.getEarnDateMap().clear();
		}

		if (properties) {
			for (PlayerProperties props: Registries.playerProperties.getValues())
				props.getValues().clear();
		}

		if (memoryOnly) {
			safeCallback.accept(true);
			return;
		}

		final Consumer<Boolean> mSafeCallback = MainThread.wrapSync(safeCallback);

		BedwarsGlobals.storage.getManagement().purgeAll(
				stats, achievements, properties,
				mSafeCallback);
	}
}
