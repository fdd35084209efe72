/*
 * Shows a team's bed state in the player's arena. The alive message appears only when the team is
 * enabled and its bed is not among the destroyed ones, so teams not in play also show as
 * destroyed. Both texts are config messages built for the player.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.game.arena.Arena;

import org.bukkit.entity.Player;

public class TeamBedStatusPlaceholder extends TeamPlaceholder {

    public TeamBedStatusPlaceholder(Team team){
        super(team, "status");
    }

    @Override
    protected String compute(Player player, Arena arena){
        return !arena.getTeamInfo().getDestroyedBedTeams().contains(this.team) && arena.getTeamInfo().getEnabledTeams().contains(this.team) ?
                MessageBuilder.ofConfig(MessageKey.Scoreboard_BedState_Alive).done(player):
                MessageBuilder.ofConfig(MessageKey.Scoreboard_BedState_Destroyed).done(player);
    }
}
