package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;

/**
 * What happens in the seconds of an arena's lobby countdown and end lobby countdown: announcing
 * the remaining time, titles, the map info, shortening the countdown once the arena is full
 * enough, and at zero starting the match or ending the end lobby. ArenaTicker calls it once for
 * every second that passed.
 */
public class LobbyCountdown {

	private final ArenaTicker ticker;
	/**
	 * Set once the countdown has reached zero and its action (start or end) has been done, so
	 * that it is done only once; cleared by a running countdown and by ArenaTicker when it starts
	 * a new end lobby countdown.
	 */
	boolean countdownActive = false;

	LobbyCountdown(ArenaTicker ticker) {
		this.ticker = ticker;
	}

	/**
	 * A second of the lobby passed. timeLeft is the remaining seconds of the countdown, or -1 if
	 * no countdown runs (too few players).
	 */
	public void onLobbyTick(int timeLeft) {
		final Arena2 arena = this.ticker.getArena();
		final CountdownTask countdown = arena.getLobbyCountdown();
		final Collection<Player> players = arena.getPlayers();

		// A null countdown counts as none running, even when timeLeft is 0 or above.
		if (timeLeft < 0 || countdown == null) {
			// no countdown: empty experience bars
			if (Config2.lobby_exbar_animation) {
				for (Player player : players) {
					player.setLevel(0);
					player.setExp(0f);
				}
			}

			return;
		}

		// Re-arms the zero action, so the next time the countdown reaches zero it runs again.
		if (timeLeft > 0)
			this.countdownActive = false;

		// shorten the countdown once enough players are in
		if (timeLeft > Config2.auto_shorten_countdown_time
				&& Config2.auto_shorten_countdown_percent <= 100
				&& arena.getPlayersCount() * 100 >= arena.getMaxPlayers() * Config2.auto_shorten_countdown_percent) {
			// Fires only while more time is left than the shortened value, so once per countdown.
			// The players must reach the percentage of the maximum: 8 of 16 at 50 percent gives
			// 800 >= 800. A percent above 100 turns the shortening off.
			countdown.setValueAnimated(Config2.auto_shorten_countdown_time, false);
			// seconds skipped this way are not announced
			this.ticker.lastTimeLeft = Config2.auto_shorten_countdown_time;

			arena.broadcast(MessageBuilder.ofConfig(Message.Countdown_Changed)
					.placeholder("number", Config2.auto_shorten_countdown_time));
			// The rest of this second's output is skipped; the next tick shows the new time.
			return;
		}

		countdown.displayTo(players);

		// Announced at 60, 30, 20 and 10 and in each of the last five seconds; zero is not
		// announced.
		if (timeLeft == 60 || timeLeft == 30 || timeLeft == 20 || timeLeft == 10 || (timeLeft >= 1 && timeLeft <= 5)) {
			arena.broadcast(MessageBuilder.ofConfig(Message.Countdown_Counting)
					.placeholder("number", timeLeft));
		}

		// Titles are configured per second; a second without an entry shows none.
		final String title = Config2.lobby_countdowntitles.get(timeLeft);

		if (title != null) {
			for (Player player : players)
				player.sendTitle(title, "", 0, 25, 5);
		}

		// Comes after the countdown title of this second, so the arena title sent here replaces
		// it.
		if (timeLeft == 10 && Config2.lobby_printmapinfo_enabled)
			printMapInfo(arena, players);

		// countdownActive keeps a zero reached again from starting the match twice.
		if (timeLeft == 0 && !this.countdownActive) {
			this.countdownActive = true;
			startMatch(arena);
		}
	}

	/**
	 * A second of the end lobby passed; at zero everybody is sent off and the arena resets.
	 */
	public void onEndLobbyTick(int timeLeft) {
		final Arena2 arena = this.ticker.getArena();
		final CountdownTask countdown = arena.getCountdown();

		if (countdown != null && Config2.endlobby_show_kick_time)
			countdown.displayTo(arena.getPlayers());

		if (timeLeft > 0) {
			this.countdownActive = false;

			// Announced at 30, at 10 and in each of the last five seconds.
			if (timeLeft == 30 || timeLeft == 10 || timeLeft <= 5) {
				arena.broadcast(MessageBuilder.ofConfig(Message.EndLobby_Counting)
						.placeholder("number", timeLeft));
			}

			return;
		}

		// Kicking and resetting happen only once per end lobby.
		if (this.countdownActive)
			return;

		this.countdownActive = true;
		arena.getPlayersHandler().kickAll(KickReason.KICK);
		arena.setStatus(ArenaStatus.RESETTING);
	}

	private void printMapInfo(Arena2 arena, Collection<Player> players) {
		// e.g. two authors give "A, B".
		final String authors = String.join(", ", arena.getAuthors());
		final int teams = arena.getTeamManager().getEnabledTeams().size();

		for (String line : Config2.lobby_printmapinfo_lines) {
			// "^#" in a configured line stands for a space.
			final String text = line
					.replace("^#", " ")
					.replace("{arena}", arena.getDisplayName())
					.replace("{madeby}", authors)
					.replace("{players}", String.valueOf(arena.getPlayersCount()))
					.replace("{maxplayers}", String.valueOf(arena.getMaxPlayers()))
					.replace("{teams}", String.valueOf(teams))
					.replace("{teamsize}", String.valueOf(arena.getPlayersPerTeam()));

			for (Player player : players)
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', text));
		}

		final String title = Config2.lobby_countdowntitle_arena
				.replace("{arena}", arena.getDisplayName())
				.replace("{players}", String.valueOf(arena.getPlayersCount()))
				.replace("{maxplayers}", String.valueOf(arena.getMaxPlayers()))
				.replace("{author}", authors);

		for (Player player : players)
			player.sendTitle(title, "", 5, 50, 10);
	}

	/**
	 * The countdown is over: the players get their teams and go to their team's spawn, and the
	 * match runs. With too few players left, the countdown stops instead, unless it was forced
	 * while forcestart-ignoreminplayers is enabled.
	 */
	private void startMatch(Arena2 arena) {
		// Read before the flag is cleared, so the forced start counts for this attempt only.
		final boolean forced = arena.isForceStarted() && Config2.forcestart_ignoreminplayers;

		// Cleared in every case; a later countdown needs a new forced start.
		arena.setForceStarted(false);

		if (arena.getPlayersCount() < arena.getMinPlayers() && !forced) {
			arena.setLobbyCountdown(null);
			// Cleared so that the next countdown can run its zero action again.
			this.countdownActive = false;
			arena.broadcast(MessageBuilder.ofConfig(Message.TooLess_Players));
			return;
		}

		// a voting arena sends its players on to the arena that won the vote
		if (arena.getRegenerationType() == RegenerationType.VOTING) {
			arena.setLobbyCountdown(null);
			arena.getVoting().endVoting();
			return;
		}

		// Balanced before the teams are reset, so the bed reset sees each team's final members.
		TeamBalancer.balanceTeams(arena);
		// the beds of the teams with players stand, the others are gone
		arena.getTeamManager().reset(true);
		// RUNNING is set before the players are reset and teleported.
		arena.setStatus(ArenaStatus.RUNNING);

		// Loops over a copy, so changes to the arena's players during the loop don't affect it.
		final List<Player> players = new ArrayList<>(arena.getPlayers());

		for (Player player : players) {
			final Team team = arena.getPlayersHandler().getPlayerTeam(player);
			// A player without a team, or whose team has no spawn, stays where he is.
			final XYZYP spawn = team != null ? arena.getTeamManager().getTeamSpawn(team) : null;

			arena.resetPlayerState(player);
			player.setGameMode(GameMode.SURVIVAL);
			player.setLevel(0);
			player.setExp(0f);

			if (spawn != null)
				arena.teleport(player, spawn.toLocation(arena.getGameWorld()));
		}

		arena.broadcast(MessageBuilder.ofConfig(Message.Start_Round));
	}
}
