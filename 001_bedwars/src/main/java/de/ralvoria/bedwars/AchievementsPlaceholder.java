/*
 * Resolves "achievements-earned-count" to how many achievements the player has earned, but only
 * when their achievement record is already cached; otherwise it starts a load and shows loading
 * text.
 */
package de.ralvoria.bedwars;

import java.util.Optional;

import org.bukkit.entity.Player;

public class AchievementsPlaceholder extends PlaceholderDefinition {

	public AchievementsPlaceholder() {
		super("achievements-earned-count");
	}

	@Override
	public boolean isGlobal() {
		return true;
	}

	@Override
	public String getValue(Player p) {
		final Optional<PlayerAchievements> optPlayerAchievements = PlayerAchievements.getCachedByPlayer(p);

		if (optPlayerAchievements.isPresent())
			return NumberFormatter.formatNumber(optPlayerAchievements.get().getEarnedIds().size());
		else {
			// The callback is empty because the load only has to fill the cache, so a later call
			// takes the first branch.
			PlayerAchievements.loadAndAcquireForPlayer(p, a -> {});

			// loading stats - then show loading text (config)
			final String loadingText = MessageBuilder.ofConfig(Message.PlaceholderAPI_Stats_Loading).done(p);

			// Empty configured text yields null, not "".
			return loadingText.isEmpty() ? null : loadingText;
		}
	}
}
