/*
 * Keeps one Bukkit scoreboard per player in a concurrent map and redraws it from the layout
 * ScoreboardLayouts returns for the board's arena and type. display0 creates or reuses the board,
 * records arena and type, renders and switches the player onto it; update0 re-renders every board
 * of one arena; both hide the board when no layout exists. hide0 drops the board, lets the
 * scoreboard hooks show theirs again and returns the player to the main scoreboard. Rendering
 * turns layout lines into unique sidebar entries and removes entries of the previous render that
 * are gone.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardHandler;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardType;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardUpdateCause;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.api.player.PlayerStats;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The plugin's own scoreboard: a sidebar per player, built from the layout of the scoreboard type
 * (see ScoreboardLayouts: title, top lines, one line per team, bottom lines) with its
 * placeholders filled in for that player.
 */
public class DefaultScoreboard extends ScoreboardHandler {

	/**
	 * Layout lines beyond the fifteenth are dropped in render.
	 */
	private static final int MAX_LINES = 15;

	/**
	 * A player's presence here is what isActive reports; the concurrent map lets update0 remove
	 * boards through hide0 while iterating.
	 */
	private final Map<Player, Board> boards = new ConcurrentHashMap<>();

	@Override
	public Plugin getPlugin(){
		return MBedwars.instance;
	}

	@Override
	public boolean isActive(Player player){
		return this.boards.containsKey(player);
	}

	@Override
	public Collection<Player> getActivePlayers(){
		// A copy, so callers may iterate while boards come and go.
		return new ArrayList<>(this.boards.keySet());
	}

	@Override
	protected boolean display0(Player player, Arena arena, ScoreboardType type){
		// With the scoreboard disabled nothing is shown, and a board the player already has is
		// left as it is.
		if(!Config2.scoreboard_enabled)
			return false;

		final ArenaConfig layout = ScoreboardLayouts.getLayout(arena, type);

		// No layout for this arena and type: an existing board is removed so no outdated layout
		// stays on screen.
		if(layout == null){
			hide0(player);
			return false;
		}

		Board board = this.boards.get(player);

		// First display for this player: hooked scoreboard plugins are told to hide theirs before
		// ours is set.
		if(board == null){
			board = new Board(Bukkit.getScoreboardManager().getNewScoreboard());
			this.boards.put(player, board);
			ServiceRegistry.hookManager.getHooks(ScoreboardHookBase.class).forEach(hook -> hook.hideScoreboard(player));
		}

		// Arena and type are stored before rendering, since placeholders, team lines and update0
		// read them from the board.
		board.arena = arena;
		board.type = type;
		board.render(player, layout);

		// Switched only when needed; repeated displays just re-render the existing board.
		if(player.getScoreboard() != board.scoreboard)
			player.setScoreboard(board.scoreboard);

		return true;
	}

	@Override
	protected boolean hide0(Player player){
		final Board board = this.boards.remove(player);

		if(board == null)
			return false;

		ServiceRegistry.hookManager.getHooks(ScoreboardHookBase.class).forEach(hook -> hook.showScoreboard(player));

		// Left alone when the player has gone or another scoreboard was set meanwhile.
		if(player.isOnline() && player.getScoreboard() == board.scoreboard)
			player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());

		return true;
	}

	@Override
	protected void update0(ScoreboardUpdateCause cause, Arena arena, @Nullable Object meddler){
		for(Map.Entry<Player, Board> e:this.boards.entrySet()){
			final Board board = e.getValue();

			// Only boards of the updated arena; each board's own type picks the layout, so lobby
			// and ingame boards of one arena differ.
			if(board.arena != arena)
				continue;

			final ArenaConfig layout = ScoreboardLayouts.getLayout(arena, board.type);

			if(layout == null)
				hide0(e.getKey());
			else
				board.render(e.getKey(), layout);
		}
	}


	/**
	 * One player's scoreboard with its sidebar objective, plus the arena and type it was last
	 * displayed for.
	 */
	private static class Board {

		private final Scoreboard scoreboard;
		private Objective objective;
		/**
		 * Entries of the last render, needed to reset those the next render no longer has.
		 */
		private final List<String> shownEntries = new ArrayList<>();
		private Arena arena;
		private ScoreboardType type;

		Board(Scoreboard scoreboard){
			this.scoreboard = scoreboard;
			this.objective = scoreboard.registerNewObjective("bedwars", "dummy");
			this.objective.setDisplaySlot(DisplaySlot.SIDEBAR);
		}

		/**
		 * Lines are assembled as top lines, one line per shown team, then bottom lines; the title
		 * is set separately.
		 */
		void render(Player player, ArenaConfig layout){
			final List<String> lines = new ArrayList<>();

			for(String line:layout.getTopLines())
				lines.add(format(line, player, null));

			// A missing or empty team line means no team lines at all.
			if(layout.getEachTeamLine() != null && !layout.getEachTeamLine().isEmpty()){
				for(Team team:getShownTeams()){
					lines.add(format(layout.getEachTeamLine(), player, team));
				}
			}

			for(String line:layout.getBottomLines())
				lines.add(format(line, player, null));

			this.objective.setDisplayName(shorten(format(layout.getTitle(), player, null),
					ServerVersion.getCurrentHandler().getMinorVersion() >= 13 ? 128 : 32));

			// every entry of a sidebar has to be unique: equal lines get invisible color codes
			final List<String> entries = new ArrayList<>();
			final Set<String> used = new HashSet<>();

			// an entry holds 40 characters before 1.13, far more since
			final int maxLength = ServerVersion.getCurrentHandler().getMinorVersion() >= 13 ? 32767 : 40;

			for(int i = 0; i < Math.min(MAX_LINES, lines.size()); i++){
				String entry = shorten(lines.get(i), maxLength);
				int suffix = 0;

				// Each retry appends the next color code plus a reset, four invisible characters,
				// to the line cut four shorter, so it still fits. Example: a second blank line
				// gets the first color code, a third the second one.
				while(!used.add(entry))
					entry = shorten(lines.get(i), maxLength - 4) + ChatColor.values()[suffix++ % ChatColor.values().length] + ChatColor.RESET;

				entries.add(entry);
			}

			// Entries absent from the new render are reset, otherwise they would stay on the
			// sidebar beside the new ones.
			for(String old:this.shownEntries){
				if(!entries.contains(old))
					this.scoreboard.resetScores(old);
			}

			// Scores count down, so the first line gets the highest score and is shown on top:
			// three entries get 3, 2 and 1.
			for(int i = 0; i < entries.size(); i++)
				this.objective.getScore(entries.get(i)).setScore(entries.size() - i);

			this.shownEntries.clear();
			this.shownEntries.addAll(entries);
		}

		/**
		 * The configured team order, or Team.VALUES when none is set, limited to enabled teams and
		 * taking each team once.
		 */
		private List<Team> getShownTeams(){
			final List<Team> teams = new ArrayList<>();
			final List<Team> order = Config2.eachteam_sortation != null && !Config2.eachteam_sortation.isEmpty() ?
					Config2.eachteam_sortation : Arrays.asList(Team.VALUES);

			for(Team team:order){
				if(!this.arena.getEnabledTeams().contains(team) || teams.contains(team))
					continue;

				// During a game, teams without players are left out unless the config shows empty
				// teams.
				if(this.type == ScoreboardType.INGAME && !Config2.scoreboard_ingame_display_emptyteams
						&& this.arena.getPlayersInTeam(team).isEmpty())
					continue;

				teams.add(team);
			}

			// teams missing in the configured order come last
			for(Team team:this.arena.getEnabledTeams()){
				if(!teams.contains(team) && (this.type != ScoreboardType.INGAME || Config2.scoreboard_ingame_display_emptyteams
						|| !this.arena.getPlayersInTeam(team).isEmpty()))
					teams.add(team);
			}

			return teams;
		}

		private String format(String text, Player player, @Nullable Team lineTeam){
			final Team ownTeam = this.arena.getPlayerTeam(player);
			// Color codes are translated before any value is filled in, so an '&' inside a
			// filled-in value does not become a color.
			String result = ChatColor.translateAlternateColorCodes('&', text);

			// %Key% gives the message of that key, and the placeholder hooks (PlaceholderAPI) fill in theirs
			result = MessageBuilder.ofString(result).done(player);
			result = result
					.replace("{arena}", this.arena.getDisplayName())
					.replace("{players}", "" + this.arena.getPlayersCount())
					.replace("{maxplayers}", "" + this.arena.getMaxPlayers())
					.replace("{teams}", "" + this.arena.getEnabledTeams().size())
					.replace("{maxplayersinteam}", "" + this.arena.getPlayersPerTeam())
					.replace("{ip}", IpPlaceholder.INSTANCE.formatValue(null))
					.replace("{date}", DailyDatePlaceholder.INSTANCE.formatValue(null))
					.replace("{countdown}", formatCountdown())
					.replace("{running-time}", formatDuration(this.arena.getRunningTime()))
					.replace("{server:onlineplayers}", OnlinePlayersPlaceholder.INSTANCE.formatValue(null))
					.replace("{plugin:version}", MBedwars.instance.getDescription().getVersion())
					.replace("{team}", ownTeam != null ? ownTeam.getDisplayName(player) : "")
					.replace("{teamcolor}", ownTeam != null ? ownTeam.getBungeeChatColor().toString() : "")
					.replace("{bedstate}", ownTeam != null ? formatBedState(ownTeam, player) : "")
					.replace("{teamsleft}", formatTeamsLeft());

			// Team-line placeholders are filled only in per-team lines; in other lines they stay
			// as written.
			if(lineTeam != null){
				final int alive = this.arena.getPlayersInTeam(lineTeam).size();
				final String heart;

				// An intact bed gives the alive symbol, a destroyed bed with players left the
				// bed-gone symbol, no bed and no players the dead one.
				if(!this.arena.isBedDestroyed(lineTeam))
					heart = Config2.scoreboard_heart_alive;
				else if(alive > 0)
					heart = Config2.scoreboard_heart_bed_gone;
				else
					heart = Config2.scoreboard_heart_dead;

				result = result
						.replace("{color}", lineTeam.getBungeeChatColor().toString())
						.replace("{name}", lineTeam.getDisplayName(player))
						.replace("{firstletter}", lineTeam.getInitials())
						.replace("{heart}", ChatColor.translateAlternateColorCodes('&', heart))
						.replace("{playersinteam}", "" + alive)
						.replace("{playersremaining}", "" + alive)
						.replace("{team-indicator}", lineTeam == ownTeam ?
								ChatColor.translateAlternateColorCodes('&', Config2.scoreboard_team_indicator_placeholder) : "");
			}

			// Stats come last, so stat placeholders produced by messages or hooks above are
			// replaced as well.
			return replaceStats(result, player);
		}

		private String formatCountdown(){
			final double lobbyTime = this.arena.getLobbyTimeRemaining();

			// A ticking ingame timer wins over the lobby countdown; lobby time is rounded up, so
			// 4.2 seconds show 00:05, and a negative one gives an empty text.
			if(this.arena.isIngameTimerTicking())
				return formatSeconds(this.arena.getIngameTimeRemaining());

			return lobbyTime >= 0 ? formatSeconds((long) Math.ceil(lobbyTime)) : "";
		}

		private String formatBedState(Team team, Player player){
			return MessageBuilder.ofConfig(this.arena.isBedDestroyed(team) ?
					Message.Scoreboard_BedState_Destroyed : Message.Scoreboard_BedState_Alive).done(player);
		}

		private String formatTeamsLeft(){
			final StringBuilder builder = new StringBuilder();

			// Every enabled team adds one piece in the same three states as the heart, joined
			// without a separator.
			for(Team team:this.arena.getEnabledTeams()){
				final int alive = this.arena.getPlayersInTeam(team).size();
				final String format;

				if(!this.arena.isBedDestroyed(team))
					format = Config2.scoreboard_ingame_teamsleft;
				else if(alive > 0)
					format = Config2.scoreboard_ingame_teamsleft_bed_gone;
				else
					format = Config2.scoreboard_ingame_teamsleft_dead;

				builder.append(ChatColor.translateAlternateColorCodes('&', format)
						.replace("{team}", team.getDisplayName())
						.replace("{teamcolor}", team.getBungeeChatColor().toString())
						.replace("{playersremaining}", "" + alive));
			}

			return builder.toString();
		}

		/**
		 * {stats:kills} shows the player's stat, {gstats:kills} the one of the current match.
		 */
		private static String replaceStats(String text, Player player){
			// Texts without any stat placeholder skip the stat lookup.
			if(!text.contains("stats:"))
				return text;

			final Optional<PlayerStats2> cached = PlayerStats2.getCached(player);

			// Not cached yet: a load is started with an empty callback, and the placeholders show
			// "..." until a later render finds the stats cached.
			if(!cached.isPresent())
				PlayerStats2.load(player, stats -> { });

			String result = text;

			for(PlayerStatSet set:Registries.statSets.getValues()){
				// The name is the set id after its first ':', underscores removed, lower-cased: an
				// id "x:final_kills" gives {stats:finalkills}; an id without ':' is taken whole.
				final String name = set.getId().substring(set.getId().indexOf(':') + 1).replace("_", "").toLowerCase(Locale.ROOT);
				final String total = "{stats:" + name + "}";
				final String game = "{gstats:" + name + "}";

				if(result.contains(total))
					result = result.replace(total, cached.isPresent() ? displayedValue(set, cached.get()) : "...");

				if(result.contains(game))
					result = result.replace(game, cached.isPresent() ? displayedValue(set, cached.get().getGameStats()) : "...");
			}

			return result;
		}

		private static String displayedValue(PlayerStatSet set, PlayerStats stats){
			try{
				return set.getDisplayedValue(stats);
			}catch(Exception e){
				return "?";
			}
		}

		private static String formatDuration(@Nullable Duration duration){
			// No running time gives an empty text.
			return duration != null ? formatSeconds(duration.getSeconds()) : "";
		}

		private static String formatSeconds(long seconds){
			// Negative seconds show as 00:00, and minutes are not wrapped into hours: 3700 seconds
			// give 61:40.
			final long s = Math.max(0, seconds);

			return String.format("%02d:%02d", s / 60, s % 60);
		}

		private static String shorten(String text, int max){
			return text.length() <= max ? text : text.substring(0, max);
		}
	}
}
