/*
 * Shows one stat of a player through the stat set's displayed value. If the player's stats are not
 * available yet, it calls withStats with a no-op callback and returns the configured loading text,
 * or null when that text is empty. The identifier is "stats-" followed by the set's id or a given
 * name.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.api.player.PlayerStats;

import java.util.Optional;

import org.bukkit.entity.Player;

public class StatsPlaceholder2 extends Placeholder {

    final PlayerStatSet statSet;

    public StatsPlaceholder2(PlayerStatSet statSet){
        this(statSet, statSet.getId());
    }

    public StatsPlaceholder2(PlayerStatSet statSet, String identifier){
        super("stats-" + identifier);
        this.statSet = statSet;
    }

    @Override
    public boolean isArenaIndependent(){
        return true;
    }

    @Override
    public String evaluate(Player player){
        final Optional<PlayerStats> optional = PlayerStatsData.getStats(player);

        if(!optional.isPresent()){
            PlayerStatsData.withStats(player, stats -> {});

            String str = MessageBuilder.ofConfig(Message.PlaceholderAPI_Stats_Loading).done(player);

            return str.isEmpty() ? null: str;
        }

        return this.statSet.getDisplayedValue(optional.get());
    }
}
