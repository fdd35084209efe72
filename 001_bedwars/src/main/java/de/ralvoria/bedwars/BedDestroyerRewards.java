package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.arena.ArenaBedBreakEvent;
import de.ralvoria.bedwars.api.event.arena.RoundEndEvent;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Remembers who destroyed which bed and when, so that a player who dies without a killer shortly
 * after his bed was destroyed (e.g. falls into the void while fleeing) counts as killed by the bed
 * destroyer (reward-recent-deaths-to-bed-destroyer). "Shortly" is rage-quit-auto-detect-max-time.
 */
public class BedDestroyerRewards implements Listener {

	private static final Map<String, Destruction> DESTRUCTIONS = new ConcurrentHashMap<>();

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onBedBreak(ArenaBedBreakEvent event){
		final Player breaker = event.getBreaker();

		DESTRUCTIONS.put(key(event.getArena().getName(), event.getTeam()), new Destruction(
				breaker != null ? breaker.getUniqueId() : null,
				Instant.now()));
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onRoundEnd(RoundEndEvent event){
		final String prefix = event.getArena().getName() + "\u0000";

		DESTRUCTIONS.keySet().removeIf(key -> key.startsWith(prefix));
	}

	/**
	 * Whether the team's bed has been destroyed recently enough that a death of its members still
	 * counts for the destroyer.
	 */
	public static boolean hasRecentDeath(Arena2 arena, Team team){
		final Destruction destruction = DESTRUCTIONS.get(key(arena.getName(), team));

		return destruction != null && destruction.isRecent();
	}

	/**
	 * The player who recently destroyed the team's bed, if he is still online.
	 */
	@Nullable
	public static Player getRecentDestroyer(Arena2 arena, Team team){
		final Destruction destruction = DESTRUCTIONS.get(key(arena.getName(), team));

		if(destruction == null || destruction.destroyer == null || !destruction.isRecent())
			return null;

		final Player player = Bukkit.getPlayer(destruction.destroyer);

		return player != null && player.isOnline() ? player : null;
	}

	private static String key(String arenaName, Team team){
		return arenaName + "\u0000" + team.name();
	}


	private static class Destruction {

		@Nullable private final UUID destroyer;
		private final Instant time;

		Destruction(@Nullable UUID destroyer, Instant time){
			this.destroyer = destroyer;
			this.time = time;
		}

		boolean isRecent(){
			return Duration.between(this.time, Instant.now()).getSeconds() <= Config2.rage_quit_auto_detect_max_time;
		}
	}
}
