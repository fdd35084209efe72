package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStatSet;

/**
 * Registers the built-in player stats.
 */
public class StatRegistry {

	/**
	 * Simple stats use "bedwars:" ids; rank and the three ratio stats come from their own classes.
	 */
	public static void registerDefaultStats(){
		registerStat(new RankStat());
		registerStat(new SimpleStatSet("bedwars:win_streak", MessageKey.Stat_Default_Win_Streak));
		registerStat(new SimpleStatSet("bedwars:top_win_streak", MessageKey.Stat_Default_Top_Win_Streak));
		registerStat(new SimpleStatSet("bedwars:wins", MessageKey.Stat_Default_Won));
		registerStat(new SimpleStatSet("bedwars:loses", MessageKey.Stat_Default_Lost));
		registerStat(new SimpleStatSet("bedwars:rounds_played", MessageKey.Stat_Default_RoundsPlayed));
		registerStat(new WinLossRatioStat());
		registerStat(new SimpleStatSet("bedwars:kills", MessageKey.Stat_Default_Kills));
		registerStat(new SimpleStatSet("bedwars:kill_streak", MessageKey.Stat_Default_Kill_Streak));
		registerStat(new SimpleStatSet("bedwars:top_kill_streak", MessageKey.Stat_Default_Top_Kill_Streak));
		registerStat(new SimpleStatSet("bedwars:final_kills", MessageKey.Stat_Default_FinalKills));
		registerStat(new SimpleStatSet("bedwars:deaths", MessageKey.Stat_Default_Deaths));
		registerStat(new SimpleStatSet("bedwars:final_deaths", MessageKey.Stat_Default_FinalDeaths));
		registerStat(new KillDeathRatioStat());
		registerStat(new SimpleStatSet("bedwars:beds_destroyed", MessageKey.Stat_Default_BedsDestroyed));
		registerStat(new SimpleStatSet("bedwars:beds_lost", MessageKey.Stat_Default_BedsLost));
		registerStat(new BedsRatioStat());
    }

	private static void registerStat(PlayerStatSet stat){
		// Registered under the stat's own getId, so the two can't differ.
		Registries.PlayerStatSetParser.register(stat.getId(), stat);
	}
}
