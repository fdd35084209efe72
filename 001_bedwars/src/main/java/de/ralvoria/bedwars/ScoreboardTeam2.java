/*
 * Holds the settings of one scoreboard team: name, member entries, color, prefix and suffix,
 * name-tag visibility and collision rule. Lombok generates the accessors, and equality compares
 * all instance fields. prefixName puts a random tag in front of team names; the tag is made once
 * when the class loads.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.Helper;

import java.util.Collection;
import java.util.Random;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

@Getter
@Setter
@EqualsAndHashCode
public class ScoreboardTeam2 {

	private String name;
	private Collection<String> entries;
	private ChatColor color;
	private String prefix = "";
	private String suffix = "";
	private NameVisibility nameTagVisibility = NameVisibility.ALWAYS;
	private NameVisibility collisionRule = NameVisibility.ALWAYS;

	public ScoreboardTeam2() {}

	@Override
	public String toString() {
		return "TeamInfo(name=" + getName() + ", entries=" + getEntries() + ", color=" + getColor() + ", prefix=" + getPrefix() + ", suffix="
				+ getSuffix() + ", nameTagVisibility=" + getNameTagVisibility() + ", collisionRule=" + getCollisionRule() + ")";
	}

	public enum NameVisibility {
		ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM;

		/**
		 * The id is the ordinal, so the order ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM fixes
		 * ids 0 to 3.
		 */
		public int getId() {
			return ordinal();
		}
	}

	public static String prefixName(String scoreboardName) {
		// With the 8-character limit, the result is at most 16 characters: "mbw_" plus 4 random
		// characters plus the name.
		if (scoreboardName.length() > 8)
			throw new IllegalArgumentException("Name is too long");

		return randomPrefix + scoreboardName;
	}

	/**
	 * Updates the {@link #entries} accordingly
	 */
	public void updateEntries(Collection<Player> players) {
		// Replaces the entries with a new list of the players' display names with color codes
		// removed, in the collection's iteration order.
		this.entries = players.stream().map(player -> ChatColor.stripColor(Helper.get().getPlayerDisplayName(player))).collect(Collectors.toList());
	}

	/**
	 * Because it is static, one prefix is shared by every team name in this class load. A new one
	 * is drawn after each reload.
	 */
	private static final String randomPrefix;

	static {
		final String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIKLMNOPQRSTUVWXYZ01233456789";
		final char[] arr = new char[4];
		final Random rand = new Random();

		// Draws 4 characters at random from the alphabet, with repeats allowed.
		for (int i = 0; i < arr.length; i ++)
			arr[i] = chars.charAt(rand.nextInt(chars.length()));

		randomPrefix = "mbw_"+ new String(arr);
	}
}
