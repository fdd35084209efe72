/*
 * Stores and displays a player's accumulated play time under one stat key, formatted as a
 * duration. Before display it flushes the running arena session into the stats, so the shown value
 * includes time from the current match.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.player.PlayerStats;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PlayTimeStat extends StatType {

	@Override
	public String getId() {
		return "bedwars:play_time";
	}

	@Override
	public String getName(CommandSender sender) {
		return MessageBuilder.ofConfig(Message.Stat_Default_PlayTime).done(sender);
	}

	@Override
	public String getDisplayedValue(final PlayerStats stats) {
		flushPlayTime(stats);

		return formatValue(getValue(stats));
	}

	@Override
	public String formatValue(final Number value) {
		return NumberFormatter.formatDuration(value.longValue());
	}

	@Override
	public Number getValue(final PlayerStats stats) {
		return stats.get("bedwars:play_time");
	}

	@Override
	public void setValue(final PlayerStats stats, final Number number) {
		// For non-game stats, the difference from the old value is also added to the game stats,
		// so moving from 100 to 160 adds 60 there. Game stats are simply overwritten.
		if (!stats.isGameStats()) {
			final Number old = stats.set("bedwars:play_time", number);

			stats.getGameStats().add("bedwars:play_time", number.longValue() - old.longValue());
		} else
			stats.set("bedwars:play_time", number);
	}

	private void flushPlayTime(final PlayerStats stats) {
		// Off the main thread, the stored value is shown without flushing.
		if (!Bukkit.isPrimaryThread()) // only run on the main thread
			return;

		final Player player = Bukkit.getPlayer(stats.getPlayerUUID());

		if (player == null)
			return;

		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

		// Nothing is flushed for a player who is in no arena or whose arena is still in its lobby.
		if (arena == null || arena.getStatus() == ArenaStatus.LOBBY)
			return;

		final ArenaPlayersHandler.PlayerRecord record = arena.getPlayerDataTracker().getRecord(player);

		if (record != null)
			record.updatePlayStats();
	}
}
