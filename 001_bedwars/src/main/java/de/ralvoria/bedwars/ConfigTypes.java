package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * The value types of config.yml entries that are not plain numbers, texts or lists.
 */
public class ConfigTypes {

	private ConfigTypes(){ }

	/**
	 * Finds the constant whose name equals the text, ignoring case, spaces, hyphens and
	 * underscores ("very low", "Very-Low" and "VERY_LOW" are the same). Null when none matches.
	 */
	private static @Nullable <T extends Enum<T>> T parseEnum(Class<T> type, @Nullable String text){
		// Null gives null here instead of failing inside normalize.
		if(text == null)
			return null;

		final String wanted = normalize(text);

		for(T value : type.getEnumConstants()){
			// The first matching constant wins.
			if(normalize(value.name()).equals(wanted))
				return value;
		}

		return null;
	}

	private static String normalize(String text){
		// Locale.ROOT keeps lowercasing independent of the server's locale; under a Turkish
		// locale, for example, "WHITELIST" would lowercase with a dotless i and never match.
		return text.replace("_", "").replace("-", "").replace(" ", "").toLowerCase(Locale.ROOT);
	}

	/**
	 * blocked-commands-mode: how the commands of "blocked-commands" are treated.
	 */
	public enum BlockedCommandsMode {
		DISABLED,
		BLACKLIST,
		WHITELIST;

		public static @Nullable BlockedCommandsMode parse(String text){
			return parseEnum(BlockedCommandsMode.class, text);
		}
	}

	/**
	 * cloudsystem-extra: what the extra field that is reported to cloud systems holds.
	 */
	public enum CloudSystemExtra {
		NONE,
		ARENA,
		TEAMS_X_TEAMPLAYERS;

		/**
		 * The extra text for the arena: its display name, "teams x players per team" (e.g. "4x2"),
		 * or null for NONE.
		 */
		public @Nullable String format(Arena arena){
			switch(this){
				case ARENA:
					return arena.getDisplayName();
				case TEAMS_X_TEAMPLAYERS:
					// Counts only the enabled teams; e.g. 4 enabled teams with 2 players each
					// gives "4x2".
					return arena.getEnabledTeams().size() + "x" + arena.getPlayersPerTeam();
				default:
					return null;
			}
		}

		public static @Nullable CloudSystemExtra parse(String text){
			return parseEnum(CloudSystemExtra.class, text);
		}
	}

	/**
	 * diein-boundary-method: when a player who falls out of the arena is killed.
	 */
	public enum DieinBoundaryMethod {
		DISABLED,
		BOTTOM_ARENA_BORDER,
		VOID,
		Y_LEVEL;

		public static @Nullable DieinBoundaryMethod parse(String text){
			return parseEnum(DieinBoundaryMethod.class, text);
		}
	}

	/**
	 * players-public-displayed-name: which name of a player is shown.
	 */
	public enum PlayersDisplayName {
		AUTO,
		DISPLAY_NAME,
		REAL_NAME;

		public static @Nullable PlayersDisplayName parse(String text){
			return parseEnum(PlayersDisplayName.class, text);
		}
	}

	/**
	 * unusual-blockdrops-handling: what happens with drops that differ from the broken block.
	 */
	public enum UnusualBlockDrops {
		KEEP,
		REPLACE_WITH_BLOCK_MATERIAL,
		REMOVE;

		public static @Nullable UnusualBlockDrops parse(String text){
			return parseEnum(UnusualBlockDrops.class, text);
		}
	}

	/**
	 * performance: how often animations, borders and team effects are updated. The intervals
	 * are counted in runs of the arena ticker, updateInterval in milliseconds; they grow as the
	 * level drops.
	 */
	public enum PerformanceLevel {
		/**
		 * Columns: countdown, spawner hologram, border particles, team effects update and reset
		 * intervals, then updateInterval in ms. For NORMAL, 200 ms is 5 updates per second; for
		 * ULTRA, 100 ms is 10 per second.
		 */
		VERY_LOW("Very_Low", 4, 4, 4, 20, 8, 333),
		LOW("Low", 3, 3, 3, 14, 6, 250),
		NORMAL("Normal", 2, 2, 2, 8, 4, 200),
		HIGH("High", 1, 1, 2, 5, 2, 142),
		ULTRA("Ultra", 1, 1, 1, 2, 1, 100);

		public static final PerformanceLevel DEFAULT = NORMAL;

		/**
		 * The name written into config.yml.
		 */
		public final String value;
		public final int countdownUpdateInterval;
		public final int spawnerHologramUpdateInterval;
		public final int borderParticlesInterval;
		public final int teamEffectsUpdateInterval;
		public final int teamEffectsResetInterval;
		public final long updateInterval;

		PerformanceLevel(String value, int countdownUpdateInterval, int spawnerHologramUpdateInterval, int borderParticlesInterval,
				int teamEffectsUpdateInterval, int teamEffectsResetInterval, long updateInterval){
			this.value = value;
			this.countdownUpdateInterval = countdownUpdateInterval;
			this.spawnerHologramUpdateInterval = spawnerHologramUpdateInterval;
			this.borderParticlesInterval = borderParticlesInterval;
			this.teamEffectsUpdateInterval = teamEffectsUpdateInterval;
			this.teamEffectsResetInterval = teamEffectsResetInterval;
			this.updateInterval = updateInterval;
		}

		/**
		 * Takes the name ("Very_Low", "very low", ...) or the number of the level, 0 (Very_Low)
		 * to 4 (Ultra). Null when neither matches.
		 */
		public static @Nullable PerformanceLevel parse(String text){
			if(text == null)
				return null;

			try{
				// A number selects a level by its position in the declaration order ("2" is
				// NORMAL), so reordering the constants changes which number means which level.
				final int id = Integer.parseInt(text.trim());

				// A number out of range, e.g. "5" or "-1", gives null and is never tried as a
				// name.
				return id >= 0 && id < values().length ? values()[id] : null;
			}catch(NumberFormatException e){
				return parseEnum(PerformanceLevel.class, text);
			}
		}

		/**
		 * Same as parse, so numbers are accepted here too.
		 */
		public static @Nullable PerformanceLevel fromName(String text){
			return parse(text);
		}
	}

	/**
	 * dateformat: the pattern in which dates are shown, e.g. "MM.dd.yyyy".
	 */
	public static class DateFormat {

		private final String pattern;
		private final DateTimeFormatter formatter;

		private DateFormat(String pattern){
			this.pattern = pattern;
			// ofPattern checks the pattern right away, so an invalid pattern fails when the config
			// is read rather than on the first formatted date.
			this.formatter = DateTimeFormatter.ofPattern(pattern);
		}

		/**
		 * @throws IllegalArgumentException if the pattern is not a valid date pattern
		 */
		public static DateFormat of(String pattern){
			return new DateFormat(pattern);
		}

		/**
		 * Same as {@link #of(String)}, for a pattern read from a file.
		 */
		public static DateFormat parse(String pattern){
			// Surrounding spaces are trimmed first. A null pattern throws NullPointerException.
			return of(pattern.trim());
		}

		public DateTimeFormatter toFormatter(){
			return this.formatter;
		}

		public String toPattern(){
			return this.pattern;
		}

		@Override
		public String toString(){
			return this.pattern;
		}
	}
}
