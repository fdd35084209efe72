/*
 * Sums the player counts of every arena from the remote API that matches the condition, under the
 * identifier "players-in-mode-" plus the mode. For example, matching arenas with 3 and 5 players
 * give 8, formatted by NumberUtil; with no match the count is 0.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaCondition;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.entity.Player;

public class PlayersInModePlaceholder extends Placeholder {

    final ArenaCondition condition;

    public PlayersInModePlaceholder(String mode, ArenaCondition condition){
        super("players-in-mode-" + mode);
        this.condition = condition;
    }

    @Override
    public boolean isArenaIndependent(){
        return false;
    }

    @Override
    public String evaluate(Player player){
        int count = 0;

        for(RemoteArena arena: RemoteAPI.get().getArenas()){
            if(this.condition.check(arena))
                count += arena.getPlayersCount();
        }

        return NumberUtil.formatNumber(count);
    }
}
