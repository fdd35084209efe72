/*
 * Registers the built-in player stat sets in the shared stat registry, each keyed by the id that
 * the set reports for itself. Plain counters are ConfigurableStat instances built from a
 * "bedwars:" id and a display message key. The derived stats are dedicated classes that supply
 * their own ids. Registration follows the order listed in registerDefaults.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStatSet;

public class DefaultStats {

    public static void registerDefaults(){
        register(new RankStat());
        register(new ConfigurableStat("bedwars:win_streak", Message.Stat_Default_Win_Streak));
        register(new ConfigurableStat("bedwars:top_win_streak", Message.Stat_Default_Top_Win_Streak));
        register(new ConfigurableStat("bedwars:wins", Message.Stat_Default_Won));
        register(new ConfigurableStat("bedwars:loses", Message.Stat_Default_Lost));
        register(new ConfigurableStat("bedwars:rounds_played", Message.Stat_Default_RoundsPlayed));
        register(new WinLossStat());
        register(new ConfigurableStat("bedwars:kills", Message.Stat_Default_Kills));
        register(new ConfigurableStat("bedwars:kill_streak", Message.Stat_Default_Kill_Streak));
        register(new ConfigurableStat("bedwars:top_kill_streak", Message.Stat_Default_Top_Kill_Streak));
        register(new ConfigurableStat("bedwars:final_kills", Message.Stat_Default_FinalKills));
        register(new ConfigurableStat("bedwars:deaths", Message.Stat_Default_Deaths));
        register(new ConfigurableStat("bedwars:final_deaths", Message.Stat_Default_FinalDeaths));
        register(new KdStat());
        register(new FinalKdStat());
        register(new ConfigurableStat("bedwars:beds_destroyed", Message.Stat_Default_BedsDestroyed));
        register(new ConfigurableStat("bedwars:beds_lost", Message.Stat_Default_BedsLost));
        register(new PlayTimeStat());
    }

    /**
     * The key is taken from set.getId(), so the registry key and the set's own id cannot differ.
     */
    private static void register(PlayerStatSet set){
        Registries.statSets
                .store(set.getId(), set);
    }
}
