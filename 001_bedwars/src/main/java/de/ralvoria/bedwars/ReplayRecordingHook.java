/*
 * Records an AdvancedReplay replay for each BedWars arena while it is running, driven by arena
 * status change events. Enabling registers this as a listener; every status change first ends the
 * arena's current recording and then starts a new one only when the arena enters RUNNING.
 * Recordings are kept per arena in a map that disabling stops, saves and clears.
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

public class ReplayRecordingHook extends PluginHookBase implements Listener {
	
	/**
	 * Keyed by object identity, so each arena instance has at most one replay entry, whatever
	 * Arena2 equality does.
	 */
	private final Map<Arena2, Replay> replays = new IdentityHashMap<>();
	
	@Override
	public HookType getType() {
		return HookType.AdvancedReplay;
	}

	@Override
	public void enable(final Plugin plugin) {
		Bukkit.getServer().getPluginManager().registerEvents(this, MBedwars.instance);
	}

	@Override
	public void onDisable() {
		HandlerList.unregisterAll(this);

		for (Replay replay : this.replays.values()) {
			if (replay.isRecording())
				replay.getRecorder().stop(true);
		}

		this.replays.clear();
	}
	
	@EventHandler
	public void onArenaStatusChange(final ArenaStatusChangeEvent e) {
		// Every status change ends the previous recording first, so leaving RUNNING saves the
		// replay and a repeated RUNNING event cannot leave two recordings for one arena.
		final Arena2 arena = ((Arena2) e.getArena().getNative());

		stopRecording(arena);
		
		if (e.getNewStatus() == ArenaStatus.RUNNING && arena.getActiveRecording() == null)
			startRecording(arena);
	}
	
	private void startRecording(final Arena2 arena) {
		// the recording is started by one of the playing players
		if (arena.getPlayersCount() == 0)
			return;

		final LocalDateTime time = LocalDateTime.now();
		// The name joins the arena name, a formatted date and the hour and minute, e.g. arena
		// "Castle" at 14:30 ends in "_14:30".
		final String recordingName = "mbw_" + arena.getName() + "_" + NumberFormatter.formatTime(time) + "_" + time.getHour() + ":" + time.getMinute();
		// The first player in the arena is passed as the recording's owner and all current players
		// are recorded; the zero-player check above keeps that first-player lookup from running on
		// an empty set.
		final Replay replay = ReplayAPI.getInstance().recordReplay(
				recordingName,
				arena.getPlayerManager().getAll().iterator().next(),
				arena.getPlayerManager().getAll().stream().toArray(Player[]::new));

		this.replays.put(arena, replay);
	}
	
	private void stopRecording(final Arena2 arena) {
		final Replay replay = this.replays.get(arena);
		
		if (replay == null)
			return;
		
		if (replay.isRecording())
			replay.getRecorder().stop(true);
		
		// The entry is removed even if the replay had already stopped, so a finished replay is
		// never stopped twice.
		this.replays.remove(arena);
	}

}
