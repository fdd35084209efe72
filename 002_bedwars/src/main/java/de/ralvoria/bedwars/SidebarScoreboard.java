/*
 * Renders a player's sidebar through a Bukkit scoreboard, with one scoreboard team and one score
 * entry per line. create picks a length limit from the client and server minor versions, registers
 * the objective and builds the lines once. update re-reads the title and refreshes the lines that
 * the current line mode asks for. Lines longer than the limit are split across team prefix, score
 * entry and team suffix without cutting color codes apart.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.tools.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

public class SidebarScoreboard {

	enum LineLimitMode {
		LEGACY(16),
		RESTRICTED(64),
		RESTRICTED_IGNORE_COLOR(64),
		MODERN(Integer.MAX_VALUE);

		private final int limit;

		LineLimitMode(int limit) {
			this.limit = limit;
		}
	}

	/**
	 * Matches a single code, a section sign followed by a hex digit or a formatting letter, or a
	 * full hex color written as §x followed by six section-sign digit pairs.
	 */
	private static final Pattern COLOR_CODE_PATTERN = Pattern.compile("§[a-fA-F0-9k-orK-OR]|§x(§[0-9a-fA-F]){6}");
	private final LineLimitMode limitMode;
	private final Scoreboard scoreboard;
	private final Objective objective;
	private final ScoreboardBoard viewer;
	private final List<SidebarLine> lines = new ArrayList<>();
	private boolean applied = false;

	public SidebarScoreboard(Scoreboard scoreboard, Objective objective, ScoreboardBoard viewer, LineLimitMode limitMode) {
		this.scoreboard = scoreboard;
		this.objective = objective;
		this.viewer = viewer;
		this.limitMode = limitMode;
	}

	public static SidebarScoreboard create(Scoreboard scoreboard, ScoreboardBoard board, String name) {
		int clientMinor = ParseUtil.getPlayerSettings(board.getPlayer()).getVersion();
		int serverMinor = ServerVersion.getCurrentHandler().getMinorVersion();
		LineLimitMode limit;
		// Both sides must pass each threshold. Example: server 20 and client 21 pass the 12 and 15
		// checks but not the 20 check, giving RESTRICTED_IGNORE_COLOR; either side at 12 or below
		// gives LEGACY.
		if (serverMinor > 12 && clientMinor > 12) {
			if (serverMinor > 15 && clientMinor > 15)
				if (serverMinor > 20 && clientMinor > 20)
					limit = LineLimitMode.MODERN;
				else
					limit = LineLimitMode.RESTRICTED_IGNORE_COLOR;
			else
				limit = LineLimitMode.RESTRICTED;
		}
		else
			limit = LineLimitMode.LEGACY;
		Objective objective = scoreboard.registerNewObjective(name, "none");
		SidebarScoreboard sidebar = new SidebarScoreboard(scoreboard, objective, board, limit);
		objective.setDisplaySlot(DisplaySlot.SIDEBAR);
		// On 1.20+ the objective gets extra setup through the NMS adapter, an ItemVersionAdapter
		// from then on.
		if(ServerVersion.getCurrentHandler().getMinorVersion() >= 20) {
			((ItemVersionAdapter) ServerVersion.getNms()).initObjective(objective);
		}
		sidebar.buildLines();
		return sidebar;
	}

	public void update() {
		ScoreboardLineMode mode = this.viewer.getLineMode();
		this.viewer.resetToTitle();
		String title = this.viewer.getTitle();
		// The title may take twice the line limit, so a LEGACY title is cut to 32 characters.
		if (this.limitMode != LineLimitMode.MODERN && visibleLength(title) > this.limitMode.limit * 2)
			title = title.substring(0, this.limitMode.limit * 2);
		this.objective.setDisplayName(title);
		// In TITLE mode only the display name changes, and this path does not assign the
		// scoreboard to the player.
		if (mode == ScoreboardLineMode.TITLE)
			return;
		for (SidebarLine line : this.lines) {
			// PAPI_LINES refreshes only lines with percent placeholders and PLACEHOLDER_LINES only
			// lines with any placeholder; other modes refresh every line.
			if ((!line.papiLines && mode == ScoreboardLineMode.PAPI_LINES || !line.placeholderLines && mode == ScoreboardLineMode.PLACEHOLDER_LINES))
				continue;
			line.refresh();
		}
		applyToPlayer();
	}

	private void buildLines() {
		// At most 15 lines are used, numbered downward from the count, so the first configured
		// line gets the highest score and shows at the top.
		int min = Math.min(this.viewer.getLines().size(), 15);
		for (Pair<String, Team> pair : this.viewer.getLines()) {
			if (min < 1)
				break;
			String text = convertLegacyColors(pair.getKey());
			// Two or more percent signs after message formatting mark a line as a
			// percent-placeholder line; braces alone mark it only as a placeholder line.
			boolean papi = NumberUtil.countChar(MessageBuilder.ofString(text).done(), '%') >= 2;
			boolean placeholder = papi || (text.contains("{") && text.contains("}"));
			SidebarLine line = new SidebarLine(min, text, this.scoreboard.registerNewTeam("line." + min), pair.getValue(), papi, placeholder);
			line.initEntry();
			this.lines.add(line);
			min--;
		}
	}

	private void applyToPlayer() {
		if (!this.applied) {
			this.viewer.getPlayer().setScoreboard(this.scoreboard);
			this.applied = true;
		}
	}

	private String convertLegacyColors(String s) {
		if (ParseUtil.getPlayerSettings(this.viewer.getPlayer()).getVersion() < 16)
			return ParseUtil.stripHexColors(s);
		return s;
	}

	private int visibleLength(String s) {
		if (this.limitMode == LineLimitMode.RESTRICTED_IGNORE_COLOR || this.limitMode == LineLimitMode.MODERN)
			return ChatColor.stripColor(s).length();
		return s.length();
	}

	class SidebarLine {

		private final int index;
		private final String text;
		private final org.bukkit.scoreboard.Team bukkitTeam;
		private final Team arenaTeam;
		private final boolean papiLines;
		private final boolean placeholderLines;
		private final ChatColor colorCode;
		private Score score;

		SidebarLine(int index, String text, org.bukkit.scoreboard.Team bukkitTeam, Team arenaTeam, boolean papi, boolean placeholder) {
			this.bukkitTeam = bukkitTeam;
			this.index = index;
			this.text = text;
			this.arenaTeam = arenaTeam;
			this.papiLines = papi;
			this.placeholderLines = placeholder;
			this.colorCode = ParseUtil.chatColors[index];
		}

		void refresh() {
			String s = viewer.replacePlaceholders(this.text, this.arenaTeam);
			if (limitMode != LineLimitMode.MODERN && visibleLength(s) > limitMode.limit) {
				// The first part goes into the prefix; the rest continues after it, carrying over
				// the head's last colors.
				int splitIndex = findSplitIndex(s);
				String head = s.substring(0, splitIndex);
				String tail = joinWithColor(head, s.substring(splitIndex));
				this.bukkitTeam.setPrefix(head);
				// Only LEGACY gets here, because MODERN never splits. The remainder is split
				// again, and its middle part becomes the score entry itself, led by the line's
				// color code and a reset.
				if (limitMode != LineLimitMode.RESTRICTED_IGNORE_COLOR && limitMode != LineLimitMode.RESTRICTED && visibleLength(tail) > limitMode.limit) {
					String combined = this.colorCode + "" + ChatColor.RESET + tail;
					int splitIndex2 = findSplitIndex(combined);
					String head2 = combined.substring(0, splitIndex2);
					String tail2 = joinWithColor(head2, combined.substring(splitIndex2));
					if (visibleLength(tail2) > limitMode.limit)
						tail2 = tail2.substring(0, limitMode.limit - 1);
					updateEntry(head2);
					this.bukkitTeam.setSuffix(tail2);
				} else {
					// The entry is just the line's code plus a reset, which shows no text, and the
					// whole remainder goes into the suffix.
					updateEntry(this.colorCode.toString() + "" + ChatColor.RESET);
					if (visibleLength(tail) > limitMode.limit)
						tail = tail.substring(0, findSplitIndex(tail));
					this.bukkitTeam.setSuffix(tail);
				}
			} else {
				updateEntry(this.colorCode.toString());
				this.bukkitTeam.setPrefix(s);
				this.bukkitTeam.setSuffix("");
			}
		}

		void initEntry() {
			String s = this.colorCode.toString();
			this.bukkitTeam.addEntry(s);
			this.score = objective.getScore(s);
			this.score.setScore(this.index);
		}

		private void updateEntry(String s) {
			// Changing the entry means resetting the old score and registering a new one, so an
			// unchanged entry is skipped; the old value is carried over to keep the line's
			// position.
			if (this.score.getEntry().equals(s))
				return;
			int value = this.score.getScore();
			scoreboard.resetScores(this.score.getEntry());
			this.bukkitTeam.addEntry(s);
			this.score = objective.getScore(s);
			this.score.setScore(value);
		}

		private String joinWithColor(String head, String tail) {
			// Prefixing the head's last colors keeps the continuation formatted the way the head
			// ended, unless the tail sets its own.
			if (ParseUtil.startsWithColorCode(tail))
				return tail;
			return ParseUtil.getLastColorCodes(head) + tail;
		}

		private int findSplitIndex(String s) {
			if (limitMode == LineLimitMode.RESTRICTED_IGNORE_COLOR) {
				Matcher matcher = COLOR_CODE_PATTERN.matcher(s);
				// offset counts visible characters consumed and lastEnd marks where the last code
				// ended, so the split lands exactly limit visible characters in. Example: "§a"
				// followed by 70 letters gives one match ending at 2, then min(2 + 64, 72) = 66,
				// leaving §a and 64 letters in the head.
				int offset = 0, lastEnd = 0;
				while (matcher.find()) {
					int start = matcher.start();
					int end = matcher.end();
					int gap = start - lastEnd;
					if (offset + gap > limitMode.limit)
						return lastEnd + limitMode.limit - offset;
					offset += gap;
					lastEnd = end;
				}
				return Math.min(lastEnd + limitMode.limit - offset, s.length());
			}
			// Example for LEGACY: with a section sign at index 15 the loop moves to 14 and returns
			// 15, so the head keeps 15 characters and the code goes whole into the tail.
			int index;
			// step back so a color code is never cut in half
			for (index = limitMode.limit - 1; index > 0 && (s.charAt(index) == '§' || s.charAt(index - 1) == '§'); --index) {}
			// A run of codes reaching the start leaves no split point, so the split falls back to
			// limit - 1.
			if (index == 0)
				return limitMode.limit - 1;
			return index + 1;
		}
	}

}
