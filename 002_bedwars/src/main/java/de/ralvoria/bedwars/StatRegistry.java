/*
 * Registers the default player statistics into Registries.PlayerStatSetParser, each keyed by its
 * own getId(). Plain counters are ConfigurableStat instances given an explicit "bedwars:" id and a
 * display message. Rank and the three ratio stats are dedicated classes that supply their own ids.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStatSet;

public class StatRegistry {

	/**
	 * Entries are registered in the order listed. Ids must be distinct, because the id is the
	 * registry key.
	 */
	public static void registerDefaultStats(){
		registerStat(new RankStat());
		registerStat(new ConfigurableStat("bedwars:win_streak", Message.Stat_Default_Win_Streak));
		registerStat(new ConfigurableStat("bedwars:top_win_streak", Message.Stat_Default_Top_Win_Streak));
		registerStat(new ConfigurableStat("bedwars:wins", Message.Stat_Default_Won));
		registerStat(new ConfigurableStat("bedwars:loses", Message.Stat_Default_Lost));
		registerStat(new ConfigurableStat("bedwars:rounds_played", Message.Stat_Default_RoundsPlayed));
		registerStat(new WinLossRatioStat());
		registerStat(new ConfigurableStat("bedwars:kills", Message.Stat_Default_Kills));
		registerStat(new ConfigurableStat("bedwars:kill_streak", Message.Stat_Default_Kill_Streak));
		registerStat(new ConfigurableStat("bedwars:top_kill_streak", Message.Stat_Default_Top_Kill_Streak));
		registerStat(new ConfigurableStat("bedwars:final_kills", Message.Stat_Default_FinalKills));
		registerStat(new ConfigurableStat("bedwars:deaths", Message.Stat_Default_Deaths));
		registerStat(new ConfigurableStat("bedwars:final_deaths", Message.Stat_Default_FinalDeaths));
		registerStat(new KillDeathRatioStat());
		registerStat(new ConfigurableStat("bedwars:beds_destroyed", Message.Stat_Default_BedsDestroyed));
		registerStat(new ConfigurableStat("bedwars:beds_lost", Message.Stat_Default_BedsLost));
		registerStat(new BedsRatioStat());
    }

	private static void registerStat(PlayerStatSet stat){
		Registries.PlayerStatSetParser.register(stat.getId(), stat);
	}
}
