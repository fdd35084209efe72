/*
 * Records a replay of each running arena match through ReplayAPI. Enabling registers the hook as
 * an event listener. On every arena status change it first stops and drops any replay tracked for
 * that arena, then starts a new one only when the new status is RUNNING. The identity map ties
 * each arena object to its current replay. Disabling unregisters the listener, stops every replay
 * still recording and then clears the map.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.event.arena.ArenaStatusChangeEvent;

import java.time.LocalDateTime;
import java.util.IdentityHashMap;
import java.util.Map;

import me.jumper251.replay.api.ReplayAPI;
import me.jumper251.replay.replaysystem.Replay;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class AdvancedReplayHook extends HookBase implements Listener {

	/**
	 * Keyed by object identity, so two arenas that compare equal still get separate entries.
	 */
	private final Map<Arena2, Replay> replaysByArena = new IdentityHashMap<>();

	@Override
	public HookType getHookType() {
		return HookType.AdvancedReplay;
	}

	@Override
	public void enable(final Plugin plugin) {
		Bukkit.getServer().getPluginManager().registerEvents(this, MBedwars.instance);
	}

	@Override
	public void onDisable(){
		HandlerList.unregisterAll(this);

		for (final Replay replay:this.replaysByArena.values()) {
			if (replay.isRecording())
				replay.getRecorder().stop(true);
		}

		this.replaysByArena.clear();
	}

	@EventHandler
	public void onArenaStatusChange(final ArenaStatusChangeEvent e) {
		final Arena2 arena = (Arena2) e.getArena().getNative();

		// Stopping comes before the status check, so a new recording for the arena never starts
		// while the previous one is still tracked.
		this.stopRecording(arena);

		if (e.getNewStatus() == ArenaStatus.RUNNING)
			this.startRecording(arena);
	}

	private void startRecording(final Arena2 arena) {
		// An arena with no players gets no replay, and the call below would have no first player
		// to pass.
		if (arena.getPlayers().size() == 0)
			return;

		final String replayName = "mbw_" + arena.getName() + '_' + NumberUtil.formatDateTime(LocalDateTime.now());
		// The first player in the arena's collection is passed on its own, and every player as the
		// recorded set. The name joins "mbw_", the arena name and the formatted current time.
		final Replay replay = ReplayAPI.getInstance().recordReplay(replayName,
			arena.getPlayers().iterator().next(), arena.getPlayers().stream().toArray(Player[]::new));

		this.replaysByArena.put(arena, replay);
	}

	private void stopRecording(final Arena2 arena) {
		final Replay replay = this.replaysByArena.get(arena);

		if (replay == null)
			return;

		if (replay.isRecording())
			replay.getRecorder().stop(true);

		// The entry is removed even if the replay had already stopped by itself, so the next start
		// begins from an empty slot.
		this.replaysByArena.remove(arena);
	}
}
