/*
 * Holds the per-viewer state of one sidebar: the player, the arena, the layout, and the data
 * needed to render it. getLines expands the layout into ordered lines, each optionally tied to a
 * team. replacePlaceholders turns a line into display text using the arena, the viewer's team and
 * the cached stats. lineMode records how much of the sidebar must be redrawn and can only rise,
 * except through resetToTitle. The board is pending until both the stats cache and the objective
 * are set.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardType;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Pair;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class ScoreboardBoard {

	private final Player player;
	private final Arena2 arena;
	private final ScoreboardType type;
	private final ArenaConfig config;
	private PlayerStatsData statsCache;
	private SidebarScoreboard objective;
	private ScoreboardLineMode lineMode;

	public ScoreboardBoard(Player player, Arena2 arena, ScoreboardType type, ArenaConfig config){
		this.statsCache = null;
		this.objective = null;
		// Starting in COMPLETE means the first render draws every line.
		this.lineMode = ScoreboardLineMode.COMPLETE;
		this.player = player;
		this.arena = arena;
		this.type = type;
		this.config = config;
	}

	/**
	 * Tells whether this board is still the live one for its player; callbacks check it before
	 * touching the board.
	 */
	public abstract boolean exists();

	public boolean isPending(){
		return this.statsCache == null || this.objective == null;
	}

	public void updateLineMode(ScoreboardLineMode newLineMode){
		// Ordinals run TITLE, PAPI_LINES, PLACEHOLDER_LINES, COMPLETE, and a request at or below
		// the current mode is ignored. For example, PAPI_LINES after PLACEHOLDER_LINES changes
		// nothing.
		if(newLineMode.ordinal() <= this.lineMode.ordinal())
			return;

		this.lineMode = newLineMode;
	}

	public void resetToTitle(){
		// This is the only way the mode goes down, because it bypasses the ordinal check.
		this.lineMode = ScoreboardLineMode.TITLE;
	}

	public List<Pair<String, Team>> getLines(){
		List<Pair<String, Team>> lines = new ArrayList<>();

		for(String line:this.config.getTopLines())
			lines.add(new Pair<>(line, null));

		// Adds one team line per enabled team in the configured sort order. Empty teams are
		// skipped unless the config asks to show them.
		if(this.config.getEachTeamLine() != null){
			for(Team team:BedwarsGlobals.sortedArray(this.arena.getTeamManager().getEnabledTeams(), Config2.eachteam_sortation, Team.class)){
				final int playersInTeam = this.arena.getPlayersInTeam(team).size();

				if(Config2.scoreboard_ingame_display_emptyteams || playersInTeam != 0)
					lines.add(new Pair<>(this.config.getEachTeamLine(), team));
			}
		}

		for(String line:this.config.getBottomLines())
			lines.add(new Pair<>(line, null));

		return lines;
	}

	public String getTitle(){
		return replacePlaceholders(this.config.getTitle(), null);
	}

	@SuppressWarnings("deprecation")
	public String replacePlaceholders(final String text, @Nullable Team teamOfFooter){
		String newText = text;

		// team specific stuff
		if(teamOfFooter != null){
			// Only lines tied to a team get these replacements. The team indicator is filled in
			// only on the row of the viewer's own team.
			final boolean isPlayersTeam = teamOfFooter == this.arena.getPlayerTeam(this.player);
			final String teamIndicator = isPlayersTeam ? MessageBuilder.ofString(Config2.scoreboard_team_indicator_placeholder).done(this.player) : "";

			newText = newText.replace("{color}", teamOfFooter.getBungeeChatColor()+"");
			newText = newText.replace("{name}", teamOfFooter.getDisplayName());
			newText = newText.replace("{playersinteam}", this.arena.getPlayersInTeam(teamOfFooter).size()+"");
			newText = newText.replace("{heart}", heartsFor(teamOfFooter));
			newText = newText.replace("{firstletter}", teamOfFooter.getInitials());
			newText = newText.replace("{team-indicator}", teamIndicator);
		}

		// global stuff
		if(newText.replace(" ", "").isEmpty())
			newText = " ";
		else
			newText = replaceAllPlaceholders(newText);

		// A line made only of spaces comes back as a single space and skips the global pass.
		return newText;
	}

	private String replaceAllPlaceholders(String lineText){
		// MessageBuilder runs first, and the literal placeholders are then replaced in its result.
		String text = MessageBuilder.ofString(lineText).done(this.player);

		text = text.replace("{arena}", this.arena.getDisplayName());
		text = text.replace("{players}", this.arena.getPlayerCount()+"");
		text = text.replace("{maxplayers}", this.arena.getMaxPlayers()+"");
		text = text.replace("{teams}", this.arena.getTeamManager().getEnabledTeams().size()+"");

		text = text.replace("{maxplayersinteam}", this.arena.getPlayersPerTeam()+"");
		text = text.replace("{date}", NumberUtil.currentDate());
		text = text.replace("{ip}", Config2.ip_display);
		text = text.replace("{server:onlineplayers}", NumberUtil.formatNumber(Bukkit.getOnlinePlayers().size()));
		text = text.replace("{plugin:version}", MBedwars.getVersion());

		// In-game placeholders are filled only while the arena is RUNNING or in END_LOBBY. This
		// branch calls getParent on statsCache, so it depends on the stats having arrived.
		if(this.arena.getStatus() == ArenaStatus.RUNNING || this.arena.getStatus() == ArenaStatus.END_LOBBY){ // ingame placeholders
			final Team team = this.arena.getPlayerTeam(this.player);
			final PlayerStatsData stats = this.statsCache.getParent();

			final Duration runningTime = this.arena.getApiArena().getRunningTime();

			String teamName = MessageBuilder.ofConfig(Message.Spectator).done(this.player);
			// Defaults for a viewer with no team: the spectator message as the team name, bold as
			// the color, and "?" as the bed state.
			ChatColor teamColor = ChatColor.BOLD;
			String bedState = "?";

			if(team != null){
				teamName = team.getDisplayName();
				teamColor = team.getBungeeChatColor();
				bedState = this.arena.getTeamManager().getBedDestroyedTeams().contains(team) ? MessageBuilder.ofConfig(Message.Scoreboard_BedState_Destroyed).done(this.player) : MessageBuilder.ofConfig(Message.Scoreboard_BedState_Alive).done(this.player);
			}

			// replace
			text = text.replace("{teamsleft}", teamsLeftText());
			text = text.replace("{team}", teamName);
			text = text.replace("{teamcolor}", teamColor+"");
			text = text.replace("{bedstate}", bedState);
			text = text.replace("{countdown}", formatTime(this.arena.getCountdown() != null ? (int) this.arena.getCountdown().getValue() : 0));
			text = text.replace("{running-time}", formatTime((int) (runningTime != null ? runningTime.getSeconds() : 0)));

			// game placeholders
			for(PlayerStatSet statSet:Registries.statSets.getValues()){
				// {gstats:...} reads the parent of the cached stats, while the profile loop below
				// reads the cache itself.
				String id = statSet.getId();

				// Ids of this plugin's stat sets lose the first "bedwars:" and all underscores, so
				// "bedwars:win_streak" becomes {gstats:winstreak}. Other plugins' ids are used as
				// they are.
				if(statSet.getPlugin() == MBedwars.instance)
					id = id.replaceFirst("bedwars:", "").replace("_", "");

				text = text.replace("{gstats:"+id+"}", statSet.getDisplayedValue(stats));
			}
		}

		// profile placeholders
		for(PlayerStatSet statSet:Registries.statSets.getValues()){
			// Profile stats are replaced in every arena state, using the same id shortening as
			// above.
			String id = statSet.getId();

			if(statSet.getPlugin() == MBedwars.instance)
				id = id.replaceFirst("bedwars:", "").replace("_", "");

			text = text.replace("{stats:"+id+"}", statSet.getDisplayedValue(this.statsCache));
		}

		return text;
	}

	private String formatTime(int seconds){
		// Splits into minutes and zero-padded seconds: 125 gives 2 and "5", printed as "2:05".
		final int min = seconds / 60;
		String sec = (seconds-(min*60))+"";

		if(sec.length() == 1)
			sec = "0"+sec;

		return min+":"+sec;
	}

	private String heartsFor(Team team){
		final int players = this.arena.getPlayersInTeam(team).size();
		// An intact bed uses the alive heart. A destroyed bed uses the bed-gone heart while
		// players remain and the dead heart once none do.
		final String heart = this.arena.getTeamManager().isBedDestroyed(team) ? (players > 0 ? Config2.scoreboard_heart_bed_gone : Config2.scoreboard_heart_dead) : Config2.scoreboard_heart_alive;

		return MessageBuilder.ofString(heart).setPlaceholder("playersremaining", players).done(this.player);
	}

	private String teamsLeftText(){
		final StringBuilder sb = new StringBuilder();

		for(Team team:this.arena.getTeamManager().getEnabledTeams()){
			final int playersLeft = this.arena.getPlayersInTeam(team).size();
			// Makes the same three-way choice as heartsFor, formatted for each enabled team and
			// joined with no separator.
			final String format = this.arena.getTeamManager().isBedDestroyed(team) ? (playersLeft > 0 ? Config2.scoreboard_ingame_teamsleft_bed_gone : Config2.scoreboard_ingame_teamsleft_dead) : Config2.scoreboard_ingame_teamsleft;

			sb.append(format
					.replace("{team}", team.getDisplayName())
					.replace("{teamcolor}", team.getBungeeChatColor()+"")
					.replace("{playersremaining}", playersLeft+""));
		}

		return sb.toString();
	}

	// getters & setters

	public Player getPlayer(){
		return this.player;
	}

	public Arena2 getArena(){
		return this.arena;
	}

	public ScoreboardType getType(){
		return this.type;
	}

	public ArenaConfig getConfig(){
		return this.config;
	}

	@Nullable
	public PlayerStatsData getStatsCache(){
		return this.statsCache;
	}

	@Nullable
	public SidebarScoreboard getObjective(){
		return this.objective;
	}

	public ScoreboardLineMode getLineMode(){
		return this.lineMode;
	}

	public void setStatsCache(@Nullable PlayerStatsData statsCache){
		this.statsCache = statsCache;
	}

	public void setObjective(@Nullable SidebarScoreboard objective){
		this.objective = objective;
	}

}
