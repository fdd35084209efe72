package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Drinking the magic milk lets the player pass the traps of other teams for
 * {@link Config2#magic_milk_duration} seconds (or until they die).
 */
public class MagicMilkItem extends ItemUseSession {

	/**
	 * The latest session of each player. Drinking again before the effect ran out extends it, so
	 * only the latest session takes the bypass away again.
	 */
	private static final Map<UUID, MagicMilkItem> latestSessions = new ConcurrentHashMap<>();

	private Player player;
	private Arena arena;
	private BukkitTask task;

	public MagicMilkItem(PlayerUseSpecialItemEvent event){
		super(event);
	}

	@Override
	public void useItem(PlayerUseSpecialItemEvent event){
		this.player = event.getPlayer();
		this.arena = event.getArena();

		// Registered before the bypass is granted, so an older session that is still running sees
		// it is no longer the latest and leaves the bypass alone.
		latestSessions.put(this.player.getUniqueId(), this);

		// the bypass is dropped on death
		this.arena.addPlayerTrapBypass(this.player, false);

		takeItem();

		// Seconds to ticks at 20 per second, e.g. 30 s gives 600 ticks. The long literal keeps the
		// product a long.
		this.task = Bukkit.getScheduler().runTaskLater(MBedwars.instance, this::stop, Config2.magic_milk_duration * 20L);
	}

	@Override
	public void handleStop(){
		// stop can run before useItem has set the fields.
		if(this.player == null)
			return;

		// Cancelling here means the timer no longer fires after an early stop.
		if(this.task != null)
			this.task.cancel();

		// a later drink keeps its bypass
		if(latestSessions.remove(this.player.getUniqueId(), this) && !this.arena.isPlayerTrapBypassKeepOnDeath(this.player))
			this.arena.removePlayerTrapBypass(this.player);
	}
}
