/*
 * Shows how many players the arena has in this placeholder's team, formatted by NumberUtil, under
 * an identifier ending in "-size".
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;

import org.bukkit.entity.Player;

public class TeamSizePlaceholder2 extends TeamPlaceholder {

    public TeamSizePlaceholder2(Team team){
        super(team, "size");
    }

    @Override
    protected String compute(Player player, Arena2 arena){
        return NumberUtil.formatNumber(arena.getPlayersInTeam(this.team).size());
    }
}
