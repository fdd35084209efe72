package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.event.player.PlayerQuitArenaEvent;
import de.ralvoria.bedwars.api.game.lobby.LobbyItem;
import de.ralvoria.bedwars.api.game.lobby.LobbyItemHandlerType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

/**
 * Lobby item with which a player leaves the arena. With a "lobby-leaveitem-time" above 0 he leaves
 * after that many seconds, and clicking the item again in that time cancels the leave.
 */
public class LobbyLeaveItem extends BaseLobbyItemHandler implements Listener {

	/**
	 * Waiting leaves by player id. An entry is removed by its task, by a second click, or when the
	 * player leaves the arena.
	 */
	private final Map<UUID, BukkitTask> pendingLeaves = new ConcurrentHashMap<>();

	public LobbyLeaveItem(){
		super(LobbyItemHandlerType.LEAVE);

		Bukkit.getPluginManager().registerEvents(this, MBedwars.instance);
	}

	@Override
	public void handleUse(Player player, Arena arena, LobbyItem item){
		// A time of 0 or below makes the player leave at once.
		if(Config2.lobby_leaveitem_time <= 0){
			arena.kickPlayer(player, KickReason.LEAVE);
			return;
		}

		// a second click while waiting cancels the leave
		final BukkitTask pending = this.pendingLeaves.remove(player.getUniqueId());

		if(pending != null){
			pending.cancel();
			return;
		}

		// Seconds to ticks at 20 ticks per second, e.g. 3 seconds give 60 ticks.
		this.pendingLeaves.put(player.getUniqueId(), Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {
			// Removed first, so a later click starts a new wait instead of cancelling a task that
			// already ran.
			this.pendingLeaves.remove(player.getUniqueId());

			// only if he is still waiting in the same arena
			if(arena.getPlayers().contains(player))
				arena.kickPlayer(player, KickReason.LEAVE);
		}, Config2.lobby_leaveitem_time * 20L));
	}

	@Override
	public boolean isVisible(Player player, Arena arena, LobbyItem item){
		return true;
	}

	@EventHandler
	public void onPlayerQuitArena(PlayerQuitArenaEvent e){
		// a leave that is still waiting ends with the player leaving in another way
		final BukkitTask pending = this.pendingLeaves.remove(e.getPlayer().getUniqueId());

		// Nothing to cancel when he wasn't waiting to leave.
		if(pending != null)
			pending.cancel();
	}
}
