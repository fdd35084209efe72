/*
 * Runs the tracker special item, pointing the user's compass at the nearest enemy found in their
 * arena. Two metadata timestamps gate it: a silent one-second anti-spam window and a configurable
 * reuse delay that replies with the remaining seconds. The session stops right after the lookup,
 * so handleStop has nothing to clean up.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.config.ConfigValue;

import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;

public class TrackerHandler extends ItemUseSession {

	private static final String LAST_USE_KEY = "mbedwars:tracker_last_use";
	private static final String ANTI_SPAM_KEY = "mbedwars:tracker_anti_spam";

	public TrackerHandler(final PlayerUseSpecialItemEvent event) {
		super(event);
	}

	@Override
	public void onUse(PlayerUseSpecialItemEvent event) {
		final Player player = event.getPlayer();
		final Arena2 arena = (Arena2) event.getArena().getNative();

		final long lastUse = BedwarsGlobals.getMetadataLong(player, LAST_USE_KEY, 0L);
		final long antiSpam = BedwarsGlobals.getMetadataLong(player, ANTI_SPAM_KEY, 0L);

		// anti spam
		if (System.currentTimeMillis() - antiSpam <= 1000) {
			stop();
			return;
		}

		// The anti-spam time is refreshed even when the reuse delay then rejects the call, so
		// repeated clicks within one second get no reply.
		player.setMetadata(ANTI_SPAM_KEY, new FixedMetadataValue(MBedwars.instance, System.currentTimeMillis()));

		// last use
		if (System.currentTimeMillis() - lastUse <= (int) (ConfigValue.tracker_delay * 1000)) {
			// Remaining seconds are truncated: with a 10 second delay and a use 3.4 seconds ago,
			// 3400 / 1000 gives 3 and the message shows 7.
			MessageBuilder.ofConfig(Message.Tracker_ReuseDelay)
					.setPlaceholder("time", "" + (int) (ConfigValue.tracker_delay -
							(System.currentTimeMillis() - lastUse) / 1000L))
					.send(player);

			stop();
			return;
		}
		
		player.setMetadata(LAST_USE_KEY, new FixedMetadataValue(MBedwars.instance, System.currentTimeMillis()));

		PlayerAchievementsData.withAchievements(player, achievements -> {
			achievements.earn(DefaultPlayerAchievement.USE_TRACKER);
		});

		// track player
		final Player target = ParseUtil.findNearestEnemy(arena, player);

		stop();

		// The compass gets the target's location at this moment only and does not follow the
		// target afterwards.
		if (target != null) {
			player.setCompassTarget(target.getLocation());
			MessageBuilder.ofConfig(Message.Tracker_TrackedPlayer).send(player);

		} else {
			MessageBuilder.ofConfig(Message.Tracker_Failed_OnlyOne).send(player);
		}
	}

	@Override
	public void handleStop() {}
}
