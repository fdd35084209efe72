/*
 * Arena placeholder with key "teamsize" that returns the arena's players per team, formatted
 * through Helper.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.tools.Helper;

import org.bukkit.entity.Player;

public class TeamSizePlaceholder extends ArenaPlaceholder {

    public TeamSizePlaceholder(final RemoteArena arena){
        super(arena, "teamsize");
    }

    @Override
    protected String resolveValue(final Player viewer, final RemoteArena arena) {
        return Helper.get().formatNumber(arena.getPlayersPerTeam());
    }

}
